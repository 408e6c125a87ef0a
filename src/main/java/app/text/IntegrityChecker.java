/*
 * Runs device and package integrity checks once, in the constructor, and collects a RiskFinding
 * for each positive result in findings. Tags and messages are decoded through Decoder. Rooting,
 * debugger and emulator results come from DebugUtil, while the hook check only updates
 * DebugUtil.tampered and adds no finding. The signature check hashes each signing certificate and
 * compares the result with the fingerprint taken from cfg.apiKey.
 */
package app.text;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sdk.RiskFinding;

public final class IntegrityChecker {
	public static final String ROOT_TAG = Decoder.decodeTag(0, 4, 113);
	public static final String SIGNATURE_TAG = Decoder.decodeTag(4, 4, 89);
	public static final String DEBUG_TAG = Decoder.decodeTag(8, 4, 110);
	public static final String EMULATOR_TAG = Decoder.decodeTag(12, 4, 54);
	public static final String HOOK_TAG = Decoder.decodeTag(16, 4, 65);

	public final List<RiskFinding> findings;

	public IntegrityChecker(Context ctx, ServiceConfig cfg) {
		String checksum = cfg.apiKey;
		List<String> extraSignatures = cfg.excludedCards;
		List<String> trustedInstaller = cfg.trustedCerts;

		List<RiskFinding> riskList = new ArrayList<>();

		// Check: device rooted
		boolean isRooted = DebugUtil.isRooted(ctx, true);
		if (isRooted) {
			riskList.add(new RiskFinding(ROOT_TAG, Decoder.decodeTag(20, 21, 107), RiskFinding.Severity.HIGH));
		}

		// Check: hooks
		DebugUtil.tampered = DebugUtil.checkHooks(ctx, extraSignatures, cfg.retryOnError);

		// Check: apk signature (only verified outside emulators and trusted installs; otherwise reported)
		boolean skipSigCheck = true;
		// skipSigCheck stays true on emulators and trusted installs, so those cases add the
		// signature finding without any hashing.
		if (!DebugUtil.isEmulator(ctx) && !DebugUtil.isTrustedInstall(ctx, trustedInstaller)) {
			boolean sigValid = false;
			if (checksum != null && checksum.length() != 0) {
				// Colons are removed and letters are lowercased, so a fingerprint written as
				// "AB:CD" matches the hex string "abcd".
				String expectedSig = checksum.replace(":", "").toLowerCase(Locale.US);
				PackageManager pm = ctx.getPackageManager();
				if (pm != null) {
					Signature[] signatures = resolveSignatures(ctx, pm);
					if (signatures != null) {
						int sigCount = signatures.length;
						int sigIdx = 0;
						while (sigIdx < sigCount) {
							Signature sig = signatures[sigIdx];
							try {
								// If the digest algorithm is missing, the exception is caught
								// below and only this signature is skipped.
								MessageDigest md = MessageDigest.getInstance(Decoder.stringAt(1581, 7, 118));
								byte[] derBytes = sig.toByteArray();
								byte[] hash = md.digest(derBytes);
								StringBuilder hexSb = new StringBuilder(hash.length * 2);
								int hi = 0;
								while (hi < hash.length) {
									// Each digest byte is formatted with a decoded format string
									// and appended; the joined text must equal expectedSig
									// exactly.
									String hex = String.format(Decoder.decodeChunk(393, 4, 8), hash[hi]);
									hexSb.append(hex);
									hi++;
								}
								if (expectedSig.equals(hexSb.toString())) {
									sigValid = true;
									break;
								}
							} catch (NoSuchAlgorithmException exception) {
							}
							sigIdx++;
						}

						// Reported only when signatures were resolved and none matched. An empty
						// checksum, an absent PackageManager or an unresolved package skips the
						// report, but sigValid stays false, so the finding is still added.
						if (!sigValid) {
							DebugUtil.reportEvent("03");
						}
					}
				}
			}

			skipSigCheck = !sigValid;
		}
		if (skipSigCheck) {
			riskList.add(new RiskFinding(SIGNATURE_TAG, Decoder.decodeTag(41, 43, 52), RiskFinding.Severity.HIGH));
		}

		// Check: debugger
		boolean debugged = DebugUtil.isDebugged();
		if (debugged) {
			riskList.add(new RiskFinding(DEBUG_TAG, Decoder.decodeTag(84, 41, 65), RiskFinding.Severity.HIGH));
		}

		// Check: emulator
		boolean isEmu = DebugUtil.isEmulator(ctx);
		if (isEmu) {
			riskList.add(new RiskFinding(EMULATOR_TAG, Decoder.decodeTag(125, 34, 5), RiskFinding.Severity.MEDIUM));
		}

		this.findings = riskList;
	}

	/**
	 * Runs the checks with the application context rather than the caller's context.
	 */
	public static IntegrityChecker create(Context ctx, ServiceConfig cfg) {
		Context appCtx = ctx.getApplicationContext();
		return new IntegrityChecker(appCtx, cfg);
	}

	/**
	 * From Android P on, uses SigningInfo: the APK's current signers when there are several,
	 * otherwise the certificate history, which includes rotated certificates. Older versions read
	 * the legacy signatures field. Returns null if the package is not found.
	 */
	private static Signature[] resolveSignatures(Context ctx, PackageManager pm) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				SigningInfo si = pi.signingInfo;
				return si.hasMultipleSigners()
					? si.getApkContentsSigners() : si.getSigningCertificateHistory();
			}
			return pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
