/*
 * Records one income entry: the recharging user, an optional first-level inviter, when it
 * happened, the income amount before it and its own amount. Every field has only a getter, so the
 * app reads entries but never changes them.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 收益记录
 */
public class Income {

    /**
     * 充值的用户
     */
    private User rechargeUser;

    /**
     * 一级邀请人，可为空
     */
    private User primaryInviter;

    private Date createTime;

    /**
     * 本笔收益前的收益金额
     */
    private BigDecimal beforeIncomeAmount;

    /**
     * 收益金额
     */
    private BigDecimal amount;

    public User getRechargeUser() {
        return rechargeUser;
    }

    public User getPrimaryInviter() {
        return primaryInviter;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public BigDecimal getBeforeIncomeAmount() {
        return beforeIncomeAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
