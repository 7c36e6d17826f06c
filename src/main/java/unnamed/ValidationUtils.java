/*
 * Singleton of input checks for text fields.
 */
package unnamed;

public class ValidationUtils {
    private static final ValidationUtils instance = new ValidationUtils();

    public static ValidationUtils getInstance() {
        return instance;
    }

    public boolean isNotEmpty(String text) {
        // A string of only whitespace counts as empty.
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Ten digits, optionally after +91 or 0.
     */
    public boolean isValidPhoneNumber(String number) {
        // matches() must cover the whole string: "+91" or "0" followed by ten digits passes, and
        // so do ten bare digits, but spaces or dashes fail.
        return number != null && number.matches("(\\+91|0)?\\d{10}");
    }
}
