/*
 * Drives the feedback and profile dialogs from the options menu and checks what the control desk
 * records. open launches a fresh activity each time and returns the dialog that the menu item
 * showed. Feedback is checked for its category, its text with the newline flattened, and the
 * presence of a client time. The profile update is checked for the trimmed name, the employee id,
 * the picture's byte count and the locally saved name. Blank input in either dialog gets a refusal
 * toast, and nothing reaches the desk.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class FeedbackProfileTest extends ShuttleRun {

    private Dialog open(int menuItem) {
        launch();
        shadowOf(activity).clickMenuItem(menuItem);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void feedbackReachesTheControlDesk() {
        Dialog dialog = open(R.id.feedback);
        ((Spinner) dialog.findViewById(R.id.feeb_back_selector)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.pt_text_input)).setText("Bus was late\nby ten minutes");
        clickInLatestDialog(R.id.pt_input_ok);

        // Spinner position 1 is expected to arrive as the Driver/Attendant category, and the
        // sender is the registered user's number.
        Map<String, String> sent = desk.feedback.get(0);
        assertEquals("9876543210", sent.get("MSISDN"));
        assertEquals("Driver/Attendant", sent.get("CATEGORY"));
        // The newline typed into the text arrives as a single space.
        assertEquals("Bus was late by ten minutes", sent.get("FEEDBACK"));
        assertTrue(sent.containsKey("CLIENTTIME"));
        assertEquals("Thank you for Your Feedback.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        Dialog dialog = open(R.id.feedback);
        ((EditText) dialog.findViewById(R.id.pt_text_input)).setText("   ");
        clickInLatestDialog(R.id.pt_input_ok);
        assertTrue(desk.feedback.isEmpty());
        assertEquals("Cannot send empty feedback.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileUpdateSendsTheNameAndPicture() throws Exception {
        // The picture is a real five-byte file, so the desk can report PICTUREBYTES as 5. Its path
        // goes into preferences before open launches the activity.
        File picture = File.createTempFile("profile", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4, 5});
        app.putValue("picturePath", picture.getPath());
        Dialog dialog = open(R.id.profile);
        ((EditText) dialog.findViewById(R.id.edit_profile_personalize_act_user_name)).setText(" Asha R ");
        clickInLatestDialog(R.id.edit_profile_validatea_and_register);

        // The desk keys received profiles by the user's number.
        Map<String, String> sent = desk.profiles.get("9876543210");
        // Surrounding spaces are trimmed both in what is sent and in the employee_name preference.
        // The employee id comes from the registered user's data, not from the dialog.
        assertEquals("Asha R", sent.get("DISPLAYNAME"));
        assertEquals("E1024", sent.get("EMPLOYEEID"));
        assertEquals("5", sent.get("PICTUREBYTES"));
        assertEquals("Asha R", app.getValue("employee_name"));
        assertEquals("Profile Updated successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyDisplayNameIsRefused() {
        Dialog dialog = open(R.id.profile);
        ((EditText) dialog.findViewById(R.id.edit_profile_personalize_act_user_name)).setText(" ");
        clickInLatestDialog(R.id.edit_profile_validatea_and_register);
        // A name of only spaces counts as empty, so the desk holds no profile for the user.
        assertNull(desk.profiles.get("9876543210"));
        assertEquals("Display name cannot be empty", ShadowToast.getTextOfLatestToast());
    }
}
