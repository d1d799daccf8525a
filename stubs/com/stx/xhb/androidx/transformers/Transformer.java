// Stand-in for XBanner's Transformer (com.stx.xhb.androidx.transformers): the page animations by name.
package com.stx.xhb.androidx.transformers;

public enum Transformer {
    /** The ViewPager's own slide. */
    Default
}
