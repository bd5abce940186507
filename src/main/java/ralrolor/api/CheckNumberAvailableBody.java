/*
 * Holds a single msisdn string, preset to a fixed value until a caller overwrites it.
 */
package ralrolor.api;

public class CheckNumberAvailableBody {
   public String msisdn = "01000000003";
}
