/*
 * Holds a product record as nine string fields with getter and setter pairs and no validation. All
 * fields start empty, so unset values read back as "" rather than null; the id fields refer to
 * other records only by value, and price is plain text.
 */
package com.zentanor.i3sos.model;

public class Product {
    private String id = "";
    private String content_id = "";
    private String entity_id = "";
    /**
     * Category, brand and tax references are plain strings, so setting them performs no lookup or
     * existence check.
     */
    private String product_category_id = "";
    private String product_brand_id = "";
    private String fullname = "";
    private String sku = "";
    /**
     * Stored as text; this class does no parsing, rounding or currency handling of the price.
     */
    private String price = "";
    private String tax_id = "";

    public String getid() {
        return id;
    }

    public void setid(String id) {
        this.id = id;
    }

    public String getcontent_id() { return content_id;}

    public void setcontent_id(String content_id) { this.content_id = content_id;}

    public String getentity_id() { return entity_id;}

    public void setentity_id(String entity_id) { this.entity_id = entity_id;}

    public String getproduct_category_id() {
        return product_category_id;
    }

    public void setproduct_category_id(String product_category_id) {
        this.product_category_id = product_category_id;
    }

    public String getproduct_brand_id() {
        return product_brand_id;
    }

    public void setproduct_brand_id(String product_brand_id) {
        this.product_brand_id = product_brand_id;
    }

    public String getfullname() {
        return fullname;
    }

    public void setfullname(String fullname) {
        this.fullname = fullname;
    }

    public String getsku() {
        return sku;
    }

    public void setsku(String sku) {
        this.sku = sku;
    }

    public String getprice() {
        return price;
    }

    public void setprice(String price) {
        this.price = price;
    }

    public String gettax_id() {
        return tax_id;
    }

    public void settax_id(String tax_id) {
        this.tax_id = tax_id;
    }
}
