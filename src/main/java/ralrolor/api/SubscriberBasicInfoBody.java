/*
 * Holds a single msisdn string, preset until a caller overwrites it.
 */
package ralrolor.api;

public class SubscriberBasicInfoBody {
   public String msisdn = "0100000002";
}
