// Stand-in for the Google Play services API: the connection result code the app compares against.
package com.google.android.gms.common;

/**
 * Only SUCCESS exists here; the real class has further codes.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
