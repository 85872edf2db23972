// Stand-in for the consent form of Google's User Messaging Platform, which no registry serves: a
// plain dialog; dismissing it gives consent.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This game asks for your consent to use your data.")
                .setPositiveButton("Consent", null)
                .setOnDismissListener(dialog -> {
                    ConsentInformation.status = ConsentInformation.ConsentStatus.OBTAINED;
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
