// Stand-in for the Google Play services API: a token naming an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the real Api.
 */
public final class Api {
}
