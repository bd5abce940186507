/*
 * Holds a fixed-layout response record and static text helpers. parse cuts a raw string into eight
 * text fields at the character ranges in the position arrays. makeData builds a compact field from
 * a device id, coil number and quantity, and the two hex helpers turn hex text into bytes or into
 * characters.
 */
package com.zentanor.comm;

public class VmDispenseResponse {

    /**
     * Each position array is a [start, end) character range that begins where the previous one
     * ends: start 0-2, version 2-4, device address 4-12, instruction 12-14, data length 14-18,
     * order 18-34, result 34-36 and check 36-40.
     */
    private static final int[] startSignPos = {0,2};
    private static final int[] versionPos = {startSignPos[1],startSignPos[1]+2};
    private static final int[] deviceAddressPos = {versionPos[1],versionPos[1]+8};
    private static final int[] instructionPos = {deviceAddressPos[1],deviceAddressPos[1]+2};
    private static final int[] dataLengthPos = {instructionPos[1],instructionPos[1]+4};
    private static final int[] orderSerialNoPos = {dataLengthPos[1],dataLengthPos[1]+16};
    private static final int[] shippingResultPos = {orderSerialNoPos[1],orderSerialNoPos[1]+2};
    private static final int[] checkPos = {shippingResultPos[1],shippingResultPos[1]+4};


    public String start_sign;
    public String version;
    public String device_address;
    public String instruction;
    public String data_length;
    public String order_id;
    public String shipping_result;
    public String check;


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


    /**
     * Fields are kept as raw substrings with no conversion. Input shorter than 40 characters makes
     * substring throw StringIndexOutOfBoundsException, and null input throws at the first
     * substring.
     */
    public static VmDispenseResponse parse(String rawData){
        System.out.println("VmDispenseResponse data raw = "+rawData);
        VmDispenseResponse obj = new VmDispenseResponse();

        obj.start_sign = rawData.substring(startSignPos[0],startSignPos[1]);
        obj.version = rawData.substring(versionPos[0],versionPos[1]);
        obj.device_address = rawData.substring(deviceAddressPos[0],deviceAddressPos[1]);
        obj.instruction = rawData.substring(instructionPos[0],instructionPos[1]);
        obj.data_length = rawData.substring(dataLengthPos[0],dataLengthPos[1]);
        obj.order_id = rawData.substring(orderSerialNoPos[0],orderSerialNoPos[1]);
        obj.shipping_result = rawData.substring(shippingResultPos[0],shippingResultPos[1]);
        obj.check = rawData.substring(checkPos[0],checkPos[1]);
        return obj;
    }




    // last three characters of the device id, coil number left-padded with '_' to three characters, two-digit quantity
    public static String makeData(String tt501_device_id,  String coil_num, Integer qty){
        // Example: device id "ABC12345", coil "7" and qty 3 give "345" + "__7" + "03" =
        // "345__703". A coil longer than three characters or a qty above 99 is not cut, and an id
        // shorter than three characters makes substring throw.
        var ret = tt501_device_id.substring(tt501_device_id.length()-3) + String.format("%1$3s", coil_num).replace(' ','_')+String.format("%02d", qty);
        return ret;
    }



    /**
     * Each pair of hex digits becomes one byte, with the first digit shifted left four bits, so
     * "4A" gives (4<<4)+10 = 74. An odd-length string throws on its last pair.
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



    public static String hexToString(String hex){
        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        int i = 0;
        while (i < hex.length()) {
            String decimal = hex.substring(i, i+2);
            // Each pair is read as one char code, so "4142" gives "AB". The final trim drops
            // leading and trailing characters at or below space, such as those from "00" pairs.
            sb.append((char) Integer.parseInt(decimal, 16));

            i += 2;
        }

        return sb.toString().trim();
    }

}
