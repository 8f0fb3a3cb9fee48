/*
 * Shows a rate prompt once rate_counter reaches rate_counter_threshold (400 by default), and each
 * button pushes that threshold further. Rating sets it to 100010, remind and cancel set it to the
 * current counter plus 200, and no thanks adds 1000 until it is chosen a third time.
 * maybeShowRateDialog fills static fields that showRateDialog and its listeners read.
 */
package com.obvibex.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvibex.callrecorder.R;

public class RateDialog {
    /**
     * Filled by maybeShowRateDialog; showRateDialog reads both, so it relies on that call having
     * run first.
     */
    private static Resources resources = null;
    private static SharedPreferences preferences = null;

    public static void maybeShowRateDialog(Context context) {
        resources = context.getResources();
        preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // rate_counter itself isn't changed here; with nothing stored, 0 is compared against 400
        // and the dialog stays hidden.
        if (preferences.getInt("rate_counter", 0) >= preferences.getInt("rate_counter_threshold", 400)) {
            showRateDialog(context, editor);
        }
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(SettingsKeys.hasProFeatures ? R.string.app_rater_rate_pro : R.string.app_rater_rate);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTextView = new TextView(context);
        titleTextView.setText(SettingsKeys.hasProFeatures ? R.string.if_you_enjoy_using_pro : R.string.if_you_enjoy_using);
        titleTextView.setWidth(240);
        titleTextView.setPadding(4, 0, 4, 10);
        linearLayout.addView(titleTextView);

        Button rateButton = new Button(context);
        rateButton.setText(SettingsKeys.hasProFeatures ? R.string.app_rater_rate_pro : R.string.app_rater_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SettingsKeys.getAppPackage(context))));
                if (editor != null) {
                    editor.putInt("rate_counter_threshold", 100010);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(rateButton);

        Button remindButton = new Button(context);
        remindButton.setText(resources.getString(R.string.app_rater_remind_me_later));
        remindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (editor != null) {
                    // Example: with rate_counter at 450, the next prompt waits until the counter
                    // reaches 650.
                    editor.putInt("rate_counter_threshold", preferences.getInt("rate_counter", 400) + 200);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(remindButton);

        Button noButton = new Button(context);
        noButton.setText(resources.getString(R.string.app_rater_no_thanks));
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // rate_notnx_counter starts at 1 and rises on each refusal: the first refusal
                    // reads 1 and the second reads 2, each pushing the threshold 1000 past the
                    // counter, and the third reads 3 and sets 100010.
                    if (preferences.getInt("rate_notnx_counter", 1) >= 3) {
                        editor.putInt("rate_counter_threshold", 100010);
                    } else {
                        editor.putInt("rate_counter_threshold", preferences.getInt("rate_counter", 400) + 1000);
                        editor.putInt("rate_notnx_counter", preferences.getInt("rate_notnx_counter", 1) + 1);
                    }
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(noButton);

        dialog.setContentView(linearLayout);
        // Cancelling with back or a touch outside counts as remind me later; the buttons close the
        // dialog with dismiss and don't reach this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (editor != null) {
                    editor.putInt("rate_counter_threshold", preferences.getInt("rate_counter", 400) + 200);
                    editor.commit();
                }
            }
        });
        dialog.show();
    }
}
