/*
 * Holds nine payment fields, each given a preset value. Amount is a boxed Double set to 10.0 and
 * the other eight are strings.
 */
package ralrolor.api;

public class PaymentResponseBody {
   public String RefNo = "123213";
   public Double Amount = 10.0;
   public String Nationality = "Malaysian";
   public String PaymentMethod = "Ewallet";
   public String TransDate = "MYR";
   public String TransRef = "Mobile Prepaid Reload - RM 50";
   public String Currency = "MYR";
   public String ProductDescription = "sdfs";
   public String Remark = "0";
}
