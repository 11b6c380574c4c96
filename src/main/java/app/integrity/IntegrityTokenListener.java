/*
 * Handles a successful Play Integrity token by decrypting it through
 * IntegrityChecker.decryptPayload and reporting the readable payload, or a fixed failure message
 * when decryption yields null.
 */
package app.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

class IntegrityTokenListener implements OnSuccessListener
{
    final IntegrityChecker checker;

    IntegrityTokenListener(IntegrityChecker parent)
    {
        this.checker = parent;
    }

    @Override
    public void onSuccess(Object o) {
        IntegrityTokenResponse tmp = (IntegrityTokenResponse) o;
        String data = IntegrityChecker.decryptPayload(this.checker, tmp.token());
        if (data == null)
        {
            IntegrityChecker.reportResult(this.checker, "integrity token not readable", true);
            return;
        }
        // Base64 with NO_WRAP keeps the result on one line, so payload "{}" becomes
        // "jwt.e30=.integrity".
        data = String.format("jwt.%s.integrity", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
        IntegrityChecker.reportResult(this.checker, data, false);
    }

}
