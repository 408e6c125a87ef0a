/*
 * Groups four SuiteParams tables, each created empty by the constructor so that none starts out
 * null.
 */
package app.text;

public class ContextBundle
{
	public SuiteParams rootTable;
	public SuiteParams leftTable;
	public SuiteParams rightTable;
	public SuiteParams extraTable;
	
	public ContextBundle()
	{
		rootTable = new SuiteParams();
		leftTable = new SuiteParams();
		rightTable = new SuiteParams();
		extraTable = new SuiteParams();
	}
}
