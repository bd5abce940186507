package com.zentanor.i3sos.orm;

import com.orm.SugarRecord;

/**
 * Sugar record for a product attribute (e.g. "Size"), saved under the server's id.
 */
public class Attribute extends SugarRecord {
    String name;

    public Attribute() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
