/*
 * Carries a reply whose data is a list of records, each wrapping one msisdn string. The list is
 * null until assigned.
 */
package ralrolor.api;

import java.util.List;

public class ListOfMsisdnResult {
   public String signature;
   public Boolean success;
   public String userName;
   public List<Msisdn> data;
   
   public static class Msisdn{
	   public String msisdn;
   }
}
