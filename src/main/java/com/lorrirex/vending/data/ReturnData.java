package com.lorrirex.vending.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.lorrirex.vending.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DATA handed back to the calling app: the result that the screens hand to ActivityValidation
 * (code, orderid, payment_status, dispense_status, ...) with the voucher's stage 2 data.
 */
public class ReturnData {
    public JsonNode voucher_stage_2;

    private final Map<String, Object> result = new LinkedHashMap<>();

    /** The result JSON that a screen handed over; empty or unreadable gives no result fields. */
    public static ReturnData of(String resultJson) {
        try {
            return Utils.getJsonMapper().readValue(resultJson, ReturnData.class);
        } catch (Exception e) {
            return new ReturnData();
        }
    }

    @JsonAnySetter
    void put(String name, Object value) {
        result.put(name, value);
    }

    @JsonAnyGetter
    Map<String, Object> result() {
        return result;
    }
}
