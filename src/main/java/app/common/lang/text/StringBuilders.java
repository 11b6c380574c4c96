/*
 * Concatenates strings through one StringBuilder; with no parts, nothing is appended.
 */
package app.common.lang.text;

/**
 * String building helpers.
 */
public class StringBuilders {

    /**
     * Joins the parts in order; a null part is written as "null", as string concatenation does.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
