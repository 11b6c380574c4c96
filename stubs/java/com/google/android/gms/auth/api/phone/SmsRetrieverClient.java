// Stand-in for the Google Play services SMS retriever API: starting succeeds; no SMS ever arrives.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        // Already complete, unlike the real asynchronous task.
        return Tasks.forResult(null);
    }
}
