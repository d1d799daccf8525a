/*
 * Builds a complete HTML page around a server fragment. Each public method differs only in the CSS
 * added after the shared image rule.
 */
package com.wt.gx.utils;

/** Wraps server HTML for a WebView: images fit the width, optional font size and colour. */
public class StringUtils {

    private static String wrap(String body, String style) {
        // The viewport meta fits the page to the device width with zoom off, and the img rule
        // scales wide images down to the page width.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
                + "<style>img{max-width:100%;height:auto;}" + style + "</style></head><body>" + body + "</body></html>";
    }

    public static String getHtmlData(String bodyHTML) {
        return wrap(bodyHTML, "");
    }

    public static String getHtmlDataSetFontSize(String bodyHTML, int fontSize) {
        // For example, fontSize 14 adds "body{font-size:14px;}".
        return wrap(bodyHTML, "body{font-size:" + fontSize + "px;}");
    }

    public static String getHtmlDataSetFontSizeAndColor(String bodyHTML, int fontSize, String color) {
        return wrap(bodyHTML, "body{font-size:" + fontSize + "px;color:" + color + ";}");
    }

    public static String getHtmlDataSetFontSizeAndColorNotCopy(String bodyHTML, int fontSize, String color) {
        // The extra rules turn off text selection and the long-press menu, so the text cannot be
        // selected for copying.
        return wrap(bodyHTML, "body{font-size:" + fontSize + "px;color:" + color
                + ";-webkit-user-select:none;user-select:none;-webkit-touch-callout:none;}");
    }
}
