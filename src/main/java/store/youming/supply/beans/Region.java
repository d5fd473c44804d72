package store.youming.supply.beans;

/**
 * 地区
 */
public class Region {

    /**
     * -1 is the nationwide (全国) entry the app puts in front of the server's list.
     */
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
