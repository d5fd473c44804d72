/*
 * Holds one user's profile, region, balances and membership state, with getters and a single
 * setter for passCard. Through PageCondition it also carries paging fields. The app keeps the
 * current user as this type under the Hawk key YM_USER. A signed-out user is stored with anonymous
 * set, and the account tests treat such a User as nobody signed in.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 用户
 * <p>
 * Also serves as the paging condition of the invitee, income and cash-out lists.
 */
public class User extends PageCondition {

    /**
     * 昵称
     */
    private String name;

    private String mobile;

    /**
     * The Me screen shows this date formatted as yyyy-MM-dd.
     */
    private Date registerDate;

    /**
     * Stays null until the user picks a region in the profile form. The account tests wait for
     * getRegion() to turn non-null after the profile is saved.
     */
    private Region region;

    /**
     * 账户余额
     */
    private BigDecimal accountAmount;

    /**
     * 积分
     */
    private long rewardPoint;

    /**
     * 会员到期时间，未付费时为空
     */
    private Date marketDueTime;

    /**
     * 剩余通行证数量
     */
    private long passCard;

    /**
     * 收益金额
     */
    private BigDecimal incomeAmount;

    /**
     * 客服联系方式
     */
    private String contactInfo;

    /**
     * 未登录（匿名）用户
     */
    private boolean anonymous;

    /**
     * 免费用户
     */
    private boolean freeMarket;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public Region getRegion() {
        return region;
    }

    public BigDecimal getAccountAmount() {
        return accountAmount;
    }

    public long getRewardPoint() {
        return rewardPoint;
    }

    public Date getMarketDueTime() {
        return marketDueTime;
    }

    public long getPassCard() {
        return passCard;
    }

    /**
     * This is the only setter, so the pass-card count is the one field a caller can change on an
     * existing User.
     */
    public void setPassCard(long passCard) {
        this.passCard = passCard;
    }

    public BigDecimal getIncomeAmount() {
        return incomeAmount;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isFreeMarket() {
        return freeMarket;
    }
}
