/*
 * Holds two broadcast action names and a check that returns true only when both named packages are
 * installed and their first signatures match.
 */
package pl.lordetix.knocklock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Utils
{
    public static String BROADCAST_KNOCK_UPDATED = "BROADCAST_KNOCK_UPDATED";
    public static String BROADCAST_KNOCK_UPGRADED = "BROADCAST_KNOCK_UPGRADED";

    public static boolean isPro(Context context)
    {
        boolean res = false;
        try
        {
            PackageManager man = context.getPackageManager();
            // If either package is absent, NameNotFoundException skips the comparison and res
            // stays false.
            PackageInfo pro = man.getPackageInfo("pl.lordetix.knocklock.pro", PackageManager.GET_SIGNATURES);
            PackageInfo free = man.getPackageInfo("pl.lordetix.knocklock", PackageManager.GET_SIGNATURES);
            String str1 = pro.signatures[0].toCharsString();
            String str2 = free.signatures[0].toCharsString();
            // Only index zero of each signature array is compared, as character strings.
            res = str1.equals(str2);
        }
        catch(PackageManager.NameNotFoundException e)
        { }
        return res;
    }
}
