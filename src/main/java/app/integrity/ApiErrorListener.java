/*
 * Turns a failed SafetyNet attestation into a failure report for IntegrityChecker. The report
 * joins the exception message with the API status code, or with -1 when the exception is not an
 * ApiException.
 */
package app.integrity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

class ApiErrorListener implements OnFailureListener
{
    final IntegrityChecker checker;

    ApiErrorListener(IntegrityChecker parent)
    {
        this.checker = parent;
    }

    @Override
    public void onFailure(@NonNull Exception e)
    {
        int code = -1;
        if (e instanceof ApiException)
        {
            ApiException ex = (ApiException) e;
            code = ex.getStatusCode();
        }

        // For example, a plain exception with message "x" yields "x - -1".
        String tmp = String.format("%s - %d", e.getMessage(), code);

        IntegrityChecker.reportResult(this.checker, tmp,true);
    }
}
