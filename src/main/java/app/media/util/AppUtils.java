/*
 * Stateless static helpers used across screens. They cover density-based pixel sizes, the role
 * label, URL encoding and decoding with length limits, e-mail and name checks, and the network
 * type. Positions, Long list and array conversion, receiver registration by API level and hex
 * conversion are also here. Most helpers pass null through or turn it into an empty value instead
 * of throwing.
 */
package app.media.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Patterns;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.raltevex.cbip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the screens: sizes, text and URL encoding, ids and positions.
 */
public final class AppUtils {
    public static final int NONE = 0;

    private AppUtils() {
    }

    /**
     * Uses the system display metrics, so it also works in static initialisers.
     */
    public static int dpToPx(float dp) {
        // Example: 16 dp at density 2.625 gives 42 px, rounded to the nearest pixel.
        return Math.round(dp * getDensity());
    }

    public static float getDensity() {
        // Resources.getSystem() ignores any per-context configuration, so this is the whole
        // device's density.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Shows "User ID: id"; a system administrator (level 2) also gets the admin mark.
     */
    public static void bindRoleLabel(Context context, TextView view, int level, long userId) {
        // Locale.US keeps the id in ASCII digits whatever the default locale is.
        String text = String.format(Locale.US, "%s: %d", context.getString(R.string.user_id), userId);
        if (level == 2) {
            text = text + " - " + context.getString(R.string.admin);
        }
        view.setText(text);
    }

    public static boolean hasFlag(int value, int flag) {
        // True when any bit of flag is set in value; a flag of 0 always gives false.
        return (value & flag) != 0;
    }

    /**
     * A null or malformed text comes back unchanged.
     */
    public static String decodeUrl(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A '+' becomes a space and each %XX becomes a byte read as UTF-8. A broken escape
            // such as "%G1" throws IllegalArgumentException, which is caught below.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static String decodeUrlTrimmed(String text, int max) {
        // The text is decoded before it is cut, so max counts decoded characters: "a%20b" with max
        // 2 gives "a ".
        return truncate(decodeUrl(text), max);
    }

    public static String urlEncode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Spaces become '+' and non-ASCII characters become UTF-8 %XX escapes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The raw text is cut to max characters before it is encoded.
     */
    public static String urlEncodeLimited(String text, int max) {
        // Example: "a b" with max 2 is cut to "a " and then encoded to "a+", so the result can be
        // longer than max.
        return urlEncode(truncate(text, max));
    }

    public static String truncate(String text, int max) {
        // Null and texts of at most max characters come back as they are; a negative max throws
        // from substring.
        if (text == null || text.length() <= max) {
            return text;
        }
        // Counts UTF-16 units, so a cut can fall between the two halves of a surrogate pair.
        return text.substring(0, max);
    }

    public static boolean isValidEmail(String mail) {
        // The whole string must match the platform's e-mail pattern, not just a part of it.
        return mail != null && mail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    /**
     * Any name that is not blank; used for user and group names.
     */
    public static boolean isValidUsername(String name) {
        // trim drops every character up to the space character, so a text made only of tabs or
        // newlines also fails.
        return name != null && name.trim().length() > 0;
    }

    public static String getLanguageCode() {
        // Only the language part of the default locale, for example "en", without the country.
        return Locale.getDefault().getLanguage();
    }

    /**
     * "WIFI", "MOBILE" and so on from the active network, or "NONE" without one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null with no default network, and a missing manager is
        // treated the same way.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // The name comes from the platform, so other types such as "ETHERNET" can appear.
        return info.getTypeName();
    }

    /**
     * (0, 0) stands for "no position".
     */
    public static boolean isValidLatLng(LatLng latLng) {
        // Example: (0, 0) gives false, while (0, 13.4) gives true because only both zero means no
        // position.
        return latLng != null && !(latLng.latitude == 0 && latLng.longitude == 0);
    }

    public static LatLng toLatLng(Location location) {
        if (location == null) {
            return null;
        }
        // Altitude, accuracy and time are dropped.
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static long[] toLongArray(List<Long> list) {
        if (list == null) {
            // Null gives an empty array, never null.
            return new long[0];
        }
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed, so a null element throws NullPointerException.
            array[i] = list.get(i);
        }
        return array;
    }

    public static List<Long> toLongList(long[] array) {
        // Always a new mutable list; a null array gives an empty list.
        List<Long> list = new ArrayList<>();
        if (array != null) {
            for (long value : array) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Registers a receiver for one of the app's own actions. The flagged overload exists only from
     * API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Two upper-case hex digits per byte.
     */
    public static String bytesToHex(byte[] data) {
        // A null array throws NullPointerException.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask undoes sign extension: 0xAF is -81 as a byte, -81 >> 4 is -6, and -6 & 0xF
            // is 10, which gives 'A'.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits, of either case, per byte.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd trailing digit is ignored, so "ABC" gives the single byte 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Anything that is not hex throws NumberFormatException; "FF" parses to 255 and the
            // cast stores it as -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
