/*
 * Declares an empty callback interface; implementers need no methods.
 */
package com.wt.gx.pro

interface IProCallback {
}
