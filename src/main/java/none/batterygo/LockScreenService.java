/*
 * Runs a foreground service that blacks out the screen with a full-screen overlay window, started
 * from a notification tap or a floating hover icon, and removes it when the stored pattern is
 * drawn. lockScreen adds the overlay and darkens the screen in one of two ways: it writes 0 to a
 * backlight file through a persistent root shell, or it sets the window brightness override to
 * off. Touches and screen-on broadcasts call showPattern to light the screen and hidePattern to
 * darken it again one second later. Settings come from the "BatteryGo" shared preferences and are
 * read again on each start command and each lock. The handler, patternView and windowManager
 * fields are set in lockScreen, and the touch and screen-on paths only run once the overlay from
 * that call is showing.
 */
package none.batterygo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.eftimoff.patternview.PatternView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

public class LockScreenService extends Service implements View.OnTouchListener, FloatingViewListener {
    /**
     * Start and stop actions are public so other components can send them; MAIN_ACTION is only
     * used by the notification's pending intent built in addNotification.
     */
    public static final String STARTFOREGROUND_ACTION = "none.batterygo.service.START";
    public static final String STOPFOREGROUND_ACTION = "none.batterygo.service.STOP";
    private static final String MAIN_ACTION = "main";
    /**
     * Candidate sysfs brightness files, one per known backlight driver path.
     */
    public static final File[] backlightOff = { new File("/sys/class/leds/lcd-backlight", "brightness"),
            new File("/sys/class/backlight/panel", "brightness"),
            new File("/sys/class/backlight/pwm-backlight", "brightness"),
            new File("/sys/class/backlight/intel_backlight", "brightness"),
            new File("/sys/class/backlight/tegra-dsi-backlight.0", "brightness"),
            new File("/sys/devices/platform/i2c-gpio.24/i2c-24/24-002c/backlight/panel", "brightness")};
    private Handler handler;
    /**
     * Backlight file path taken from the root_screen_off preference; an empty value turns off
     * every root branch through rootEnabled.
     */
    private String lcdpath;
    private CustomPatternView patternView;
    private View darkOverlay;
    private WindowManager.LayoutParams layoutParams;
    private String patternString = null;
    /**
     * Last brightness value read from the backlight file, written back whenever the screen is lit
     * again.
     */
    private int prev_brightness;
    private BroadcastReceiver receiver;
    private WindowManager windowManager;
    private DataOutputStream os;
    private DataInputStream is;
    /**
     * One shared root shell, started on the first doCmds call and destroyed in onDestroy.
     */
    private Process proc;
    private FloatingViewManager mFloatingViewManager;
    private HomeWatcher mHomeWatcher;
    private final String LOG_TAG = "LockScreenService";
    private boolean rootEnabled = false;
    private boolean hoverShowing = false;

    public LockScreenService() {}

    @Override
    public void onDestroy() {
        // Undoes everything onCreate and onStartCommand set up: the foreground notification, the
        // hover icon, the screen-on receiver, the home watcher and the root shell.
        stopForeground(true);
        hideHoverIcon();
        unregisterReceiver(receiver);
        mHomeWatcher.stopWatch();
        if(proc != null) proc.destroy();
        super.onDestroy();
    }

