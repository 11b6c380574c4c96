// Stand-in for the Play Integrity API: there is no integrity service, so every token request fails through the failure listener.
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

public final class IntegrityManagerFactory {
    /** Error code of an Integrity API that is not available. */
    private static final int API_NOT_AVAILABLE = -1;

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return request -> Tasks.forException(new ApiException(new Status(API_NOT_AVAILABLE, "integrity service not available", null)));
    }
}
