/*
 * Holds an msisdn and an nric string, both preset until a caller overwrites them.
 */
package ralrolor.api;

public class CrossCheckProfileBody {
   public String msisdn = "0100000002";
   public String nric = "134343232433";
}
