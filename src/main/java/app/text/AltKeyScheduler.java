package app.text;

/** Twofish catalogue entry (the spec is AesCipherSpec; its helpers are in KeyScheduler). */
public class AltKeyScheduler extends AesCipherSpec {
}
