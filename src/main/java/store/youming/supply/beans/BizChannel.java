/*
 * A channel with read-only id and name plus a public needAdd flag the app sets directly.
 */
package store.youming.supply.beans;

/**
 * 业务频道
 */
public class BizChannel {

    private Long id;

    private String name;

    /**
     * 是否选中，频道选择列表里的勾选状态
     */
    public boolean needAdd;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
