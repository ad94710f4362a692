/*
 * A plain holder for one ordered product, with a getter and a setter for each field;
 * OrderProductsAdapter reads it to fill a row.
 */
package com.almebex.app.lib.model;

/** A product of the order under review. */
public class OrderProducts {

    /**
     * Every field, quantity and rate included, is a String and stays null until set. The adapter
     * shows the values unparsed, so a null SKU reads "SKU: null".
     */
    private String id, productName, qty, rate, sku, variant, imgUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
