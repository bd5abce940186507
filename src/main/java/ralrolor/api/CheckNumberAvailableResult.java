/*
 * Carries a reply with a signature, a user name, a boxed Boolean flag that may be null, and a
 * nested availability record.
 */
package ralrolor.api;

public class CheckNumberAvailableResult {
	   public String signature;
	   public Boolean success;
	   public String userName;
	   public Availability data;
	   
	   /**
	    * Its success is a String rather than a Boolean, so it is read as text.
	    */
	   public static class Availability{
		   public String success;
	   }
}
