package store.youming.supply.beans;

import java.util.Date;

/**
 * 商机（供求信息）
 * <p>
 * Also serves as the paging condition of the message and pay-history lists.
 */
public class BizOpportunity extends PageCondition {

    private long id;

    private String content;

    private Region region;

    /**
     * 发布人昵称
     */
    private String userName;

    private Date publishTime;

    private OpportunityType opportunityType;

    private BizChannel channel;

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Region getRegion() {
        return region;
    }

    public String getUserName() {
        return userName;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public OpportunityType getOpportunityType() {
        return opportunityType;
    }

    public void setOpportunityType(OpportunityType opportunityType) {
        this.opportunityType = opportunityType;
    }

    public void setChannel(BizChannel channel) {
        this.channel = channel;
    }

    /**
     * 商机类型。The order is the order of the stored "types" list: type index N is constant N.
     */
    public enum OpportunityType {
        SUPPLY("供应"),
        DEMAND("需求");

        private final String desc;

        OpportunityType(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
