// Stand-in for BGABaseAdapter's BGAOnItemChildClickListener (cn.bingoogolapple.baseadapter).
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnItemChildClickListener {
    void onItemChildClick(ViewGroup parent, View childView, int position);
}
