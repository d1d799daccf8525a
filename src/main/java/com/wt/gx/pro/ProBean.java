/*
 * Shared Serializable base for beans that formats numeric strings to one or two decimal places,
 * returning a zero string for null or empty input.
 */
package com.wt.gx.pro;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 项目中的基类，放置共享的功能
 */
public class ProBean implements Serializable {

    /**
     * 数字保留一位小数
     *
     * @param pDouble
     * @return
     */
    public String StringFormatToOne(String pDouble) {
        // Non-numeric text makes Double.valueOf throw; "#0.0" keeps a leading zero, so ".56"
        // becomes "0.6".
        return pDouble == null || pDouble.isEmpty() ? "0.0" : new DecimalFormat("#0.0").format(Double.valueOf(pDouble));
    }

    /**
     * 数字保留两位小数
     *
     * @param pDouble
     * @return
     */
    public String StringFormatToTwo(String pDouble) {
        return pDouble == null || pDouble.isEmpty() ? "0.00" : new DecimalFormat("#0.00").format(Double.valueOf(pDouble));
    }


}
