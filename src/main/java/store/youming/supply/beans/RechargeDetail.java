/*
 * One order line: a package, how many of it, and the line amount in sum.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;

/**
 * 充值明细：一种套餐及其数量
 */
public class RechargeDetail {

    public ProductPackage productPackage;

    public int quantity;

    /**
     * 本行金额
     */
    public BigDecimal sum;
}
