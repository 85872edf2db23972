// Stand-in for the consent information of Google's User Messaging Platform, which no registry
// serves; no consent server exists here. An info update succeeds with consent REQUIRED and a form
// available until a form has been shown and dismissed, then OBTAINED; reset() returns to the start.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static int status = ConsentStatus.UNKNOWN;
    private static FormError nextUpdateError;

    /** A test's own call: the next info update fails with this error. */
    public static void failNextUpdate(FormError error) {
        nextUpdateError = error;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        FormError error = nextUpdateError;
        nextUpdateError = null;
        if (error != null) {
            onFailure.onConsentInfoUpdateFailure(error);
            return;
        }
        if (status != ConsentStatus.OBTAINED) {
            status = ConsentStatus.REQUIRED;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return status;
    }

    public boolean isConsentFormAvailable() {
        return status == ConsentStatus.REQUIRED;
    }

    public void reset() {
        status = ConsentStatus.UNKNOWN;
    }
}
