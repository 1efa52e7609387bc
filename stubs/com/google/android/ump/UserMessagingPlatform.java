// Stand-in for Google's User Messaging Platform (consent SDK), which no registry here serves:
// no consent form is required here, so the form step reports dismissal at once.
package com.google.android.ump;

import android.app.Activity;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Activity activity) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
