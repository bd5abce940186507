package com.zentanor.i3sos.orm;

import com.orm.SugarRecord;

/**
 * Sugar record for one option of an attribute (e.g. "Large") and its extra price, saved under the
 * server's id.
 */
public class AttributeOption extends SugarRecord {
    String name;
    double price;

    public AttributeOption() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
