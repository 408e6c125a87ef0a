/*
 * Keeps the tag given to its constructor and returns it from getTag; findings are told apart by
 * that tag.
 */
package sdk;

/**
 * One device-integrity finding made during initialize, known by its tag.
 */
public class RiskFinding {

    public enum Severity { MEDIUM, HIGH }

    private final String tag;

    public RiskFinding(String tag, String message, Severity severity) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
