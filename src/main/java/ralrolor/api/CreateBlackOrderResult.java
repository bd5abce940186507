/*
 * Carries a reply of a message, a Boolean success flag and a nested record holding one idorder
 * string.
 */
package ralrolor.api;

public class CreateBlackOrderResult {
   public String message;
   public Boolean success;
   public CreateOrder data;
   
   public static class CreateOrder{
	   public String idorder;
   }
}
