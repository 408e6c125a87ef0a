package app.text;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import exceptions.AlreadyInitializedException;
import exceptions.ConfigException;
import exceptions.NotInitializedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import sdk.ConfigSource;
import sdk.RiskFinding;
import sdk.TransactionCallback;

@RunWith(RobolectricTestRunner.class)
public class SdkFrontJobsTest {

    static ConfigSource config(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], pairs[i + 1]);
        return new ConfigSource(values);
    }

    @After
    public void tearDown() {
        if (AppContext.INSTANCE.initialized)
            AppContext.INSTANCE.cleanup(null);
    }

    static void assertThrows(Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
        }
    }

    @Test
    public void sdkLifecycle() {
        ThreeDsServiceApi sdk = ThreeDsServiceApi.DEFAULT;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(NotInitializedException.class, () -> sdk.getWarnings());
        assertThrows(NotInitializedException.class, () -> sdk.getSDKVersion());
        assertThrows(NotInitializedException.class, () -> sdk.createTransaction("ds", "2.2.0"));
        assertThrows(NotInitializedException.class, () -> sdk.cleanup(activity));
        assertThrows(ConfigException.class, () -> sdk.initialize(activity, null, "en", null, null, null));

        List<String> risks = new ArrayList<>();
        TransactionCallback callback = (severity, type) -> risks.add(severity + " " + type);
        ConfigSource cfg = config(ConfigSource.ConfigKeys.SERVER_URL, "not a licence key");
        sdk.initialize(activity, cfg, "en", null, null, callback);
        // The licence check failed (no key) and, with a Context, showed its dialog and went on.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper();
        // Each finding is reported once; the APK signature is never verified here (SIGNATURE, TAMPERED).
        List<String> tags = new ArrayList<>();
        for (RiskFinding finding : sdk.getWarnings())
            tags.add(finding.getTag());
        assertTrue(tags.contains(IntegrityChecker.SIGNATURE_TAG));
        assertTrue(risks.contains("HIGH TAMPERED"));
        assertEquals(tags.size(), risks.size());
        assertEquals(ConfigStrings.getLabel(), sdk.getSDKVersion());
        assertTrue(sdk.createTransaction("ds1", "2.2.0") instanceof ChallengeType);
        assertThrows(AlreadyInitializedException.class, () -> sdk.initialize(activity, cfg, "en", null, null, callback));
        String sessionId = AppContext.INSTANCE.state.sessionId;
        sdk.cleanup(activity);
        assertThrows(NotInitializedException.class, () -> sdk.getWarnings());
        sdk.initialize(activity, cfg, "en", null, null, callback);
        assertEquals(tags.size(), sdk.getWarnings().size());
        // The app's version name is unchanged, so the stored session is reused.
        assertEquals(sessionId, AppContext.INSTANCE.state.sessionId);
    }

    @Test
    public void emulatorFindingIsReportedAsEmulator() {
        ShadowBuild.setHardware("ranchu");
        List<String> risks = new ArrayList<>();
        ThreeDsServiceApi.DEFAULT.initialize(Robolectric.buildActivity(Activity.class).setup().get(),
                config(ConfigSource.ConfigKeys.SERVER_URL, "not a licence key"), "en", null, null,
                (severity, type) -> risks.add(severity + " " + type));
        assertTrue(risks.toString(), risks.contains("MEDIUM EMULATOR"));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void challengeWebViewClient() throws Exception {
        List<String> queries = new ArrayList<>();
        WebView view = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        ChallengeWebViewClient client = new ChallengeWebViewClient(queries::add);
        view.setWebViewClient(client);
        for (WebResourceResponse r : new WebResourceResponse[] {
                client.shouldInterceptRequest(view, request("https://acs.example/page.js")),
                client.shouldInterceptRequest(view, "https://acs.example/img.png") })
            assertEquals(-1, r.getData().read());
        assertTrue(client.shouldOverrideUrlLoading(view, ""));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://acs.example/next?a=1"));
        // The callback address is a hidden string: no real URL matches it, so nothing arrives.
        assertEquals(0, queries.size());

        // Starts behind the hidden callback address: the match is given, the query must reach the listener.
        ChallengeWebViewClient matching = new ChallengeWebViewClient(queries::add) {
            @Override
            public boolean isChallengeUri(Uri uri) { return "cb.example".equals(uri.getHost()); }
        };
        assertTrue(matching.shouldOverrideUrlLoading(view, "https://cb.example/done?cres=abc"));
        assertTrue(matching.shouldOverrideUrlLoading(view, "https://cb.example/done"));
        assertEquals(Arrays.asList("cres=abc"), queries);
    }

    @Test
    public void loadingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.INSTANCE.config = new ServiceConfig(config(ConfigSource.ConfigKeys.MIN_DISPLAY_ENABLED, "1"));
        LoadingDialog plain = new LoadingDialog(activity);
        plain.show();
        // No colour in the config: the spinner takes the theme's spinnerColor.
        TypedValue themed = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(res.ThemeAttr.spinnerColor, themed, true));
        assertNotEquals(Color.TRANSPARENT, themed.data);
        ProgressBar spinner = plain.findViewById(res.ViewIds.progressBar);
        assertEquals(themed.data, spinner.getIndeterminateTintList().getDefaultColor());
        assertNull(plain.findViewById(res.ViewIds.dialogRoot));
        plain.dismissable = false;
        plain.dismiss();
        assertTrue(plain.isShowing());
        plain.dismissable = true;
        plain.dismiss();
        assertFalse(plain.isShowing());

        LoadingDialog logo = new LoadingDialog(activity);
        logo.useLogoLayout = true;
        logo.logoName = "brand";
        logo.setMinDisplayTime(1);
        logo.show();
        assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) logo.findViewById(res.ViewIds.dialogRoot).getBackground()).getColor());
        // No drawable is named by the hidden prefix, so the logo view is removed.
        assertNull(logo.findViewById(res.ViewIds.logoImage));
        // dismiss returns at once; the dialog stays up until a second has passed since show.
        logo.dismiss();
        assertTrue(logo.isShowing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(logo.isShowing());
        LoadingDialog clear = new LoadingDialog(activity);
        clear.useLogoLayout = true;
        clear.transparentBackground = true;
        clear.show();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) clear.findViewById(res.ViewIds.dialogRoot).getBackground()).getColor());
    }

    @Test
    public void licenceCheck() {
        assertEquals(18, LicenseVerifier.checkKeyData(0, null, null));
        assertEquals(17, LicenseVerifier.checkKeyData(0, null, "ABC\0".getBytes()));
        // 128 characters with a lower-case one are no key: they are cleared and count as missing.
        char[] text = new char[128];
        Arrays.fill(text, 'A');
        text[7] = 'a';
        assertEquals(18, LicenseVerifier.checkKeyData(14, null, (new String(text) + "\0").getBytes()));
        SslClient client = new SslClient();
        assertThrows(RuntimeException.class, () -> {
            try {
                client.execute("name=value");
            } catch (WrappedCodecException e) {
                throw new AssertionError(e);
            }
        });
    }
}
