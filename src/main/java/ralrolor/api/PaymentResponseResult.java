/*
 * Carries a reply of only a message and a Boolean success flag, which may be null since it is
 * boxed.
 */
package ralrolor.api;

public class PaymentResponseResult {
   public String message;
   public Boolean success;
}
