package sdk;

/**
 * One device-integrity finding made during initialize.
 */
public class RiskFinding {

    public enum Severity { MEDIUM, HIGH }

    public final String tag;
    public final String message;
    public final Severity severity;

    public RiskFinding(String tag, String message, Severity severity) {
        this.tag = tag;
        this.message = message;
        this.severity = severity;
    }

    public String getTag() {
        return tag;
    }
}
