/*
 * Holds four SuiteParams instances, each created in the constructor, so no field is null after
 * construction.
 */
package app.text;

public class DigestSet {
    public SuiteParams hashA;
    public SuiteParams hashB;
    public SuiteParams hashC;
    public SuiteParams hashD;

    public DigestSet() {
        hashA = new SuiteParams();
        hashB = new SuiteParams();
        hashC = new SuiteParams();
        hashD = new SuiteParams();
    }
}
