/*
 * Callback for detected device risks, each reported as a severity and a risk type.
 */
package sdk;

/**
 * Receives the device risks the SDK detects.
 */
public interface TransactionCallback {

    enum Severity { LOW, MEDIUM, HIGH }

    enum RiskType { ROOT, TAMPERED, INSTALLED_FROM_UNTRUSTED_STORE, HOOK, EMULATOR, DEBUGGING, DEBUG_ENABLED }

    void onRisk(Severity severity, RiskType type);
}
