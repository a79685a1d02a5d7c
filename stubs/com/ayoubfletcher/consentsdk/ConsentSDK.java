/*
 * Builds a non-cancelable dialog showing the privacy-policy text, and its OK button reports the
 * static withinEea flag, which also answers the location check; the log tag and publisher id are
 * ignored.
 */
package com.ayoubfletcher.consentsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for ConsentSDK, the consent form for the ads (not served here). The consent dialog shows
 * the privacy policy and answers through the callback when the user agrees. The user counts as
 * outside the EEA unless a test sets withinEea.
 */
public class ConsentSDK {
    public static boolean withinEea = false;
    private final Context context;
    private final String privacyPolicy;

    private ConsentSDK(Context context, String privacyPolicy) {
        this.context = context;
        this.privacyPolicy = privacyPolicy;
    }

    public static boolean isUserLocationWithinEea(Context context) {
        return withinEea;
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }

    public void checkConsent(final ConsentCallback callback) {
        Builder.dialog = new AlertDialog.Builder(context)
                .setMessage(privacyPolicy)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callback.onResult(withinEea);
                    }
                })
                .create();
        Builder.dialog.show();
    }

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static class Builder {
        public static Dialog dialog;
        private final Context context;
        private String privacyPolicy;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPrivacyPolicy(String privacyPolicy) {
            this.privacyPolicy = privacyPolicy;
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(context, privacyPolicy);
        }
    }
}
