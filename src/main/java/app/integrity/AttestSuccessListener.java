/*
 * Receives a successful SafetyNet attestation and reports its JWS result string to
 * IntegrityChecker as a success; the cast holds because attest tasks complete with an
 * AttestationResponse.
 */
package app.integrity;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

class AttestSuccessListener implements OnSuccessListener
{
    final IntegrityChecker checker;

    AttestSuccessListener(IntegrityChecker parent)
    {
        this.checker = parent;
    }

    @Override
    public void onSuccess(Object o)
    {
        SafetyNetApi.AttestationResponse resp = (SafetyNetApi.AttestationResponse) o;
        IntegrityChecker.reportResult(this.checker,resp.getJwsResult(), false);
    }
}
