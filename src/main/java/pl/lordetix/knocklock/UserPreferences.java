/*
 * Settings keys stored in one shared preferences file that the settings service writes and
 * Chathead reads.
 */
package pl.lordetix.knocklock;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Values saved by ChatheadSettings and read by Chathead; both services share one file.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface UserPreferences {
    int knockWidth();

    int knockHeight();

    /**
     * Positions have no default; Chathead reads them with getOr(-1), so an unsaved key means an
     * unplaced head.
     */
    int knockPositionX();

    int knockPositionY();

    int knockPositionLandscapeX();

    int knockPositionLandscapeY();

    int knockSize();

    int knockAlpha();

    // Read back with Color.parseColor.
    @DefaultString("#33B5E5")
    String knockColor();

    boolean isFloating();

    boolean checkboxSnap();
}
