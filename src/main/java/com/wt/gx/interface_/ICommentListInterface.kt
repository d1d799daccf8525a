/*
 * View callback receiving the comment list parsed by CommentListPresenter.
 */
package com.wt.gx.interface_

import com.wt.gx.http.bean.CommentResp
import com.wt.gx.pro.IProView

interface ICommentListInterface : IProView {
    fun setCommentList(commentList: ArrayList<CommentResp>)
}
