/*
 * Reads the app's external files, internal files and cache directories once, at construction, and
 * keeps them as absolute path strings for registration. The getters only return these stored
 * values.
 */
package app.media.util;

import android.content.Context;

import java.io.File;

/**
 * The app's folders as the engine is told about them at registration: public (external files),
 * private (internal files) and temporary (cache).
 */
public class RegistrationData {
    private final String publicPath;
    private final String privatePath;
    private final String temporaryPath;

    public RegistrationData(Context context) {
        // getExternalFilesDir(null) returns null when shared storage is not available.
        File external = context.getExternalFilesDir(null);
        privatePath = context.getFilesDir().getAbsolutePath();
        // Without external storage the public folder is the private one.
        publicPath = external != null ? external.getAbsolutePath() : privatePath;
        temporaryPath = context.getCacheDir().getAbsolutePath();
    }

    public String getPublic() {
        return publicPath;
    }

    public String getPrivate() {
        return privatePath;
    }

    public String getTemporary() {
        return temporaryPath;
    }
}
