package unnamed;

import java.util.ArrayList;

/**
 * The emergency contacts, stored as JSON.
 */
public class EmergencyContactList {
    public ArrayList<EmergencyContact> contacts;

    public EmergencyContactList(ArrayList<EmergencyContact> contacts) {
        this.contacts = contacts;
    }
}
