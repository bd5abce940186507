/*
 * Holds one pkgType string, preset until a caller overwrites it.
 */
package ralrolor.api;

public class ListOfMsisdnBody {
   public String pkgType = "OP";
}
