package de.quaderex.cvf.logic;

/**
 * Helper methods of the validators.
 */
public class CVFValidationUtils {

    /**
     * @return true, if both texts are null or equal
     */
    public static boolean equals(String text, String compare) {
        return text == null ? compare == null : text.equals(compare);
    }

    /**
     * @return true, if the text is null or holds only whitespace
     */
    public static boolean isBlank(String text) {
        // As with trim, only characters up to U+0020 count as whitespace.
        return text == null || text.trim().length() == 0;
    }

    /**
     * @return true, if the length of the text lies between min and max (both included)
     */
    public static boolean hasBoundedLength(String text, int min, int max) {
        // Null counts as length 0, so with min 0 a missing text passes.
        int length = text == null ? 0 : text.length();
        return length >= min && length <= max;
    }
}