    /**
     * Sends one shell line to the root shell, starting "su" lazily and then reusing it, so a lock
     * and an unlock cost a single process between them. Any failure is printed and swallowed, so
     * the caller cannot tell whether the brightness actually changed.
     */
    private void doCmds(String cmds){
        try {
            if(proc == null) {
                proc = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(proc.getOutputStream());
                is = new DataInputStream(proc.getInputStream());
            }
            // The newline ends the command and flush pushes it out at once; without them the shell
            // would wait for more input.
            os.writeBytes(cmds + "\n");
            os.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Respond to the screen turning on
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The overlay is only added to the window by lockScreen, so this check also
                // guarantees that patternView and handler have been set there.
                if(darkOverlay != null && darkOverlay.isShown()) {
                    patternView.onTouchEvent(null);
                    Handler main = new Handler(getMainLooper());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Lights the screen, then queues the one-second delayed darkening.
                            // With no pattern set, showPattern removes the overlay instead, so
                            // waking the screen unlocks it.
                            showPattern();
                            hidePattern();
                        }});
                }}};
        // Registered here and unregistered in onDestroy, so the pair must stay balanced.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // A single overlay view is inflated once and reused by every lockScreen call.
        darkOverlay = LayoutInflater.from(this).inflate(R.layout.activity_lock, null);
        mFloatingViewManager = new FloatingViewManager(this, this);

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
            }

            @Override
            public void onHomeLongPressed() {
                // Wait a second, then bring Pokemon Go back to the front
                try {Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
                Intent i = getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");
                // getLaunchIntentForPackage returns null when the package is not installed, so the
                // launch is skipped in that case.
                if(i != null) {
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                }}});}

    /** Show the hover icon **/
    private void showHoverIcon() {
        // The guard stops a second icon from being added when a start command arrives while the
        // icon is already on screen.
        if(!hoverShowing) {
            hoverShowing = true;
            View iconView = LayoutInflater.from(this).inflate(R.layout.widget_chathead, null, false);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clicking the icon runs the same lock path as the notification's MAIN_ACTION
                    // intent.
                    lockScreen();
            }});
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
            mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
            final FloatingViewManager.Options options = new FloatingViewManager.Options();
            options.shape = FloatingViewManager.SHAPE_CIRCLE;
            // Converts 8 dp to pixels, e.g. a density of 2.0 gives an overMargin of 16 px.
            options.overMargin = (int) (8 * metrics.density);
            SharedPreferences sharedPref = getSharedPreferences("BatteryGo", Context.MODE_PRIVATE);
            // Restores the icon's saved position; when no position was stored, Integer.MIN_VALUE
            // is passed to the library.
            options.floatingViewX = sharedPref.getInt("prev_x", Integer.MIN_VALUE);
            options.floatingViewY = sharedPref.getInt("prev_y", Integer.MIN_VALUE);
            mFloatingViewManager.addViewToWindow(iconView, options);
        }}

    /** Hide the hover icon **/
    private void hideHoverIcon() {
        if(hoverShowing) {
            hoverShowing = false;
            mFloatingViewManager.removeAllViewToWindow();
        }}

    /** Service onStartCommand **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPref = getSharedPreferences("BatteryGo", Context.MODE_PRIVATE);
        String lock_method = sharedPref.getString("lock_method", "notification");
        lcdpath = sharedPref.getString("root_screen_off", "");
        // Root mode is chosen only by whether a backlight path was saved, not by checking that su
        // works.
        rootEnabled = !lcdpath.equals("");

        // START_STICKY restarts deliver a null intent, which is treated as a start so the
        // notification and icon come back.
        if (intent == null || intent.getAction().equals(STARTFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Start Foreground Intent ");
            addNotification(lock_method);
            if(lock_method.equals("hover")) {
                showHoverIcon();
            }
        } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent ");
            stopForeground(true);
            hideHoverIcon();
            stopSelf();
        } else if(intent.getAction().equals(MAIN_ACTION)) {
            Log.i(LOG_TAG, "Received Lock Screen Intent ");
            lockScreen();
        }

        return START_STICKY;
    }

    /** Show the lock screen */
    private void lockScreen() {
        mHomeWatcher.startWatch();
        handler = new Handler();
        patternString = getSharedPreferences("BatteryGo", Context.MODE_PRIVATE).getString("lock_pattern", "");
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // A repeat lock first detaches the showing overlay and restores brightness, because adding
        // an already attached view to the window would fail.
        if(darkOverlay != null && darkOverlay.isShown()) {
            windowManager.removeView(darkOverlay);
            if(rootEnabled) doCmds("echo " + prev_brightness + " > " + lcdpath);
        }

        darkOverlay.setBackgroundColor(Color.BLACK);
        patternView = darkOverlay.findViewById(R.id.patternView);
        patternView.setTactileFeedbackEnabled(false);
        // The pattern stays invisible but still receives input, so the user draws it blind on a
        // black screen.
        patternView.setAlpha(0);

        // Disable pattern view interaction and just immediately dismiss the overlay if no pattern is set
        patternView.setVisibility(patternString.isEmpty() ? View.GONE : View.VISIBLE);

        // Register input handlers
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override public void onPatternDetected() {
                // A wrong pattern does nothing, leaving the overlay and the current brightness as
                // they are.
                if (patternString.equals(patternView.getPatternString())) {
                    // The overlay may already be detached, for example by an earlier match, so the
                    // removal error is caught.
                    try { windowManager.removeView(darkOverlay); }
                    catch (IllegalArgumentException e) { e.printStackTrace(); }
                    if(rootEnabled) { doCmds("echo " + prev_brightness + " > " + lcdpath); }
                    // Cancels any pending darkening so it cannot fire after unlock.
                    handler.removeCallbacksAndMessages(null);
                    mHomeWatcher.stopWatch();
                }}});
        // Both views share one listener, which forwards the touches to the pattern view itself.
        patternView.setOnTouchListener(this);
        darkOverlay.setOnTouchListener(this);
        darkOverlay.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                          View.SYSTEM_UI_FLAG_FULLSCREEN |
                                          View.SYSTEM_UI_FLAG_IMMERSIVE |
                                          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Setup lock screen
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        // A system overlay window type, which draws above other apps and needs the overlay
        // permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.verticalWeight = 1.0f;
        layoutParams.horizontalWeight = 1.0f;
        layoutParams.verticalMargin = 0.0f;
        layoutParams.horizontalMargin = 0.0f;

        // Remember the current brightness from the backlight file, then switch the backlight off
        if(rootEnabled) {
            try (InputStream inputStream = new FileInputStream(lcdpath);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                // Only the first line of the file is parsed; a missing file or a non-numeric value
                // falls back to 255.
                prev_brightness = Integer.parseInt(reader.readLine());
            } catch (Exception e) {
                prev_brightness = 255; // Set to default brightness
            }
            // Writing 0 turns the backlight off while the app underneath keeps running.
            doCmds("echo 0 > " + lcdpath);
        } else {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        }
        // This assignment replaces the FLAG_FULLSCREEN set earlier, so only these three flags
        // reach addView.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        windowManager.addView(darkOverlay, layoutParams);
    }

    /** Send notification to force service into foreground and keep it running in background. */
    private void addNotification(String lock_method) {
        Intent notificationIntent = new Intent(this, LockScreenService.class);
        notificationIntent.setAction(MAIN_ACTION);
        // Tapping the notification sends MAIN_ACTION back to this service, which makes
        // onStartCommand call lockScreen.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle("Battery GO");
        // In hover mode the notification has no tap action, because the floating icon starts the
        // lock instead.
        if(lock_method.equals("hover")) {
            mBuilder.setContentText("Battery GO is active");
        } else {
            mBuilder.setContentText("Tap here to lock screen");
            mBuilder.setContentIntent(pendingIntent);
        }
        mBuilder.setSmallIcon(R.drawable.ic_pokeball);
        mBuilder.setOngoing(true);
        Notification notification = mBuilder.build();
        // The id 1 is reused on every call, so repeated starts replace one notification instead of
        // stacking.
        startForeground(1, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press lights the screen and a release schedules the screen to go dark again. For
        // example, a release at time t darkens at t+1000 ms unless another press cancels it first.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPattern();
                patternView.onTouchEvent(event); // Pass event to PatternView
                break;
            case MotionEvent.ACTION_UP:
                hidePattern();
                patternView.onTouchEvent(event); // Pass event to PatternView
                break;
        }
        // Returning false leaves the event unconsumed; the pattern view already got it through the
        // explicit calls.
        return false;
    }

    private void showPattern() {
        try {
            // Clears every pending callback on the handler, which includes a darkening queued by
            // hidePattern.
            handler.removeCallbacksAndMessages(null);

            // Remove the overlay or restore brightness (set through file or layout params)
            if(patternString.isEmpty()) {
                // With no pattern configured, any touch ends the lock outright instead of just
                // lighting the screen.
                if(darkOverlay.isShown()) windowManager.removeView(darkOverlay);
                if(rootEnabled) doCmds("echo " + prev_brightness + " > " + lcdpath);
                mHomeWatcher.stopWatch();

            } else if(rootEnabled) {
                doCmds("echo " + prev_brightness + " > " + lcdpath);

            } else {
                // Dropping the window's override lets the user's own brightness setting apply again.
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                if(darkOverlay.isShown()) windowManager.updateViewLayout(darkOverlay, layoutParams);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Schedules the darkening on the handler created in lockScreen, so that handler must exist
     * before this runs.
     */
    private void hidePattern() {
        // Wait a second before darkening the screen again
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Turn off screen (or dim using layout) if the lock screen is shown
                if (rootEnabled && darkOverlay.isShown()) {
                    try (InputStream inputStream = new FileInputStream(lcdpath);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        // Reads the brightness again so that any change made while the screen was
                        // lit is the one restored later.
                        prev_brightness = Integer.parseInt(reader.readLine());
                    } catch (Exception e) {
                        prev_brightness = 255;
                    }
                    doCmds("echo 0 > " + lcdpath);
                } else {
                    // Also reached in root mode when the overlay is gone; then only the stored
                    // params change, since no window is updated.
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                    if(darkOverlay.isShown())
                        windowManager.updateViewLayout(darkOverlay, layoutParams);
                }
            }
        }, 1000);
    }

    @Override
    public void onFinishFloatingView() {
        stopForeground(true);
        hideHoverIcon();
        stopSelf();
    }
}
