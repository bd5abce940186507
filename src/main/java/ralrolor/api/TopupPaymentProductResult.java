/*
 * Carries a reply whose data is a list of product records, each with an id, a description and an
 * amount. The list starts null.
 */
package ralrolor.api;

import java.util.List;

public class TopupPaymentProductResult {
	   public String signature;
	   public Boolean success;
	   public String userName;
	   public List<CreateOrder> data;
	   
	   public static class CreateOrder{
		   public String idproduct;
		   public String proddesc;
		   /**
		    * Boxed Double, so it can be null where a primitive would give 0.0.
		    */
		   public Double amount;
	   }
}
