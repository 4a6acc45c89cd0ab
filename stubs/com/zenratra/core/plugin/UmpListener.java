// Stand-in for the consent service's listener of UMP's steps.
package com.zenratra.core.plugin;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public interface UmpListener {
    void onConsentFormDismissed(FormError formError);

    void onConsentFormLoadFailure(FormError formError);

    void onConsentFormLoadSuccess(ConsentForm consentForm);

    void onConsentInfoUpdateFailure(FormError formError);

    void onConsentInfoUpdateSuccess();

    void onFormCallback(int choose, String enname);
}
