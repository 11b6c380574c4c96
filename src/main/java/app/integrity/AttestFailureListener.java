/*
 * Forwards a failed Play Integrity token request to IntegrityChecker.reportResult as a failure,
 * sending only the exception message as the data.
 */
package app.integrity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class AttestFailureListener implements OnFailureListener
{
    final IntegrityChecker checker;

    AttestFailureListener(IntegrityChecker parent)
    {
        this.checker = parent;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        String tmp = e.getMessage();

        IntegrityChecker.reportResult(this.checker, tmp, true);
    }
}
