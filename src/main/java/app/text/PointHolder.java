/*
 * Groups three separate SuiteParams objects, each created fresh for every holder.
 */
package app.text;

public class PointHolder
{
  public SuiteParams codeTree = new SuiteParams();
  public SuiteParams distanceTree = new SuiteParams();
  public SuiteParams lengthTree = new SuiteParams();
}
