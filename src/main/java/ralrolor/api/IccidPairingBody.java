/*
 * Holds an Iccid and an Idorder string, both preset until a caller overwrites them.
 */
package ralrolor.api;

public class IccidPairingBody {
   public String Iccid = "800101015555";
   public String Idorder = "123123";
}
