/*
 * Singleton that looks up a phone number's display name through the contacts provider's
 * PhoneLookup filter.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtils {
    private static final ContactUtils instance = new ContactUtils();

    public static ContactUtils getInstance() {
        return instance;
    }

    /**
     * The phone book's name for the number, the number itself when it has none.
     */
    public String getContactName(String number, Context context) {
        // Uri.encode escapes characters such as "+" so that the number forms a single path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // The query may return null, for example when the provider is unavailable, and the number
        // is then returned unchanged.
        if (cursor == null) {
            return number;
        }
        try {
            // When several contacts share the number, the first row wins. The finally block closes
            // the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : number;
        } finally {
            cursor.close();
        }
    }
}
