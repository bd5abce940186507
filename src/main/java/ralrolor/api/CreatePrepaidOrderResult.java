/*
 * Carries a reply with a signature, a user name, a Boolean flag and a nested record holding one
 * idorder string.
 */
package ralrolor.api;

public class CreatePrepaidOrderResult {
   public String signature;
   public Boolean success;
   public String userName;
   public CreateOrder data;
   
   public static class CreateOrder{
	   public String idorder;
   }
}
