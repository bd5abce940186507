/*
 * Pairs an order header of Email, Msisdn and NewNRIC with a list of order details. The list starts
 * null, and each new detail defaults to Idproduct "105" with Amount 10.0.
 */
package ralrolor.api;

import java.util.List;

public class CreateSRPOrderBody {
	public Order order;
	public List<OrderDetail> orderDtl;
	
	public static class Order{
		public String Email = "sample@shop.example";
		public String Msisdn = "0100000002";
		public String NewNRIC = "9865678906567";
	}
	
	public static class OrderDetail{
		public String Idproduct = "105";
		public Double Amount = 10.0;	
	}
}
