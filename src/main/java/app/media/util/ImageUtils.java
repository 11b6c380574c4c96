/*
 * Prepares profile images for upload and display. A picked Uri is turned into a readable path, the
 * file is decoded with subsampling, the centre square is cut and scaled to 640 x 640, and the
 * result is sent as Base64 JPEG. Message images are built from the server-supplied usersUrl
 * format, which is a static field shared by all callers.
 */
package app.media.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers: the users' image URL, avatar loading and scaling, and Base64 upload form.
 */
public class ImageUtils {
    /**
     * Format whose %s is replaced by an image name; null until the server has sent it.
     */
    public static String usersUrl;

    private static final int AVATAR_SIZE = 640;

    /**
     * Decodes the file at path, subsampled so that its shorter side stays at least 640 px.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap loadScaledBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 3000 x 4000 file gives a sample of 4, because 3000/2 and 3000/4 stay at least
        // 640 but 3000/8 is 375. The decode is then 750 x 1000. An undecodable file reports -1 and
        // keeps a sample of 1.
        int side = Math.min(options.outWidth, options.outHeight);
        while (side / (sample * 2) >= AVATAR_SIZE) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is false again and real pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Crops the centred square and scales it to 640 x 640.
     */
    public static Bitmap scaleAndCrop(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Example: 800 x 600 gives a side of 600, x = 100 and y = 0, which keeps the middle of the
        // wider axis.
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, side, side);
        // Smaller images are scaled up to 640 as well; filtering is on for smoother results.
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    /**
     * A file Uri gives its path, a content Uri the path the media store holds for it. Without one,
     * or when copy is true, the content is copied into the cache directory and that file's path is
     * returned. Null when nothing can be read.
     */
    public static String getFilePath(Context context, Uri uri, boolean copy) {
        if (uri == null) {
            return null;
        }
        // A file Uri is returned as its path even when copy is true.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        if (!copy) {
            // Only the DATA column is asked for; a failed query or unreadable path leads to the
            // copy below.
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            } catch (Exception e) {
                // falls back to a copy
            }
        }
        // A fixed name, so each copy overwrites the previous one and an earlier returned path then
        // holds the newest picture.
        File file = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; both streams are
            // closed by the try.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * JPEG, without line breaks.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The image of a server message comes from the users' image URL; null while that is unknown.
     */
    public static String buildMessageImageUrl(String iconId) {
        if (usersUrl == null) {
            return null;
        }
        // The default locale is used for formatting; a null iconId is inserted as the text "null".
        return String.format(usersUrl, iconId);
    }
}
