package app.text;

/**
 * Holds three suite parameter sets; the no-argument form gives each a fresh instance.
 */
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
  
  public KeyTriple(SuiteParams paramSuiteParams1, SuiteParams paramSuiteParams2, SuiteParams paramSuiteParams3)
  {
    first = paramSuiteParams1;
    second = paramSuiteParams2;
    third = paramSuiteParams3;
  }
}
