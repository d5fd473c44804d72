/*
 * A membership package with a settable id and public name and price fields.
 */
package store.youming.supply.beans;

import java.math.BigDecimal;

/**
 * 会员套餐
 */
public class ProductPackage {

    private Long id;

    public String name;

    public BigDecimal price;

    public void setId(Long id) {
        this.id = id;
    }
}
