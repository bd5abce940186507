/*
 * Has the shape of CreateSRPOrderBody without NewNRIC: an Email and Msisdn header plus a detail
 * list that starts null. Each detail defaults to Idproduct "105" at 10.0.
 */
package ralrolor.api;

import java.util.List;

public class CreateTopupPaymentBody {
	public Order order;
	public List<OrderDetail> orderDtl;
	
	public static class Order{
		public String Email = "sample@shop.example";
		public String Msisdn = "0100000002";
	}
	
	public static class OrderDetail{
		public String Idproduct = "105";
		public Double Amount = 10.0;	
	}
}
