// Stand-in for the Google Play services SafetyNet API: there is no attestation service, so attest fails through the failure listener.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {
    /** Status code of an API that is not connected. */
    private static final int API_NOT_CONNECTED = 17;

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        return Tasks.forException(new ApiException(new Status(API_NOT_CONNECTED, "attestation service not available", null)));
    }
}
