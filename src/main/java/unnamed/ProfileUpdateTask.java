/*
 * Background profile upload that reuses HeaderRequestTask.post and deliver, so its timeouts, 2xx
 * check and listener contract are the same. The six profile fields become request headers at
 * construction, in a fixed order. The picture file is read only in doInBackground, off the main
 * thread.
 */
package unnamed;

import android.os.AsyncTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * POSTs the profile's fields as request headers, and the picture file's bytes as the body when
 * the picture path names a file.
 */
public class ProfileUpdateTask extends AsyncTask<String, Void, String> {
    private final Header[] fields;
    private final String picturePath;
    private ResponseListener responseListener;
    private String error;

    public ProfileUpdateTask(String msisdn, String displayName, String emailId, String companyName,
                             String employeeId, String picturePath, String dob) {
        this.fields = new Header[]{new BasicHeader("MSISDN", msisdn), new BasicHeader("DISPLAYNAME", displayName),
                new BasicHeader("EMAILID", emailId), new BasicHeader("COMPANYNAME", companyName),
                new BasicHeader("EMPLOYEEID", employeeId), new BasicHeader("DOB", dob)};
        this.picturePath = picturePath;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // A null or empty path means no picture.
            File picture = picturePath == null || picturePath.isEmpty() ? null : new File(picturePath);
            // A path that names a directory or a missing file also gives no body, and the request
            // is still sent. The whole file is loaded into memory, and a read error goes to
            // onFailure.
            byte[] body = picture != null && picture.isFile() ? Files.readAllBytes(picture.toPath()) : null;
            // The URL is the first argument given to execute.
            return HeaderRequestTask.post(urls[0], fields, body);
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        HeaderRequestTask.deliver(responseListener, body, error);
    }
}
