/*
 * Runs two overlay windows through WindowManager: a draggable settings panel and a preview view,
 * chatHead, that the user drags and resizes to place the knock area. onCreate loads the saved
 * values from preferences, wires every control and calls setProperCheckBoxes, which builds the
 * shared params and attaches chatHead; every later move or resize goes through that params object.
 * In floating mode, position changes set end values on two rebound springs, and each spring update
 * reaches invalidate, which copies both current values into params. In fixed mode, handlers write
 * params directly and keep separate portrait and landscape positions. Save writes every value
 * back, starts Chathead_ if it is not running, and sends a local update broadcast.
 */
package pl.lordetix.knocklock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.Calendar;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class ChatheadSettings extends Service implements SpringListener {
    /**
     * Static, so it can be read without a reference to the instance; set true in onCreate and
     * cleared both in the Save handler and in onDestroy.
     */
    public static Boolean isRunning = false;

    /**
     * onSpringUpdate casts every spring's config to this type, so any spring that has this service
     * as its listener must be given a MySpringConfig; horizontal is true for the X spring created
     * in onCreate.
     */
    class MySpringConfig extends SpringConfig {
        int index;
        boolean horizontal;

        public MySpringConfig(double tension, double friction, int index, boolean horizontal) {
            super(tension, friction);
            this.index = index;
            this.horizontal = horizontal;
        }
    }

    int move_dp;

    @Pref
    UserPreferences_ preferences;

    /**
     * Returns one of the Configuration.ORIENTATION_* constants; handlers use it to choose between
     * the portrait pair and the landscape pair of positions.
     */
    int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    /**
     * Pixel bounds read from dimension resources. Each seek bar stores an offset from its minimum,
     * so a bar's max is max minus min and the value is progress plus min: with a min of 40 and a
     * max of 200, the bar runs 0..160, and progress 60 gives 100.
     */
    int knockWidthMin;
    int knockWidthMax;
    int knockHeightMin;
    int knockHeightMax;
    int knockSizeMin;
    int knockSizeMax;
    int knockSizeDef;
    int knockHeight;
    int knockWidth;
    /**
     * A stored value of -1 means no position has been saved yet; setProperCheckBoxes then leaves
     * the fixed window at 0,0. knockX and knockY hold the portrait position and also the single
     * floating position; the landscape pair is used only in fixed mode.
     */
    int knockX;
    int knockY;
    int knockLandscapeX;
    int knockLandscapeY;
    int knockSize;
    /**
     * Alpha is limited to 100..255, so the floating preview background can never be fully
     * transparent.
     */
    int knockAlphaMin = 100;
    int knockAlphaMax = 255;
    int knockAlpha;
    /**
     * Kept as a "#RRGGBB" string; it is parsed with Color.parseColor wherever a drawable is
     * tinted.
     */
    String knockColor;
    CheckBox checkboxSnap;
    SeekBar seekBarHeight;
    SeekBar seekBarWidth;
    CheckBox checkboxFloating;
    Typeface light;
    Typeface bold;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both springs use the same tension and friction and index 0, so an update from either one
        // triggers invalidate, which reads both.
        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(new MySpringConfig(400, 16, 0, true));
        spring.addListener(this);
        mXSprings = spring;

        spring = springSystem.createSpring();
        spring.setSpringConfig(new MySpringConfig(400, 16, 0, false));
        spring.addListener(this);
        mYSprings = spring;

        // The upgrade broadcast is local, but configuration changes come from the system, so they
        // use the context's own registerReceiver; onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(onKnockLockUpgraded,
                new IntentFilter(Utils.BROADCAST_KNOCK_UPGRADED));

        registerReceiver(onConfigurationChanged, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        light = Typeface.createFromAsset(getAssets(), "ROBOTO-LIGHT.TTF");
        bold = Typeface.createFromAsset(getAssets(), "ROBOTO-BOLD.TTF");

        move_dp = getResources().getDimensionPixelSize(R.dimen.move_dp);
        knockWidthMax = getResources().getDimensionPixelSize(R.dimen.knock_max_width);
        knockWidthMin = getResources().getDimensionPixelSize(R.dimen.knock_min_width);
        knockHeightMax = getResources().getDimensionPixelSize(R.dimen.knock_max_height);
        knockHeightMin = getResources().getDimensionPixelSize(R.dimen.knock_min_height);
        knockSizeMin = getResources().getDimensionPixelSize(R.dimen.knock_size_min);
        knockSizeMax = getResources().getDimensionPixelSize(R.dimen.knock_size_max);
        knockSizeDef = getResources().getDimensionPixelSize(R.dimen.knock_size_def);

        // Defaults when nothing is saved: the minimum width and height, no position (-1), the
        // default size and a fully opaque alpha.
        knockWidth = preferences.knockWidth().getOr(knockWidthMin);
        knockHeight = preferences.knockHeight().getOr(knockHeightMin);
        knockX = preferences.knockPositionX().getOr(-1);
        knockY = preferences.knockPositionY().getOr(-1);
        knockLandscapeX = preferences.knockPositionLandscapeX().getOr(-1);
        knockLandscapeY = preferences.knockPositionLandscapeY().getOr(-1);
        knockSize = preferences.knockSize().getOr(knockSizeDef);
        knockAlpha = preferences.knockAlpha().getOr(knockAlphaMax);
        knockColor = preferences.knockColor().get();

        isRunning = true;

        // windowManager must be set before setProperCheckBoxes below, because that method adds
        // chatHead as a window.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        chatHead = new ImageView(this);

        // Inflated with no parent; the view becomes a window only at the addView call at the end
        // of onCreate.
        lay = LayoutInflater.from(this).inflate(R.layout.head_settings, null);

        TextView textViewSettings = (TextView) lay.findViewById(R.id.textViewSettings);
        TextView textViewSize = (TextView) lay.findViewById(R.id.textViewSize);
        TextView textViewAlpha = (TextView) lay.findViewById(R.id.textViewAlpha);
        TextView textViewColorPick = (TextView) lay.findViewById(R.id.textViewColorPick);
        TextView textViewColorPick2 = (TextView) lay.findViewById(R.id.textViewColorPick2);

        checkboxFloating = (CheckBox) lay.findViewById(R.id.checkboxFloating);
        checkboxSnap = (CheckBox) lay.findViewById(R.id.checkboxSnap);

        View sp1 = lay.findViewById(R.id.sp1);
        part1box1 = lay.findViewById(R.id.part1box1);
        part1box2 = lay.findViewById(R.id.part1box2);

        View lolwut = lay.findViewById(R.id.lolwut);

        final View colorForm = lay.findViewById(R.id.colorForm);
        View colorPick = lay.findViewById(R.id.colorPick);

        Button buttonSave = (Button) lay.findViewById(R.id.buttonSave);

        final ColorPicker picker = (ColorPicker) lay.findViewById(R.id.picker);
        SVBar svbar = (SVBar) lay.findViewById(R.id.svbar);

        picker.setShowOldCenterColor(false);
        picker.addSVBar(svbar);

        picker.setColor(Color.parseColor(knockColor));
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Masks off the alpha byte and prints six uppercase hex digits, so 0xFF3366CC
                // becomes "#3366CC". The casts below require both the swatch background and
                // chatHead's current background to be GradientDrawable instances. Tinting chatHead
                // here shows the colour before Save.
                knockColor = String.format("#%06X", (0xFFFFFF & color));

                GradientDrawable backgroundGradient = (GradientDrawable) colorForm.getBackground();
                backgroundGradient.setColor(color);

                backgroundGradient = (GradientDrawable) chatHead.getBackground();
                backgroundGradient.setColor(color);
            }
        });

        GradientDrawable backgroundGradient = (GradientDrawable) colorForm.getBackground();
        backgroundGradient.setColor(Color.parseColor(knockColor));

        colorPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker and its SV bar are always shown or hidden together.
                if (picker.getVisibility() == View.VISIBLE) {
                    picker.setVisibility(View.GONE);
                    svbar.setVisibility(View.GONE);
                } else {
                    picker.setVisibility(View.VISIBLE);
                    svbar.setVisibility(View.VISIBLE);
                }
            }
        });

        textViewColorPick2.setTypeface(light);
        textViewColorPick.setTypeface(bold, Typeface.BOLD);
        checkboxSnap.setTypeface(bold, Typeface.BOLD);
        checkboxFloating.setTypeface(bold, Typeface.BOLD);
        textViewSettings.setTypeface(bold, Typeface.BOLD);
        textViewSize.setTypeface(bold, Typeface.BOLD);
        textViewAlpha.setTypeface(bold, Typeface.BOLD);

        buttonSave.setTypeface(light);

        seekBarWidth = (SeekBar) lay.findViewById(R.id.seekBarWidth);
        // Width, height, size and alpha bars all use the offset mapping described at the bound
        // fields; each listener below adds the minimum back.
        seekBarWidth.setMax(knockWidthMax - knockWidthMin);
        seekBarWidth.setProgress(knockWidth - knockWidthMin);

        seekBarHeight = (SeekBar) lay.findViewById(R.id.seekBarHeight);
        seekBarHeight.setMax(knockHeightMax - knockHeightMin);
        seekBarHeight.setProgress(knockHeight - knockHeightMin);

        SeekBar seekBarSize = (SeekBar) lay.findViewById(R.id.seekBarSize);
        seekBarSize.setMax(knockSizeMax - knockSizeMin);
        seekBarSize.setProgress(knockSize - knockSizeMin);

        SeekBar seekBarAlpha = (SeekBar) lay.findViewById(R.id.seekBarAlpha);
        seekBarAlpha.setMax(knockAlphaMax - knockAlphaMin);
        seekBarAlpha.setProgress(knockAlpha - knockAlphaMin);

        // Floating is restored only when it was saved and Utils.isPro also holds. The checked
        // listener is attached later, so this setChecked writes nothing to preferences.
        checkboxFloating.setChecked(preferences.isFloating().get() && Utils.isPro(this));

        // Creates params and attaches chatHead in the chosen mode; the touch handler reads params
        // on ACTION_DOWN, so this must run before any touch.
        setProperCheckBoxes(checkboxFloating.isChecked(), part1box1, part1box2, seekBarWidth, seekBarHeight);

        // For non-pro users the floating checkbox is disabled and drawn in the inactive colour.
        checkboxFloating.setEnabled(Utils.isPro(this));

        if (!checkboxFloating.isEnabled()) {
            checkboxFloating.setTextColor(getResources().getColor(R.color.knock_button_click));
        }

        checkboxSnap.setChecked(preferences.checkboxSnap().get());

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // Drag offsets: ACTION_DOWN stores the window origin and the raw touch point, and
            // ACTION_MOVE adds the finger's travel to the origin. If params.x is 100 and the touch
            // goes down at raw x 500, a move to 560 gives 160.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On release in floating mode, the head snaps first and then is clamped.
                        // Snap sends X to the nearer side, leaving half the head off screen: with
                        // a display 1080 wide and a head 101 wide, the right target is 1080 - 50 =
                        // 1030 and the left is -(101 - 50) = -51. The clamps compare the dragged
                        // knockX/knockY, not the snap target, and any that match override the
                        // snap's end value. The lower Y limit is the display height minus the
                        // navigation bar height.
                        if (checkboxFloating.isChecked()) {
                            if (checkboxSnap.isChecked()) {
                                if (knockX > getDisplayWidth() / 2) {
                                    mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                                    mYSprings.setEndValue(knockY);
                                } else {
                                    mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                                    mYSprings.setEndValue(knockY);
                                }
                            }

                            if (knockX > getDisplayWidth() - chatHead.getWidth()/2)
                                mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth()/2);

                            if (knockY > getDisplayHeight() - getNavigationBarHeight())
                                mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());

                            if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth()/2))
                                mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth()/2));

                            if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight()/2))
                                mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight()/2));
                        }


                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // In fixed mode portrait and landscape positions are tracked separately, so
                        // dragging in one orientation leaves the other pair unchanged; the floating
                        // head keeps one position, which the springs, snap and clamps read.
                        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT || checkboxFloating.isChecked()) {
                            knockX = initialX + (int) (event.getRawX() - initialTouchX);
                            knockY = initialY + (int) (event.getRawY() - initialTouchY);
                        } else {
                            knockLandscapeX = initialX + (int) (event.getRawX() - initialTouchX);
                            knockLandscapeY = initialY + (int) (event.getRawY() - initialTouchY);
                        }
                        // In floating mode, position goes through the springs, so the head glides
                        // to the finger; fixed mode writes params and relayouts at once.
                        if (checkboxFloating.isChecked()) {
                            mXSprings.setEndValue(knockX);
                            mYSprings.setEndValue(knockY);
                        } else {
                            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                params.x = knockX;
                                params.y = knockY;
                            } else {
                                params.x = knockLandscapeX;
                                params.y = knockLandscapeY;
                            }
                            windowManager.updateViewLayout(chatHead, params);
                        }
                        return true;
                }
                return false;
            }
        });

        // The panel is its own non-focusable overlay window, centred and shifted 200 pixels down
        // from centre; part2's drag handler later moves it by changing x and y.
        final WindowManager.LayoutParams settingsParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        settingsParams.gravity = Gravity.CENTER;
        settingsParams.y = settingsParams.y + 200;

        final TextView textViewWidth = (TextView) lay.findViewById(R.id.textViewWidth);
        final TextView textViewHeight = (TextView) lay.findViewById(R.id.textViewHeight);

        textViewWidth.setTypeface(bold, Typeface.BOLD);
        textViewHeight.setTypeface(bold, Typeface.BOLD);

        checkboxFloating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setProperCheckBoxes(isChecked, part1box1, part1box2, seekBarWidth, seekBarHeight);
                // Floating mode is saved as soon as it changes, unlike the other values, which are
                // written only on Save.
                preferences.edit().isFloating().put(isChecked).apply();
            }
        });

        seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // In floating mode resetKnockLayout sizes the head from knockSize, so width
                // changes there are stored but not shown until fixed mode.
                knockWidth = seekBar.getProgress() + knockWidthMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }
        });

        seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the width bar; it takes effect only in fixed mode.
                knockHeight = seekBar.getProgress() + knockHeightMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }
        });

        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Size is used only in floating mode, where the head is a knockSize by knockSize
                // square.
                knockSize = seekBarSize.getProgress() + knockSizeMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }
        });

        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Alpha spans knockAlphaMin to knockAlphaMax; this reverses the mapping set up at
                // the bar's setProgress.
                knockAlpha = progress + knockAlphaMin;
                // In fixed mode resetKnockLayout draws the background at full alpha, so this bar
                // has a visible effect only while floating.
                resetKnockLayout(checkboxFloating.isChecked());
            }
        });

        checkboxSnap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking snap moves the head to the nearer side immediately, using the same
                // targets as on release; unchecking leaves it where it is.
                if (isChecked) {
                    if (knockX > getDisplayWidth() / 2) {
                        mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                        mYSprings.setEndValue(knockY);
                    } else {
                        mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                        mYSprings.setEndValue(knockY);
                    }
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both windows are removed first. chatHead is set to null so onDestroy skips it;
                // lay stays set, and onDestroy's attempt to remove it again is caught there.
                if (chatHead != null) {
                    windowManager.removeView(chatHead);
                }

                windowManager.removeView(lay);

                chatHead = null;

                isRunning = false;

                // stopSelf does not clear the fields, so the preference writes below still read
                // the values the user set; each write is committed with its own apply.
                stopSelf();

                preferences.edit().knockHeight().put(knockHeight).apply();
                preferences.edit().knockWidth().put(knockWidth).apply();
                preferences.edit().knockPositionX().put(knockX).apply();
                preferences.edit().knockPositionY().put(knockY).apply();
                preferences.edit().knockPositionLandscapeX().put(knockLandscapeX).apply();
                preferences.edit().knockPositionLandscapeY().put(knockLandscapeY).apply();
                preferences.edit().knockAlpha().put(knockAlpha).apply();
                preferences.edit().knockSize().put(knockSize).apply();
                preferences.edit().checkboxSnap().put(checkboxSnap.isChecked()).apply();
                preferences.edit().knockColor().put(knockColor).apply();

                // Chathead_ is started only if its static flag says it is not running; the update
                // broadcast below is sent in both cases.
                if (!Chathead_.isRunning) {
                    Intent intent = new Intent(ChatheadSettings.this, Chathead_.class);
                    startService(intent);
                }

                LocalBroadcastManager.getInstance(ChatheadSettings.this).sendBroadcast(new Intent(Utils.BROADCAST_KNOCK_UPDATED));

                Toast.makeText(ChatheadSettings.this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        final View part1 = lay.findViewById(R.id.part1);
        final View part2 = lay.findViewById(R.id.part2);

        // Drags move the settings panel. A press released within MAX_CLICK_DURATION milliseconds
        // of ACTION_DOWN counts as a tap and toggles part1, the title, sp1 and lolwut's
        // background. Only elapsed time is checked, not the distance moved.
        part2.setOnTouchListener(new View.OnTouchListener() {
            // An alias of settingsParams, so the panel's position carries over from one drag to
            // the next.
            private WindowManager.LayoutParams paramsF = settingsParams;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            if (v.getId() == R.id.part2) {
                                if (part1.getVisibility() == View.VISIBLE) {
                                    part1.setVisibility(View.GONE);
                                    textViewSettings.setVisibility(View.GONE);
                                    sp1.setVisibility(View.GONE);
                                    lolwut.setBackgroundResource(0);
                                } else {
                                    part1.setVisibility(View.VISIBLE);
                                    textViewSettings.setVisibility(View.VISIBLE);
                                    sp1.setVisibility(View.VISIBLE);
                                    lolwut.setBackgroundResource(R.drawable.kbox);
                                }
                            }
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(lay, paramsF);

                        return true;
                }
                return false;
            }
        });

        // The panel window is added only after every listener is wired; the toast then prompts the
        // user to place the area.
        windowManager.addView(lay, settingsParams);

        Toast.makeText(this, getString(R.string.knock_click_to_select_location), Toast.LENGTH_LONG).show();
    }

    /**
     * Re-checks pro status when an upgrade is broadcast. Losing it unchecks floating; if that
     * changes the state, the checked listener already rebuilds the window and saves the flag. The
     * setProperCheckBoxes call below then rebuilds once more, which also covers the case where the
     * state did not change. Any exception is printed and ignored.
     */
    BroadcastReceiver onKnockLockUpgraded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                checkboxFloating.setEnabled(Utils.isPro(context));
                if (!Utils.isPro(context)) {
                    checkboxFloating.setChecked(false);
                }
                if (!checkboxFloating.isEnabled()) {
                    checkboxFloating.setTextColor(getResources().getColor(R.color.knock_button_click));
                } else {
                    checkboxFloating.setTextColor(Color.BLACK);
                }
                setProperCheckBoxes(checkboxFloating.isChecked(), part1box1, part1box2, seekBarWidth, seekBarHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private WindowManager windowManager;
    private ImageView chatHead;
    private View lay;
    View part1box1;
    View part1box2;

    /**
     * The null checks cover broadcasts that arrive before the views exist and after Save has
     * cleared chatHead. In floating mode, the same snap and clamp as on release run against the
     * new display size. In fixed mode, the window moves to the position pair for the new
     * orientation.
     */
    BroadcastReceiver onConfigurationChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (checkboxSnap != null && checkboxFloating != null && chatHead != null) {
                    if (checkboxFloating.isChecked()) {
                            if (checkboxSnap.isChecked()) {
                                if (knockX > getDisplayWidth() / 2) {
                                    mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                                    mYSprings.setEndValue(knockY);
                                } else {
                                    mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                                    mYSprings.setEndValue(knockY);
                                }
                            }

                            if (knockX > getDisplayWidth() - chatHead.getWidth()/2)
                                mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth()/2);

                            if (knockY > getDisplayHeight() - getNavigationBarHeight())
                                mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());

                            if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth()/2))
                                mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth()/2));

                            if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight()/2))
                                mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight()/2));
                    } else {
                        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                            params.x = knockX;
                            params.y = knockY;
                        } else {
                            params.x = knockLandscapeX;
                            params.y = knockLandscapeY;
                        }
                        windowManager.updateViewLayout(chatHead, params);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One metrics object is reused, but it is refilled on every call, so widths and heights follow
     * rotation.
     */
    private DisplayMetrics displayMetrics;

    private int getDisplayWidth() {
        if (displayMetrics == null)
            displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    private int getDisplayHeight() {
        if (displayMetrics == null)
            displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Looks up the platform dimension "navigation_bar_height" by name; it returns 0 when the
     * resource id is not found or the lookup throws.
     */
    private int getNavigationBarHeight() {
        try {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shared layout of chatHead: created in setProperCheckBoxes and changed by the touch handler,
     * the configuration receiver and invalidate. It is null until the first setProperCheckBoxes
     * call in onCreate, which is also where the springs first get an end value.
     */
    WindowManager.LayoutParams params;

    @SuppressWarnings("deprecation")
    void setProperCheckBoxes(boolean turnedFloat, View part1box1, View part1box2, SeekBar seekBarwidth, SeekBar seekBarHeight) {
        if (turnedFloat) {
            try {windowManager.removeView(chatHead);} catch (Exception e) {}

            params = new WindowManager.LayoutParams(
                    knockWidth,
                    knockHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(chatHead, params);

            part1box1.setVisibility(View.GONE);
            part1box2.setVisibility(View.VISIBLE);

            int padding = getResources().getDimensionPixelSize(R.dimen.knock_float_padding);
            chatHead.setPadding(padding, padding, padding, padding);
            chatHead.setBackgroundResource(R.drawable.circle);
            GradientDrawable backgroundGradient = (GradientDrawable) chatHead.getBackground();
            backgroundGradient.setColor(Color.parseColor(knockColor));
            chatHead.setImageResource(R.drawable.ic_launcher_transparent);
            // Width and height are reread from the bars so the fields match the controls,
            // whichever path called this method.
            knockHeight = seekBarHeight.getProgress() + knockHeightMin;
            knockWidth = seekBarwidth.getProgress() + knockWidthMin;

            // knockX and knockY are shared with fixed portrait mode, so switching to floating also
            // resets the stored portrait position to 0,0.
            mXSprings.setEndValue(0);
            mYSprings.setEndValue(0);
            knockX = 0;
            knockY = 0;
        } else {
            try {windowManager.removeView(chatHead);} catch (Exception e) {}

            params = new WindowManager.LayoutParams(
                    knockWidth,
                    knockHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            // The check tests only the portrait pair; in landscape the landscape pair is then
            // applied as it stands.
            if (knockX != -1 && knockY != -1) {
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    params.x = knockX;
                    params.y = knockY;
                } else {
                    params.x = knockLandscapeX;
                    params.y = knockLandscapeY;
                }
            }

            params.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(chatHead, params);

            part1box1.setVisibility(View.VISIBLE);
            part1box2.setVisibility(View.GONE);

            chatHead.setBackgroundResource(R.drawable.knock_area);
            chatHead.setImageResource(R.drawable.ic_k);
            chatHead.setPadding(0, 0, 0, 0);
            knockHeight = seekBarHeight.getProgress() + knockHeightMin;
            knockWidth = seekBarwidth.getProgress() + knockWidthMin;
        }

        resetKnockLayout(turnedFloat);
    }

    /**
     * Resizes the attached head in place; it requires chatHead to already be a window, which
     * setProperCheckBoxes ensures. Floating gives a knockSize square with the background at
     * knockAlpha. Fixed uses the width and height with the background at 255. Alpha is set on the
     * background drawable only, not on the image.
     */
    void resetKnockLayout(boolean floating) {
        synchronized (this) {
            // This local params is the one the view is attached with; it shadows the field of the
            // same name.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();

            if (floating) {
                params.height = knockSize;
                params.width = knockSize;
                chatHead.getBackground().setAlpha(knockAlpha);
            } else {
                params.height = knockHeight;
                params.width = knockWidth;
                chatHead.getBackground().setAlpha(knockAlphaMax);
            }

            windowManager.updateViewLayout(chatHead, params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // chatHead is null after Save, so only a service stopped some other way removes it here.
        if (chatHead != null) windowManager.removeView(chatHead);

        try {
            if (lay != null) {
                windowManager.removeView(lay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isRunning = false;

        // Unregistering the system receiver is wrapped in a try, so a failure there cannot prevent
        // the local receiver below from being unregistered.
        try {unregisterReceiver(onConfigurationChanged);} catch (Exception e) {}
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onKnockLockUpgraded);
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Every spring in this service has index 0, so any update, whether from X or Y,
        // repositions the head using both springs' current values.
        MySpringConfig cfg = (MySpringConfig) spring.getSpringConfig();
        if (cfg.index == 0) invalidate();
    }

    private Spring mXSprings;
    private Spring mYSprings;

    private void invalidate() {
        // Spring values are doubles and are truncated toward zero to whole pixels. Any exception
        // from updateViewLayout is ignored, so a late spring tick cannot crash the service.
        params.x = (int) mXSprings.getCurrentValue();
        params.y = (int) mYSprings.getCurrentValue();
        try {windowManager.updateViewLayout(chatHead, params);} catch (Exception e) {}
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
}
