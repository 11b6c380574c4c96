// Stand-in for the Google Play services API: a result carrying a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
