/*
 * Counts app launches in a private preferences file and shows a rate dialog built from a layout
 * once the launch threshold and the day threshold are both met. The day threshold is measured from
 * a stored timestamp. shouldShowRateDialog updates the count and makes the decision, and
 * showRateDialog builds the dialog. The dialog's first button opens the store page and sets a flag
 * that makes later checks return true without counting. Each instance stops checking after it has
 * shown the dialog once.
 */
package app.audio.effects;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import hundred.five.malta.volume.booster.R;

public class AppRater {
    private static final long DAYS_UNTIL_PROMPT  = 0;
    private static final long LAUNCHES_UNTIL_PROMPT  = 0;
    private Context context;
    private SharedPreferences prefs;
    /**
     * This is a per-instance guard. Once this instance has shown the dialog, it answers true
     * without reading or writing preferences again.
     */
    private Boolean shouldShow= true;
    public AppRater(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }


    /**
     * Shows the rate dialog if the criteria is satisfied
     * @return false if the dialog was shown or too few launches were counted, true otherwise
     */
    public Boolean  shouldShowRateDialog()
    {

        if(!shouldShow) return true;

        final SharedPreferences.Editor  prefsEditor = prefs.edit();
        if (!prefs.getBoolean("dontshowagain", false))
        {

            // The count is stored before any threshold check, so every call that gets past the
            // flag counts as a launch. With both thresholds at zero, the first call already
            // qualifies.
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            prefsEditor.putLong("launch_count", launch_count);
            prefsEditor.commit();

            if (LAUNCHES_UNTIL_PROMPT > launch_count)
            {
                return false;
            }

            // A missing date reads as 0, so the elapsed-time test is measured against the epoch
            // and passes at once.
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

            if (launch_count >= LAUNCHES_UNTIL_PROMPT)
            {
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
                {
                    showRateDialog(prefsEditor);
                    // The timestamp is written after the dialog is shown, so the next prompt's day
                    // count starts from this showing.
                    prefsEditor.putLong("date_firstlaunch", System.currentTimeMillis());
                    prefsEditor.commit();
                    shouldShow = false;
                    return false;
                }
            }
        }
        return true;
    }

    public void showRateDialog(final SharedPreferences.Editor prefsEditor)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);

        Button i_love_it_btn = dialog.findViewById(R.id.i_love_it);
        i_love_it_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the store listing for this package through the market scheme, then sets
                // the flag that shouldShowRateDialog tests first.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
            }
        });

        Button maybe_later_btn = dialog.findViewById(R.id.maybe_later);
        maybe_later_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses without touching preferences, so a later check from a new instance can
                // prompt again.
                dialog.dismiss();
            }
        });

        Button another_cool_app_btn = dialog.findViewById(R.id.another_cool_app_btn);
        another_cool_app_btn.setVisibility(View.GONE);

        dialog.show();
    }
}
