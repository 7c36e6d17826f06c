/*
 * Tests the emergency-contact dialog that the call menu item opens. Saving two numbers stores them
 * as JSON under the shareContacts preference. A duplicate number, or the user's own number, is
 * refused, the police button places a call, and a contact picked from the phone book fills number
 * two. openCallDialog keeps the newest dialog in callDialog, so dialogText only works after the
 * dialog has been opened. save reopens the dialog on every call and reports the result through the
 * newest toast.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends ShuttleRun {

    /** The phone book with one contact, Priya, whose number is stored with a space in it. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MatrixCursor.addRow needs exactly one value per column, so these one-value rows fit
            // only a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            if (!lookup) {
                cursor.addRow(new Object[]{"91234 00003"});
            } else if (uri.getLastPathSegment().equals("9123400003")) {
                cursor.addRow(new Object[]{"Priya"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Set only by openCallDialog. dialogText and save read whatever dialog the call menu item
     * showed last.
     */
    private Dialog callDialog;

    private void openCallDialog() {
        shadowOf(activity).clickMenuItem(R.id.call);
        callDialog = ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) callDialog.findViewById(id)).getText().toString();
    }

    /**
     * Opens a fresh call dialog, types into the second and third number fields and presses the
     * change button. It returns the newest toast text, which is how the app reports acceptance or
     * refusal.
     */
    private String save(String number2, String number3) {
        openCallDialog();
        ((EditText) callDialog.findViewById(R.id.etAlertNo2)).setText(number2);
        ((EditText) callDialog.findViewById(R.id.etAlertNo3)).setText(number3);
        clickInLatestDialog(R.id.btnChangeAlerNos);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void twoContactsAreSavedAndShownAgain() throws Exception {
        launch();
        // Each number is stored exactly as typed, with or without the country prefix, in the order
        // of the two fields.
        assertEquals("Emergency Contact Details Updated", save("9123400001", "+919123400002"));
        JSONArray saved = new JSONObject(app.getValue("shareContacts")).getJSONArray("contacts");
        assertEquals("9123400001", saved.getJSONObject(0).getString("number"));
        assertEquals("+919123400002", saved.getJSONObject(1).getString("number"));

        openCallDialog();
        assertEquals("9123400001", dialogText(R.id.etAlertNo2));
        assertEquals("+919123400002", dialogText(R.id.etAlertNo3));
        // No phone-book provider is registered in this test, so the name label is expected to read
        // Unknown.
        assertEquals("Unknown", dialogText(R.id.textView3));
        assertEquals("9123456780", dialogText(R.id.etAlertNo1));
    }

    @Test
    public void theSameNumberTwiceOrTheUsersOwnIsRefused() {
        launch();
        // A leading 0 and a +91 prefix on the same digits count as one number, so the pair is
        // refused. A number matching the user's own is refused too. Since neither attempt is
        // saved, shareContacts stays empty.
        assertEquals("Both the emergency contacts should be different.", save("09123400001", "+919123400001"));
        assertEquals(activity.getString(R.string.cannotadd_selfno_inemergency_cntcts), save("9123400001", "+919876543210"));
        assertEquals("", app.getValue("shareContacts"));
    }

    @Test
    public void policeIsCalled() {
        launch();
        openCallDialog();
        clickInLatestDialog(R.id.policeCallButton);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL with tel:100 means the app dials directly instead of only opening the
        // dialer.
        assertEquals("tel:100", call.getDataString());
    }

    @Test
    public void aContactPickedFromThePhoneBookFillsNumberTwo() {
        // Registering before launch lets the activity's content resolver reach PhoneBook under the
        // contacts authority.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        launch();
        openCallDialog();
        clickInLatestDialog(R.id.btnAlert2AddContact);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a picker result as if a contact data row had been chosen. PhoneBook ignores the
        // row id and answers any non-lookup query with its single number.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        // The field shows the number without its space, and the name comes from the follow-up
        // lookup on that stripped number.
        assertEquals("9123400003", dialogText(R.id.etAlertNo2));
        assertEquals("Priya", dialogText(R.id.textView3));
    }
}
