/*
 * Holds four SuiteParams, each created in the constructor so that no slot starts out null.
 */
package app.text;

public class QuadSlots {
   public SuiteParams slotOne;
   public SuiteParams slotTwo;
   public SuiteParams slotThree;
   public SuiteParams slotFour;

   public QuadSlots() {
      this.slotOne = new SuiteParams();
      this.slotTwo = new SuiteParams();
      this.slotThree = new SuiteParams();
      this.slotFour = new SuiteParams();
   }
}
