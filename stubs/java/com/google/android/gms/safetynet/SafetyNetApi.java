// Stand-in for the Google Play services SafetyNet API: the type of an attestation answer (never made here).
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    abstract class AttestationResponse {
        public abstract String getJwsResult();
    }
}
