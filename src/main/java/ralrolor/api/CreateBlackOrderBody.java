/*
 * Groups an order header with lists of order details, welcome deals and recharges. The four list
 * fields have no initializer, so they are null until a caller assigns each one it needs. The
 * nested classes are static, so each can be built on its own. Every Order field starts with a
 * preset value except Address2 and MotherMaidenName, which start empty. OrderDetail and
 * WelcomeDeal are fully preset.
 */
package ralrolor.api;

import java.util.List;

public class CreateBlackOrderBody {
	public Order order;
	public List<OrderDetail> orderDtl;
	public List<WelcomeDeal> welcomeDeal;
	public List<Recharge> recharge;
	
	public static class Order{
		public String Address = "1234 Kg Mundur";
		public String Address2 = "";
		public String City = "Mandir";
		public String PostCode = "01234";
		public String StateCode = "320";
		public String Introducer = "D12345";
		public String Email = "sample@shop.example";
		public String ContactNo = "01200000004";
		public String CustomerName = "Badigol";
		public String NewNRIC = "800101016666";
		public String Language = "MLY";
		public String Msisdn = "01100000001";
		public String Race = "0";
		public String SelfReg = "0";
		public String MotherMaidenName = "";
	}
	
	public static class OrderDetail{
		public String Idproduct = "105";
		public String Printedbill = "No";
		public String ESIMDevice = "Iphone 11";
		public Double Amount = 10.0;	
	}
	
	public static class WelcomeDeal{
		public String Idproduct = "13";
		public Double Amount = 50.0;
	}
	
	/**
	 * Unlike the other nested types, this one has no usable default: Idproduct starts empty.
	 */
	public static class Recharge{
		public String Idproduct = "";
		/**
		 * Boxed Double with no initializer, so it is null rather than 0.0 until set.
		 */
		public Double Amount;
	}
}
