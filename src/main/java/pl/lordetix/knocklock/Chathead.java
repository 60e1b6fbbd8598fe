/*
 * Draws the knock area as an overlay window from UserPreferences, and redraws it on a local
 * knock-updated broadcast or a system configuration change. onCreate fetches the window manager
 * and makes the one ImageView kept for the service's whole life. It shows that view, then
 * registers one receiver both locally and with the context; onDestroy removes the window and
 * undoes both registrations. showKnock picks a round floating head or a fixed rectangle and places
 * it at the position saved for that mode and orientation.
 */
package pl.lordetix.knocklock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Shows the knock area as ChatheadSettings saved it.
 */
@EService
public class Chathead extends Service {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static Boolean isRunning = false;

    /**
     * Injected by the generated Chathead_ subclass, which is the class actually started.
     */
    @Pref
    UserPreferences_ preferences;

    private WindowManager windowManager;
    /**
     * The same view is removed and re-added on every update, so the window always holds this one
     * instance.
     */
    private ImageView chatHead;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = true;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        chatHead = new ImageView(this);

        showKnock();

        LocalBroadcastManager.getInstance(this).registerReceiver(onKnockUpdated,
                new IntentFilter(Utils.BROADCAST_KNOCK_UPDATED));

        // Rotation arrives through this registration, so showKnock can switch to the other
        // orientation's saved position; each registration is undone separately in onDestroy.
        registerReceiver(onKnockUpdated, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * New values are saved, or the screen turned: the head is shown again from the saved values.
     */
    BroadcastReceiver onKnockUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showKnock();
        }
    };

    /**
     * The window is re-added because window type and flags differ between the two modes.
     */
    void showKnock() {
        // On the first call nothing is attached and removeView throws, which is ignored; later
        // calls detach the view so addView never gets one already in a window.
        try {windowManager.removeView(chatHead);} catch (Exception e) {}

        // A saved floating flag alone is not enough: without pro the fixed area is shown.
        boolean floating = preferences.isFloating().get() && Utils.isPro(this);
        int knockX;
        int knockY;
        WindowManager.LayoutParams params;

        if (floating) {
            // A square of knockSize; FLAG_LAYOUT_NO_LIMITS lets the head sit partly off the
            // screen.
            params = new WindowManager.LayoutParams(
                    preferences.knockSize().get(),
                    preferences.knockSize().get(),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            int padding = getResources().getDimensionPixelSize(R.dimen.knock_float_padding);
            chatHead.setPadding(padding, padding, padding, padding);
            chatHead.setBackgroundResource(R.drawable.circle);
            // The cast needs R.drawable.circle to inflate to a GradientDrawable, and parseColor
            // throws on a malformed saved colour string.
            GradientDrawable backgroundGradient = (GradientDrawable) chatHead.getBackground();
            backgroundGradient.setColor(Color.parseColor(preferences.knockColor().get()));
            backgroundGradient.setAlpha(preferences.knockAlpha().get());
            chatHead.setImageResource(R.drawable.ic_launcher_transparent);
        } else {
            params = new WindowManager.LayoutParams(
                    preferences.knockWidth().get(),
                    preferences.knockHeight().get(),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            // The view is shared across calls, so padding left by an earlier floating draw is
            // cleared here.
            chatHead.setPadding(0, 0, 0, 0);
            chatHead.setBackgroundResource(R.drawable.knock_area);
            chatHead.setImageResource(R.drawable.ic_k);
        }

        // Floating keeps one position; fixed keeps one for each orientation.
        if (floating || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            knockX = preferences.knockPositionX().getOr(-1);
            knockY = preferences.knockPositionY().getOr(-1);
        } else {
            knockX = preferences.knockPositionLandscapeX().getOr(-1);
            knockY = preferences.knockPositionLandscapeY().getOr(-1);
        }

        // A position of -1 marks a head that has never been placed: it keeps offset 0,0.
        if (knockX != -1 && knockY != -1) {
            // Example: with portrait 60,95 saved and landscape never saved, the head is at 60,95
            // upright but at 0,0 after a turn.
            params.x = knockX;
            params.y = knockY;
        }

        params.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {windowManager.removeView(chatHead);} catch (Exception e) {}

        isRunning = false;

        // Unregistering a receiver that is not registered throws, which is ignored.
        try {unregisterReceiver(onKnockUpdated);} catch (Exception e) {}
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onKnockUpdated);
    }
}
