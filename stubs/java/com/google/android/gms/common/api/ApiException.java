// Stand-in for the Google Play services API: a failure of a Play services call, carrying its Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.statusMessage);
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
