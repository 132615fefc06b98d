package app.audio.lib.ads;

import android.app.Activity;
import android.view.ViewGroup;

import app.audio.effects.AppRater;

/**
 * Stand-in for the ad service: it shows no ads. Only the back key's turn for the rate prompt is
 * kept.
 */
public class AdController {

    public AdController(Activity activity, ViewGroup bannerContainer) {
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDialogDismissed() {
    }

    /**
     * Gives the rate prompt its turn first: false while the dialog is being shown.
     */
    public boolean canGoBack(AppRater rater) {
        return rater.shouldShowRateDialog();
    }
}
