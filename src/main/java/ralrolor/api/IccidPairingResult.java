/*
 * Carries a reply with a signature, a user name, a Boolean flag and a nested record whose success
 * is a String.
 */
package ralrolor.api;

public class IccidPairingResult {
   public String signature;
   public Boolean success;
   public String userName;
   public CreateOrder data;
   
   public static class CreateOrder{
	   public String success;
   }
}
