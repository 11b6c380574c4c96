/*
 * Turns server error codes into localized texts taken from MainApp's resources. Server payloads
 * are read for their numeric ids by extracting every integer in order, whatever the JSON or list
 * syntax around them. parseLongArray builds on parseLongList and pads the result to a fixed
 * minimum length.
 */
package app.util;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text for a 700 error code, and the ids read out of a server payload.
 */
public class ErrorMessages {
	/**
	 * An optional minus followed by digits, so "x-1y" gives -1 and "1.5" gives 1 and 5.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+");

	/**
	 * Codes without a text of their own read "Error <code>".
	 */
	public static String getMessage(int code) {
		// Texts follow the app's current resource configuration.
		MainApp app = MainApp.getInstance();
		switch (code) {
			case 8000:
				return app.getString(R.string.error_group_name_exists);
			case 8002:
				return app.getString(R.string.group_not_available);
			case 8005:
				return app.getString(R.string.error_min_app_version);
			case 8006:
				return app.getString(R.string.error_no_connection);
			case 8007:
				return app.getString(R.string.error_banned);
			case 8008:
				return app.getString(R.string.error_registration_limit);
		}
		// Example: 9000 has no case, so it reads as the generic error text followed by " 9000".
		return app.getString(R.string.error) + " " + code;
	}

	/**
	 * The numbers in text order, so "5,7", "[5,7]" and {"groupid":5,"userid":7} all give [5, 7].
	 * Null gives an empty list.
	 */
	public static List<Long> parseLongList(String data) {
		List<Long> list = new ArrayList<Long>();
		if (data == null)
			return list;
		Matcher m = NUMBER.matcher(data);
		while (m.find()) {
			// A digit run that is too long for a long throws NumberFormatException.
			list.add(Long.parseLong(m.group()));
		}
		return list;
	}

	/**
	 * As parseLongList, padded with -1 to at least two values (group, user), since callers read
	 * [1] without checking.
	 */
	public static long[] parseLongArray(String data) {
		List<Long> list = parseLongList(data);
		// Example: "5" gives [5, -1], null gives [-1, -1], and "1,2,3" keeps all three values.
		long[] result = new long[Math.max(2, list.size())];
		for (int i = 0; i < result.length; i++) {
			result[i] = (i < list.size()) ? list.get(i) : -1;
		}
		return result;
	}
}
