/*
 * Holds one item to dispense: order id, slot, product id and product name, with sequence left null
 * until a caller sets it; toString is the only code that reads orderId.
 */
package com.lorrirex.vending.comm.vmdispense;

public class VmToDispense {
    private String orderId;
    public String slot;
    public Integer sequence;

    public Long product_id;
    public String product_name;

    public VmToDispense(String orderId, String slot, Long productId, String productName) {
        this.orderId = orderId;
        this.slot = slot;
        this.product_id = productId;
        this.product_name = productName;
    }

    @Override
    public String toString() {
        return "VmDispenseCommand{" +
                "orderId='" + orderId + '\'' +
                ", slot='" + slot + '\'' +
                ", sequence=" + sequence +
                ", product_id=" + product_id +
                ", product_name='" + product_name + '\'' +
                '}';
    }
}
