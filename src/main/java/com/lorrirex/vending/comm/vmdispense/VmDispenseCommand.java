/*
 * Builds one dispense frame for the serial dispenser as hex text. init fills the per-item parts:
 * the address from the slot, the slot's command code, and an 8-character order/slot/sequence tag
 * passed through Utils.ascii2hex. generate then joins them behind the fixed header fields in wire
 * order. VmDispenseResponse decodes the same tag from the reply to learn which slot and sequence
 * answered.
 */
package com.lorrirex.vending.comm.vmdispense;

import com.lorrirex.vending.utils.Utils;

public class VmDispenseCommand {
    public String start_sign = "EE";
    public String version = "01";
    public String device_address;
    public String instruction = "28";
    public String data_length = "000A";
    public String command;
    public String order_id;
    public String check = "EEEE";

    /**
     * Call init, not the constructor, before generate; otherwise device_address, command and
     * order_id stay null and are written as "null" in the frame.
     */
    public static VmDispenseCommand init(String command, String orderNumber, String slot, int sequence) {
        VmDispenseCommand me = new VmDispenseCommand();

        me.device_address = getMachineAddress(slot);
        me.command = command;
        me.order_id = Utils.ascii2hex(makeData(orderNumber, slot, sequence));

        return me;
    }

    public String generate() {
        String ret =
                start_sign +
                version +
                device_address +
                instruction +
                data_length +
                command +
                order_id +
                check;

        return ret;
    }

    // the first character of the slot name selects the machine address
    public static String getMachineAddress(String vmId) {
        // An empty slot name throws StringIndexOutOfBoundsException, and the match is case
        // sensitive, so "a1" falls to the last branch.
        String firstDigit = String.valueOf(vmId.charAt(0));

        if(firstDigit.equals("A")) return "00000000";
        else if(firstDigit.equals("C")) return "00000003";
        else return "11111111";
    }

    // produce only 8 bytes
    public static String makeData(String orderNumber, String slotName, Integer sequence) {
        // Example: order "ORD12345", slot "A1", sequence 2 gives "345" + "_A1" + "02" =
        // "345_A102". The length is 8 only for slot names of up to 3 characters and sequences up
        // to 99, because %3s pads but never truncates; an order number shorter than 3 characters
        // throws.
        String orderLast3Digits = orderNumber.substring(orderNumber.length() - 3);
        String blanks = String.format("%1$3s", slotName).replace(' ', '_'); // 3 digits for slotname
        String seq = String.format("%02d", sequence);
        String ret = orderLast3Digits + blanks + seq;

        return ret;
    }

    @Override
    public String toString() {
        return "VmDispenseCommand{" +
                "start_sign='" + start_sign + '\'' +
                ", version='" + version + '\'' +
                ", device_address='" + device_address + '\'' +
                ", instruction='" + instruction + '\'' +
                ", data_length='" + data_length + '\'' +
                ", command='" + command + '\'' +
                ", order_id='" + order_id + '\'' +
                ", check='" + check + '\'' +
                '}';
    }
}
