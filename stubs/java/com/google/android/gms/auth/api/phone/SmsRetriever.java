// Stand-in for the Google Play services SMS retriever API: hands out a client that starts listening and never receives an SMS.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    private SmsRetriever() {
    }

    /**
     * The context is ignored here.
     */
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
