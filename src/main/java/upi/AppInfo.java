/*
 * A mutable holder for one installed app, filled through setters, together with a table of known
 * UPI packages. Identity rests on the package name alone, so sets and maps of AppInfo keep one
 * entry per package, whatever its name or version.
 */
package upi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** An installed UPI app. Two AppInfo are equal when they name the same package. */
public class AppInfo {

    /** Known UPI apps: app name to package name. */
    public static final Map<String, String> UPI_PACKAGES = new LinkedHashMap<>();

    static {
        UPI_PACKAGES.put("Google Pay", "com.google.android.apps.nbu.paisa.user");
        UPI_PACKAGES.put("PhonePe", "com.phonepe.app");
        UPI_PACKAGES.put("Paytm", "net.one97.paytm");
        UPI_PACKAGES.put("BHIM", "in.org.npci.upiapp");
        UPI_PACKAGES.put("Amazon Pay", "in.amazon.mShop.android.shopping");
        UPI_PACKAGES.put("CRED", "com.dreamplug.androidapp");
    }

    private String packageName;
    private String appName;
    private String versionName;
    /**
     * Boxed, so it stays null when unset.
     */
    private Long versionCode;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public boolean equals(Object other) {
        // Only packageName counts. Two entries for one package with different versions are equal,
        // and so are two entries whose packages are both null.
        return other instanceof AppInfo && Objects.equals(packageName, ((AppInfo) other).packageName);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only packageName, so a HashSet keeps one entry per package.
        return Objects.hashCode(packageName);
    }
}
