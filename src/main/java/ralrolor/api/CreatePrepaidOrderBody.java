/*
 * Has the same four-part shape as CreateBlackOrderBody, with an order header, details, welcome
 * deals and recharges, and its lists likewise start null. The difference is in the header
 * defaults: only Email and Msisdn are preset and every other header string starts empty.
 */
package ralrolor.api;

import java.util.List;

public class CreatePrepaidOrderBody {
	public Order order;
	public List<OrderDetail> orderDtl;
	public List<WelcomeDeal> welcomeDeal;
	public List<Recharge> recharge;
	
	public static class Order{
		public String Address = "";
		public String Address2 = "";
		public String City = "";
		public String PostCode = "";
		public String StateCode = "";
		public String Introducer = "";
		public String Email = "sample@shop.example";
		public String ContactNo = "";
		public String CustomerName = "";
		public String NewNRIC = "";
		public String Language = "";
		public String Msisdn = "01100000001";
		public String Race = "";
		public String SelfReg = "";
		public String MotherMaidenName = "";
	}
	
	/**
	 * Unlike the detail type in CreateBlackOrderBody, this one has no Printedbill field.
	 */
	public static class OrderDetail{
		public String Idproduct = "105";
		public String ESIMDevice = "Iphone 11";
		public Double Amount = 10.0;	
	}
	
	public static class WelcomeDeal{
		public String Idproduct = "13";
		public Double Amount = 50.0;
	}
	
	public static class Recharge{
		public String Idproduct = "";
		/**
		 * Null until set, since it is a boxed Double without an initializer.
		 */
		public Double Amount;
	}
}
