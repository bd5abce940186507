/*
 * Carries a reply made of a signature, a user name, a Boolean success flag and a nested
 * availability record.
 */
package ralrolor.api;

public class CheckMaxNricResult {
	   public String signature;
	   public Boolean success;
	   public String userName;
	   public Availability data;
	   
	   /**
	    * Its success field is a String, unlike the outer Boolean, so it must be compared as text.
	    */
	   public static class Availability{
		   public String success;
	   }
}
