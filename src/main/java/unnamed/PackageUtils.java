/*
 * Singleton that checks whether a package is installed by asking the PackageManager for its info.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    private static final PackageUtils instance = new PackageUtils();

    public static PackageUtils getInstance() {
        return instance;
    }

    public boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
