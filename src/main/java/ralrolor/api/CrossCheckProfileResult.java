/*
 * Carries a reply with a signature, a user name, a Boolean flag and a nested profile record.
 */
package ralrolor.api;

public class CrossCheckProfileResult {
	   public String signature;
	   public Boolean success;
	   public String userName;
	   public Availability data;
	   
	   /**
	    * Field for field the same as SubscriberBasicInfoResult.SubscriberInfo. Every member is a
	    * String, so values such as postCode are held as text and none is checked or converted
	    * here.
	    */
	   public static class Availability{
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
