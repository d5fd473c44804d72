/*
 * Models a membership recharge order: payment code, times, amount, pay channel, status and one
 * detail line per package bought. renderDetails and caculateAmount both walk details, one building
 * a text summary and one summing line amounts, and both treat a null list as empty.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 充值（购买会员）订单
 */
public class Recharge {

    private Long id;

    /**
     * 支付订单号
     */
    public String payOrderCode;

    public Date createTime;

    /**
     * 到账时间，未支付时为空
     */
    public Date rechargeTime;

    /**
     * Held apart from caculateAmount's total; nothing here keeps the two equal.
     */
    public BigDecimal amount;

    public PayChannel channel;

    public RechargeStatus status;

    public List<RechargeDetail> details;

    /**
     * 微信小程序支付用的 openid
     */
    public String wxOpenId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Each detail as package name × quantity, joined with commas, e.g. "包年(2999元/年)×1". Every
     * detail must hold its package. Empty when there are no details.
     */
    public String renderDetails() {
        StringBuilder sb = new StringBuilder();
        if (details != null) {
            for (RechargeDetail detail : details) {
                // A comma goes before every detail but the first, so two details give A×1,B×2.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(detail.productPackage.name).append('×').append(detail.quantity);
            }
        }
        return sb.toString();
    }

    /**
     * 合计各明细金额
     */
    public BigDecimal caculateAmount() {
        // Starts at zero, so no details give 0; each line's sum is added as it stands and quantity
        // is not used here.
        BigDecimal total = BigDecimal.ZERO;
        if (details != null) {
            for (RechargeDetail detail : details) {
                total = total.add(detail.sum);
            }
        }
        return total;
    }

    /**
     * 支付渠道
     */
    public enum PayChannel {
        ALIPAY("支付宝"),
        WX_LITE("微信小程序");

        /**
         * The label of each constant, returned by getDesc; RechargeStatus follows the same
         * pattern.
         */
        private final String desc;

        PayChannel(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * 支付状态
     */
    public enum RechargeStatus {
        UNPAID("待支付"),
        PAID("已支付"),
        FAILED("支付失败");

        private final String desc;

        RechargeStatus(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
