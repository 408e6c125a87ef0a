/*
 * Groups three SuiteParams. The no-argument constructor creates fresh instances, and the other
 * stores whatever references it receives, nulls included.
 */
package app.text;

public class KeyTriple
{
  public SuiteParams first;
  
  public SuiteParams second;
  
  public SuiteParams third;
  
  public KeyTriple()
  {
    first = new SuiteParams();
    second = new SuiteParams();
    third = new SuiteParams();
  }
  
  public KeyTriple(SuiteParams firstParams, SuiteParams secondParams, SuiteParams thirdParams)
  {
    first = firstParams;
    second = secondParams;
    third = thirdParams;
  }
}
