/*
 * Splits one dispenser reply, given as hex text, into fixed-width fields and then decodes the
 * order/slot/sequence tag. parse cuts the raw fields using the offset table. parseData, which must
 * run after parse, turns the 16-hex-character order field back into the 8-character tag built by
 * VmDispenseCommand.makeData. The two static helpers convert hex text to bytes or to characters.
 */
package com.lorrirex.vending.comm.vmdispense;

import com.lorrirex.vending.utils.Utils;

public class VmDispenseResponse {

    /**
     * Each pair is [start, end) in hex characters, chained so that each field starts where the
     * previous one ends: 0-2, 2-4, 4-12, 12-14, 14-18, 18-34, 34-36, 36-40. A full reply is
     * therefore 40 hex characters, or 20 bytes.
     */
    private static final int[] startSignPos = { 0 , 2};
    private static final int[] versionPos = { startSignPos[1] , startSignPos[1] + 2};
    private static final int[] deviceAddressPos = { versionPos[1] , versionPos[1] + 8};
    private static final int[] instructionPos = { deviceAddressPos[1] , deviceAddressPos[1] + 2};
    private static final int[] dataLengthPos = { instructionPos[1] , instructionPos[1] + 4};
    private static final int[] orderSerialNoPos = { dataLengthPos[1] , dataLengthPos[1] + 24 - 8 };
    private static final int[] shippingResultPos = { orderSerialNoPos[1] , orderSerialNoPos[1] + 2};
    private static final int[] checkPos = { shippingResultPos[1] , shippingResultPos[1] + 4};

    public String start_sign;
    public String version;
    public String device_address;
    public String instruction;
    public String data_length;
    public String order_id;
    public String shipping_result;
    public String check;
    public String data_order_id;
    public String data_slot;
    public String data_seq;

    /**
     * Input shorter than 40 characters throws StringIndexOutOfBoundsException; anything after
     * character 40 is ignored.
     */
    public static VmDispenseResponse parse(String data) {
        System.out.println("VmDispenseResponse data raw = " + data);
        VmDispenseResponse me = new VmDispenseResponse();
        me.start_sign = data.substring(startSignPos[0], startSignPos[1]);
        me.version = data.substring(versionPos[0], versionPos[1]);
        me.device_address = data.substring(deviceAddressPos[0], deviceAddressPos[1]);
        me.instruction = data.substring(instructionPos[0], instructionPos[1]);
        me.data_length = data.substring(dataLengthPos[0], dataLengthPos[1]);
        me.order_id = data.substring(orderSerialNoPos[0], orderSerialNoPos[1]);
        me.shipping_result = data.substring(shippingResultPos[0], shippingResultPos[1]);
        me.check = data.substring(checkPos[0], checkPos[1]);

        return me;
    }

    public void parseData() {
        String str = Utils.unHex(this.order_id);

        // Example: the tag "345_A102" gives order "345", slot "A1" and sequence "2"; the round
        // trip through Integer drops the leading zero and throws NumberFormatException on
        // non-digits.
        this.data_order_id = str.substring(0, 3);
        this.data_slot = str.substring(3, 6).replace("_", "");
        this.data_seq = String.valueOf(Integer.parseInt(str.substring(6, 8)));
    }

    /**
     * Each two hex characters become one byte, e.g. "7CD4" gives 0x7C and 0xD4. An odd length
     * throws on the last pair, and a non-hex character makes Character.digit return -1, which
     * produces a wrong byte without any error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Each hex pair becomes one character, e.g. "41" gives 'A'; the final trim removes leading and
     * trailing spaces and control characters.
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < hex.length(); i += 2){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }

        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "Response{" +
                "start_sign='" + start_sign + '\'' +
                ", version='" + version + '\'' +
                ", device_address='" + device_address + '\'' +
                ", instruction='" + instruction + '\'' +
                ", data_length='" + data_length + '\'' +
                ", order_id='" + order_id + '\'' +
                ", shipping_result='" + shipping_result + '\'' +
                ", check='" + check + '\'' +
                '}';
    }
}
