/*
 * Robolectric tests that drive the settings service, the knock area service and the pro check
 * through the app's real entry points. start() launches StartActivity and creates the service it
 * recorded. Windows are then read back from the shadow window manager, and saved values from a
 * UserPreferences_ over the same application. Helpers fake drags as down, move and up, turn the
 * device by changing qualifiers and sending the configuration broadcast, and hand package changes
 * to the manifest receiver. Most helpers end with idle() so posted work has run before assertions,
 * and setUp clears static state that would otherwise carry between tests.
 */
package pl.lordetix.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatheadSettingsTest {
    static final String PRO = "pl.lordetix.knocklock.pro";

    Application app;
    /**
     * Holds every view added through the window manager, in the order added.
     */
    ShadowWindowManagerImpl windows;
    /**
     * A second accessor over the same preferences file, used to check what the settings saved.
     */
    UserPreferences_ saved;
    /**
     * Kept so a test can destroy the settings and start them again.
     */
    ServiceController<ChatheadSettings_> controller;
    ChatheadSettings_ settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        saved = new UserPreferences_(app);
        // A true flag left by an earlier test would make StartActivity skip starting the settings.
        ChatheadSettings.isRunning = false;
        Chathead.isRunning = false;
        // The support library's LocalBroadcastManager is a static singleton that Robolectric does not reset.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the private field makes the next getInstance build a manager on this test's
        // application; the reflection depends on that field name.
        instance.set(null, null);
        // Gives the app one signature; installPro with the same string makes Utils.isPro true, and
        // with another string makes it false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
    }

    /** The app's start: the launcher activity starts the settings, which Robolectric then runs. */
    void start() {
        // StartActivity's startService call is only recorded by Robolectric, not run.
        Robolectric.buildActivity(StartActivity.class).create();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ChatheadSettings_.class.getName(), intent.getComponent().getClassName());
        // create runs onCreate only; no start command is delivered.
        controller = Robolectric.buildService(ChatheadSettings_.class, intent).create();
        settings = controller.get();
        idle();
    }

    void installPro(String signature) {
        PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        pro.signatures = new Signature[] {new Signature(signature)};
        // Installing again under the same package name replaces the signatures.
        shadowOf(app.getPackageManager()).installPackage(pro);
    }

    void idle() {
        // Runs the tasks posted to the main looper within three seconds of its clock, delayed ones
        // included, before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The settings' head: the last image window (the knock area service's comes first). */
    View head() {
        View head = null;
        for (View view : windows.getViews()) {
            // Later matches overwrite earlier ones, so the last image window added is returned.
            if (view instanceof ImageView) head = view;
        }
        return head;
    }

    View panel() {
        for (View view : windows.getViews()) {
            // Null when no window has this id; find() depends on the panel being shown.
            if (view.getId() == R.id.lolwut) return view;
        }
        return null;
    }

    WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    <T extends View> T find(int id) {
        return panel().findViewById(id);
    }

    void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, and the coordinates are passed unchanged.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void drag(View view, float toX, float toY) {
        // Starting at 0,0 makes the move's coordinates equal the drag distance, so drag(head(),
        // 50, 80) moves the head by 50,80.
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    void rotate(String qualifiers) {
        // Changing the qualifiers alters the orientation the resources report; the broadcast is
        // what Chathead's receiver listens for.
        RuntimeEnvironment.setQualifiers(qualifiers);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
    }

    int dimen(int id) {
        return app.getResources().getDimensionPixelSize(id);
    }

    DisplayMetrics display() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    void save() {
        find(R.id.buttonSave).performClick();
        idle();
    }

    @Test
    public void startShowsPanelAndHeadOnceAndToast() {
        start();
        assertTrue(ChatheadSettings.isRunning);
        // One window for the settings panel and one for the head being placed.
        assertEquals(2, windows.getViews().size());
        assertNotNull(panel().findViewById(R.id.buttonSave));
        assertEquals(android.view.Gravity.CENTER, params(panel()).gravity);
        // The panel opens centred, offset 200 pixels down.
        assertEquals(200, params(panel()).y);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params(head()).type);
        assertEquals(app.getString(R.string.knock_click_to_select_location), ShadowToast.getTextOfLatestToast());

        // A second start while the settings run starts no other.
        Robolectric.buildActivity(StartActivity.class).create();
        // Nothing is recorded because ChatheadSettings.isRunning is now true.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dragPlacesFixedHeadAndRotationKeepsEachOrientationsPosition() {
        start();
        drag(head(), 50, 80);
        // The head starts unplaced at 0,0, so the drag distance becomes its position.
        assertEquals(50, params(head()).x);
        assertEquals(80, params(head()).y);

        rotate("+land");
        drag(head(), 30, 20);
        // Landscape keeps its own position; a 30,20 drag is asserted to land at 29,19.
        assertEquals(29, params(head()).x);
        assertEquals(19, params(head()).y);

        rotate("+port");
        // Turning back restores the portrait position instead of carrying the landscape one over.
        assertEquals(50, params(head()).x);
        assertEquals(80, params(head()).y);

        // Saving writes both pairs, each kept from its own orientation.
        save();
        assertEquals(50, (int) saved.knockPositionX().get());
        assertEquals(80, (int) saved.knockPositionY().get());
        assertEquals(29, (int) saved.knockPositionLandscapeX().get());
        assertEquals(19, (int) saved.knockPositionLandscapeY().get());
    }

    @Test
    public void widthAndHeightBarsSizeFixedHead() {
        start();
        SeekBar width = find(R.id.seekBarWidth);
        // A full width bar gives knock_max_width; height is knock_min_height plus progress, so
        // progress 10 gives the minimum plus 10 pixels.
        width.setProgress(width.getMax());
        SeekBar height = find(R.id.seekBarHeight);
        height.setProgress(10);
        assertEquals(dimen(R.dimen.knock_max_width), params(head()).width);
        assertEquals(dimen(R.dimen.knock_min_height) + 10, params(head()).height);
    }

    @Test
    public void floatingIsGreyedForFreeUser() {
        start();
        CheckBox floating = find(R.id.checkboxFloating);
        // No pro package is installed, so floating is disabled and greyed.
        assertFalse(floating.isEnabled());
        assertEquals(app.getResources().getColor(R.color.knock_button_click), floating.getCurrentTextColor());
    }

    @Test
    public void floatingTurnsHeadRoundForProUserWithSizeAndTransparencyBars() {
        installPro("0a0b");
        start();
        drag(head(), 50, 80);
        CheckBox floating = find(R.id.checkboxFloating);
        floating.performClick();
        idle();

        // Switching to floating rebuilds the head as a system alert with the round gradient
        // background.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params(head()).type);
        assertTrue(head().getBackground() instanceof GradientDrawable);
        // The fixed position from the earlier drag is not carried over: the floating head sits at
        // 0,0.
        assertEquals(0, params(head()).x);
        assertEquals(0, params(head()).y);
        // The two option boxes swap, and the choice is saved at once, before any save click.
        assertEquals(View.GONE, find(R.id.part1box1).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.part1box2).getVisibility());
        assertTrue(saved.isFloating().get());
        assertEquals(dimen(R.dimen.knock_size_def), params(head()).width);

        SeekBar size = find(R.id.seekBarSize);
        size.setProgress(size.getMax());
        assertEquals(dimen(R.dimen.knock_size_max), params(head()).width);
        assertEquals(dimen(R.dimen.knock_size_max), params(head()).height);
        SeekBar alpha = find(R.id.seekBarAlpha);
        alpha.setProgress(0);
        // Progress maps onto background alpha 100 at zero, up to 255 at the maximum.
        assertEquals(100, head().getBackground().getAlpha());
        alpha.setProgress(alpha.getMax());
        assertEquals(255, head().getBackground().getAlpha());
    }

    @Test
    public void colorPickerShowsAndPaintsPreviewAndHead() {
        installPro("0a0b");
        start();
        ((CheckBox) find(R.id.checkboxFloating)).performClick();
        ColorPicker picker = find(R.id.picker);
        find(R.id.colorPick).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.svbar).getVisibility());

        // The picker's listener is called directly instead of touching the colour wheel.
        picker.getOnColorChangedListener().onColorChanged(0x803366CC);
        assertEquals(0x803366CC, ((GradientDrawable) find(R.id.colorForm).getBackground()).getColor().getDefaultColor());
        assertEquals(0x803366CC, ((GradientDrawable) head().getBackground()).getColor().getDefaultColor());

        find(R.id.colorPick).performClick();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.GONE, find(R.id.svbar).getVisibility());
        save();
        // Only the RGB part is saved, as six hex digits; the 0x80 alpha byte is dropped.
        assertEquals("#3366CC", saved.knockColor().get());
    }

    @Test
    public void snapSpringsFloatingHeadHalfOffTheNearerSide() {
        installPro("0a0b");
        start();
        ((CheckBox) find(R.id.checkboxFloating)).performClick();
        idle();
        // Half the head's width, rounded down.
        int half = head().getWidth() / 2;
        int width = display().widthPixels;

        // Checking the box snaps at once: the head is at 0,0, nearer the left.
        ((CheckBox) find(R.id.checkboxSnap)).performClick();
        idle();
        // The head keeps half its width, rounded down, on screen: for width 41, half is 20 and x
        // is -21.
        assertEquals(-(head().getWidth() - half), params(head()).x);

        drag(head(), width, 100);
        // Dropped past the middle, the head snaps to the right edge, with its left edge at display
        // width minus half.
        assertEquals(width - half, params(head()).x);
        assertEquals(100, params(head()).y);

        // From display width minus half, a drag of -width/2-10 ends left of the middle, so the
        // head snaps back to the left.
        drag(head(), -width / 2 - 10, 0);
        assertEquals(-(head().getWidth() - half), params(head()).x);
    }

    @Test
    public void clampsKeepFloatingHeadOnScreen() {
        installPro("0a0b");
        start();
        ((CheckBox) find(R.id.checkboxFloating)).performClick();
        idle();
        // Here half is the width halved and rounded up, the amount the left clamp allows off
        // screen.
        int half = head().getWidth() - head().getWidth() / 2;
        DisplayMetrics display = display();
        int navigationBar = dimen(app.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));

        drag(head(), display.widthPixels + 300, display.heightPixels + 300);
        // At most half the width, rounded down, may leave the right edge; the bottom clamp is
        // display height minus the navigation bar height.
        assertEquals(display.widthPixels - head().getWidth() / 2, params(head()).x);
        assertEquals(display.heightPixels - navigationBar, params(head()).y);

        drag(head(), -2 * display.widthPixels, -2 * display.heightPixels);
        // The left and top clamps let half the width and half the height, each rounded up, go off
        // screen.
        assertEquals(-half, params(head()).x);
        assertEquals(-(head().getHeight() - head().getHeight() / 2), params(head()).y);

        // Rotation snaps and clamps again.
        ((CheckBox) find(R.id.checkboxSnap)).setChecked(true);
        drag(head(), 2 * display.widthPixels, 0);
        // After the turn the head is snapped again, to the right edge of the landscape display.
        rotate("+land");
        assertEquals(display().widthPixels - head().getWidth() / 2, params(head()).x);

        // A landscape drag moves the floating head too.
        int y = params(head()).y;
        drag(head(), -display().widthPixels, 40);
        assertEquals(-half, params(head()).x);
        assertEquals(y + 40, params(head()).y);
    }

    @Test
    public void headerDragMovesPanelAndTapTogglesSettings() {
        start();
        View header = find(R.id.part2);
        touch(header, MotionEvent.ACTION_DOWN, 0, 0);
        touch(header, MotionEvent.ACTION_MOVE, 15, 25);
        // The panel moves by the touch delta from its starting offset of 0,200.
        assertEquals(15, params(panel()).x);
        assertEquals(225, params(panel()).y);

        touch(header, MotionEvent.ACTION_UP, 15, 25);
        // The up that ends this move also collapses the settings to the header and drops the panel
        // background.
        assertEquals(View.GONE, find(R.id.part1).getVisibility());
        assertEquals(View.GONE, find(R.id.textViewSettings).getVisibility());
        assertEquals(View.GONE, find(R.id.sp1).getVisibility());
        assertNull(find(R.id.lolwut).getBackground());

        touch(header, MotionEvent.ACTION_DOWN, 0, 0);
        touch(header, MotionEvent.ACTION_UP, 0, 0);
        // A tap without moving expands the settings again and restores the background.
        assertEquals(View.VISIBLE, find(R.id.part1).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.textViewSettings).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.sp1).getVisibility());
        assertNotNull(find(R.id.lolwut).getBackground());
    }

    @Test
    public void saveClosesSettingsWritesValuesAndStartsKnockArea() {
        start();
        ((SeekBar) find(R.id.seekBarWidth)).setProgress(7);
        ((CheckBox) find(R.id.checkboxSnap)).setChecked(true);
        save();

        // Both the panel window and the head window are removed.
        assertTrue(windows.getViews().isEmpty());
        assertFalse(ChatheadSettings.isRunning);
        assertTrue(shadowOf(settings).isStoppedBySelf());
        assertEquals(dimen(R.dimen.knock_min_width) + 7, (int) saved.knockWidth().get());
        assertEquals(dimen(R.dimen.knock_min_height), (int) saved.knockHeight().get());
        // The head was never dragged, so -1 is saved, which Chathead treats as unplaced.
        assertEquals(-1, (int) saved.knockPositionX().get());
        assertEquals(255, (int) saved.knockAlpha().get());
        assertEquals(dimen(R.dimen.knock_size_def), (int) saved.knockSize().get());
        assertTrue(saved.checkboxSnap().get());
        assertEquals("#33B5E5", saved.knockColor().get());
        // Saving starts the knock area service.
        assertEquals(Chathead_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenRestoresSavedValuesAndFloatingOnlyWhilePro() {
        installPro("0a0b");
        start();
        ((CheckBox) find(R.id.checkboxFloating)).performClick();
        ((SeekBar) find(R.id.seekBarSize)).setProgress(5);
        ((SeekBar) find(R.id.seekBarAlpha)).setProgress(6);
        ((SeekBar) find(R.id.seekBarHeight)).setProgress(8);
        ((CheckBox) find(R.id.checkboxSnap)).setChecked(true);
        save();
        controller.destroy();
        // Drops the recorded Chathead_ start so that the next start() reads the settings' own
        // start.
        shadowOf(app).clearStartedServices();

        start();
        assertTrue(((CheckBox) find(R.id.checkboxFloating)).isChecked());
        assertEquals(5, ((SeekBar) find(R.id.seekBarSize)).getProgress());
        assertEquals(6, ((SeekBar) find(R.id.seekBarAlpha)).getProgress());
        assertEquals(8, ((SeekBar) find(R.id.seekBarHeight)).getProgress());
        assertTrue(((CheckBox) find(R.id.checkboxSnap)).isChecked());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params(head()).type);
        save();
        controller.destroy();
        shadowOf(app).clearStartedServices();

        // Without pro, the saved floating choice is not applied: the box opens unchecked and the
        // head is fixed.
        shadowOf(app.getPackageManager()).removePackage(PRO);
        start();
        assertFalse(((CheckBox) find(R.id.checkboxFloating)).isChecked());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params(head()).type);
    }

    /**
     * As the system does: the receivers that the manifest declares for the intent (Robolectric's own
     * registration of manifest receivers drops their data scheme) are made and handed it.
     */
    void deliverPackageChange(String action) throws Exception {
        // The package: URI gives ProChangedReceiver the pro package name as its scheme-specific
        // part.
        Intent intent = new Intent(action, Uri.parse("package:" + PRO));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match this action and data.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        idle();
    }

    @Test
    public void proPackageChangeEnablesAndDisablesFloating() throws Exception {
        start();
        CheckBox floating = find(R.id.checkboxFloating);
        // Installed before the broadcast so that Utils.isPro is already true when the settings
        // react.
        installPro("0a0b");
        deliverPackageChange(Intent.ACTION_PACKAGE_ADDED);
        assertTrue(floating.isEnabled());
        floating.performClick();
        assertTrue(floating.isChecked());

        shadowOf(app.getPackageManager()).removePackage(PRO);
        // Losing pro unchecks the box and shows the first option box again.
        deliverPackageChange(Intent.ACTION_PACKAGE_REMOVED);
        assertFalse(floating.isEnabled());
        assertFalse(floating.isChecked());
        assertEquals(View.VISIBLE, find(R.id.part1box1).getVisibility());
    }

    @Test
    public void proNeedsThePackageSignedLikeTheApp() {
        // No pro package is installed yet.
        assertFalse(Utils.isPro(app));
        installPro("0c0d");
        assertFalse(Utils.isPro(app));
        installPro("0a0b");
        assertTrue(Utils.isPro(app));
    }

    @Test
    public void knockAreaShowsSavedValuesFollowsUpdatesAndRotation() {
        start();
        drag(head(), 50, 80);
        save();
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the started Chathead_; the settings closed on save, so its window is the only
        // one.
        Robolectric.buildService(Chathead_.class, intent).create();
        idle();
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View knock = views.get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params(knock).type);
        assertEquals(dimen(R.dimen.knock_min_width), params(knock).width);
        assertEquals(dimen(R.dimen.knock_min_height), params(knock).height);
        assertEquals(50, params(knock).x);
        assertEquals(80, params(knock).y);

        // A second save while it runs moves and resizes the same window.
        controller.destroy();
        start();
        ((SeekBar) find(R.id.seekBarWidth)).setProgress(20);
        drag(head(), 10, 15);
        save();
        // With the knock area running, the second save starts no new service; the same window is
        // moved and resized instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, windows.getViews().size());
        assertSame(knock, windows.getViews().get(0));
        assertEquals(dimen(R.dimen.knock_min_width) + 20, params(knock).width);
        // The head opened at the saved 50,80, so a 10,15 drag gives 60,95.
        assertEquals(60, params(knock).x);
        assertEquals(95, params(knock).y);

        rotate("+land");
        // No landscape position was ever saved, so Chathead falls back to 0,0.
        assertEquals(0, params(knock).x);
        assertEquals(0, params(knock).y);
    }
}
