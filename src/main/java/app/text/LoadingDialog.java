/*
 * Spinner dialog whose dismissal can be delayed until a minimum display time has passed. It can
 * show a logo found by resource name and tints the spinner from config, a theme attribute or an
 * intent extra. show and dismiss share showing and showStartTime, and clearing dismissable turns
 * both into no-ops.
 */
package app.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import res.Layouts;
import res.ThemeAttr;
import res.ViewIds;

public class LoadingDialog extends ProgressDialog {
    /**
     * Zero means dismiss at once. It changes only through setMinDisplayTime, and only when the
     * config allows it.
     */
    public int minDisplayMillis = 0;
    public long showStartTime;
    public boolean showing = false;
    public boolean dimBackground = true;
    public boolean useLogoLayout = false;
    public boolean transparentBackground = false;
    public boolean dismissable = true;
    public String logoName = null;
    public Activity activity;

    public LoadingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Not cancelable, so the dialog closes only through dismiss.
        setCancelable(false);
        setProgressStyle(STYLE_SPINNER);
        setIndeterminate(true);
    }

    public void dismiss() {
        if (!this.dismissable) return;
        this.showing = false;
        if (this.minDisplayMillis > 0) {
            // The dialog goes once minDisplayMillis has passed since show, without holding the
            // calling thread; a show in between keeps it up.
            long left = this.minDisplayMillis - (System.currentTimeMillis() - this.showStartTime);
            if (left > 0) {
                getWindow().getDecorView().postDelayed(() -> { if (!this.showing) super.dismiss(); }, left);
                return;
            }
        }
        // Clearing the start time marks that no display is in progress.
        this.showStartTime = 0L;
        super.dismiss();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent window, so the content layout's own background is the only visible one.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        if (!this.dimBackground)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Stays 0 when there is no logo name, no application context, or no matching resource. In
        // that case the image view is removed from the layout instead of showing empty.
        int logoId = 0;
        if (this.useLogoLayout) {
            setContentView(Layouts.loadingDialogWithLogo);
            ConstraintLayout layout = (ConstraintLayout)getWindow().findViewById(ViewIds.dialogRoot);
            // Makes the root transparent when transparentBackground is set.
            if (this.transparentBackground)
                layout.setBackgroundColor(Color.TRANSPARENT);
            if (this.logoName != null) {
                // The resource name is a fixed prefix plus the lowercased logo name, matching
                // Android's lowercase resource naming.
                String logoResName = Decoder.decodeChunk(371, 14, 9) + this.logoName.toLowerCase();
                Context ctx = AppContext.INSTANCE.appContext;
                if (ctx != null)
                    logoId = ctx.getResources().getIdentifier(logoResName, Decoder.decodeChunk(385, 8, 103), ctx.getPackageName());
            }

            ImageView logoImage = (ImageView)getWindow().findViewById(ViewIds.logoImage);
            if (logoId > 0) { logoImage.setImageResource(logoId); }
            else { layout.removeView(logoImage); }
        } else {
            setContentView(Layouts.loadingDialog);
        }

        // A layout without a progress bar skips tinting entirely.
        ProgressBar progressBar = (ProgressBar)this.findViewById(ViewIds.progressBar);
        if (progressBar != null) {
            int progressBarColor = Color.TRANSPARENT;
            // A config colour wins outright. Otherwise the theme's spinner colour is the starting
            // value, and an intent extra with that key replaces it when present.
            Integer configColor = Decoder.parseColorOrNull(AppContext.INSTANCE.config.progressColor);
            if (configColor != null) {
                progressBarColor = configColor.intValue();
            } else {
                TypedValue attrs = new TypedValue();
                TypedArray arr = this.activity.obtainStyledAttributes(attrs.data, new int[] { ThemeAttr.spinnerColor });
                progressBarColor = arr.getColor(0, progressBarColor);
                // TypedArray must be recycled after the colour is read.
                arr.recycle();

                Intent intent = this.activity.getIntent();
                if (intent != null) {
                    String extraName = Decoder.decodeChunk(397, 12, 58);
                    progressBarColor = intent.getIntExtra(extraName, progressBarColor);
                }
            }
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
        }
    }

    public void show() {
        // Ignored while already showing, so a second show does not restart the timer. Also ignored
        // when dismissable is false.
        if (!this.dismissable || this.showing) return;
        this.showing = true;
        // Recorded so dismiss can compute how much of the minimum time is left.
        this.showStartTime = System.currentTimeMillis();
        super.show();
    }

    /**
     * Converts seconds to milliseconds, so 3 becomes 3000. When the config flag is off, the value
     * stays as it was, which is 0 by default.
     */
    public void setMinDisplayTime(int seconds) {
        if (AppContext.INSTANCE.config.minDisplayEnabled)
            this.minDisplayMillis = seconds * 1000;
    }
}
