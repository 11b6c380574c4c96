/*
 * Joins a query string onto a URL, using "&" when the URL already has a query.
 */
package app.util;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Appends a query given as "?a=b" to url; when url already has a query the parameters are
     * joined with "&" instead.
     */
    public static String appendQuery(String url, String query) {
        // Example: "a?x=1" and "?y=2" give "a?x=1&y=2", while "a" and "?y=2" give "a?y=2". A query
        // without a leading '?' is appended as it is.
        if (url.indexOf('?') >= 0 && query.startsWith("?")) {
            return url + "&" + query.substring(1);
        }
        return url + query;
    }
}
