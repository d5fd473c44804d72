/*
 * Describes one withdrawal request: target channel, status, amounts, bank or contact data, a
 * review remark and creation time. Status, remark, the before-withdrawal amount and creation time
 * have only getters, while channel, amount, bank fields and mobile can also be set.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 提现申请
 */
public class Cashout {

    /**
     * Decides which fields apply; the bank field is marked as used only when this is BANK.
     */
    private CashoutChannel channel;

    /**
     * Review state, which the app only reads.
     */
    private CashoutStatus status;

    /**
     * 提现金额
     */
    private BigDecimal amount;

    /**
     * 提现前的收益金额
     */
    private BigDecimal beforeIncomeAmount;

    /**
     * 开户行，仅银行卡提现
     */
    private String bank;

    private String bankAccountName;

    private String bankAccount;

    /**
     * 联系手机
     */
    private String mobile;

    /**
     * 审核备注
     */
    private String remark;

    private Date createTime;

    public CashoutChannel getChannel() {
        return channel;
    }

    public void setChannel(CashoutChannel channel) {
        this.channel = channel;
    }

    public CashoutStatus getStatus() {
        return status;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBeforeIncomeAmount() {
        return beforeIncomeAmount;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccountName() {
        return bankAccountName;
    }

    public void setBankAccountName(String bankAccountName) {
        this.bankAccountName = bankAccountName;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * 提现渠道
     */
    public enum CashoutChannel {
        ACCOUNT("余额账户"),
        BANK("银行卡");

        /**
         * The Chinese label of each constant, returned by getDesc; CashoutStatus follows the same
         * pattern.
         */
        private final String desc;

        CashoutChannel(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * 提现状态
     */
    public enum CashoutStatus {
        APPLYING("审核中"),
        PAID("已打款"),
        REJECTED("已驳回");

        private final String desc;

        CashoutStatus(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
