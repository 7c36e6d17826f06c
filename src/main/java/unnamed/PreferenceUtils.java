/*
 * Singleton reader of private SharedPreferences strings. VTShuttleApplication.getValue reads
 * through it, while putValue writes the same file directly.
 */
package unnamed;

import android.content.Context;

public class PreferenceUtils {
    private static final PreferenceUtils instance = new PreferenceUtils();

    public static PreferenceUtils getInstance() {
        return instance;
    }

    /**
     * The preference file's value for the key, "" when unset.
     */
    public String getString(Context context, String preferencesName, String key) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString(key, "");
    }
}
