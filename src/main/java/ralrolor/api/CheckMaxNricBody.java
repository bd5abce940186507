/*
 * Holds two string inputs, nric and plan, each preset to a fixed value that stays until a caller
 * overwrites it.
 */
package ralrolor.api;

public class CheckMaxNricBody {
   public String nric = "800101015555";
   public String plan = "PREPAID";
}
