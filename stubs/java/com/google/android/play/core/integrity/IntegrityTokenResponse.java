// Stand-in for the Play Integrity API: the type of a token answer (never made here).
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}
