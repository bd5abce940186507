package com.lorrirex.vending.data;

import java.util.List;
import java.util.Map;

/** The order record of the calling app's server (OrderMetaData.order). */
public class Order {
    public String machine_order_id = "";
    public String keycode = "";
    public String total_price = "";
    public String total_discount = "";
    public String grand_total = "";
    public String total_tax = "";
    public String rounding = "";
    /** 1 when the paid order is to be dispensed by this machine. */
    public Integer dispense_required = 0;
    /** The items to dispense, grouped by the calling app's key. */
    public Map<String, DispenseData> dispense_data;

    public static class DispenseData {
        public List<OrderMetaData.DispenseStock> stocks;
    }
}
