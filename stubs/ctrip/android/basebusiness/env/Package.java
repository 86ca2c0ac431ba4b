// Stand-in for the platform's package flags: this is not an automated-test package.
package ctrip.android.basebusiness.env;

public class Package {
    public static boolean isAutomationPackage() {
        return false;
    }
}
