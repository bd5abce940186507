/*
 * Holds one offerCode string, preset until a caller overwrites it.
 */
package ralrolor.api;

public class TopupPaymentProductBody {
   public String offerCode = "Postpaid-X Offer";
}
