package com.zentanor.i3sos.orm;

/**
 * The product of an order line. Kept in memory with its OrderDetail and never saved.
 */
public class Product {
    long id;
    String name;
    String fullname;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
}
