/*
 * Carries a reply with a signature, a user name, a Boolean flag and a nested subscriber record.
 */
package ralrolor.api;

public class SubscriberBasicInfoResult {
	   public String signature;
	   public Boolean success;
	   public String userName;
	   public SubscriberInfo data;
	   
	   /**
	    * Mirrors CrossCheckProfileResult.Availability exactly. All twelve members are Strings, so
	    * numbers such as postCode stay text.
	    */
	   public static class SubscriberInfo{
		   public String stats;
		   public String name;
		   public String address1;
		   public String address2;
		   public String postCode;
		   public String city;
		   public String ic;
		   public String passport;
		   public String iccid;
		   public String offerCode;
		   public String planInfo;
		   public String email ;
	   }
}
