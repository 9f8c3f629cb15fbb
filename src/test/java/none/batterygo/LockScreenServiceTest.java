/*
 * Robolectric tests of LockScreenService, driven from the outside. Each test writes the three
 * settings, starts the service with the start action, then works on what the service shows: the
 * foreground notification, the windows held by the shadowed window manager, and the pattern
 * overlay. It taps, draws, sends broadcasts and advances the main looper's clock. The helpers
 * build on one another: start creates the ServiceController that send reuses, and draw presses,
 * releases and idles so that posted work runs before the assertions.
 */
package none.batterygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LockScreenService> controller;

    /**
     * All three keys are written every time, so a later call in the same test fully replaces the
     * earlier settings. commit writes at once, before the service reads them.
     */
    private void settings(String lockMethod, String pattern, String root) {
        app.getSharedPreferences("BatteryGo", Context.MODE_PRIVATE).edit().putString("lock_method", lockMethod)
                .putString("lock_pattern", pattern).putString("root_screen_off", root).commit();
    }

    private Notification start(String lockMethod, String pattern, String root) {
        settings(lockMethod, pattern, root);
        // Start id 1 is the first command; send uses id 2 on the same controller.
        controller = Robolectric.buildService(LockScreenService.class,
                new Intent(LockScreenService.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /** Sends what a tap on the notification sends. */
    private void tapNotification(Notification notification) {
        // The saved intent of the tap's pending intent is delivered as a start command. For the
        // notification method its action is "main", as the first test checks.
        send(shadowOf(notification.contentIntent).getSavedIntent());
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    private static void idle() {
        // Runs only the work already due, without moving the clock, so delayed work such as the
        // one-second relight stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // The views are copied into a new list, so the result stays the same when later calls add
        // or remove windows.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    private View overlay() {
        List<View> windows = windows();
        // The newest window counts as the overlay only if it holds the pattern view. With the
        // hover icon alone, or after an unlock removes the overlay, this gives null.
        View overlay = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        return overlay != null && overlay.findViewById(R.id.patternView) != null ? overlay : null;
    }

    private float brightness() {
        // The tests expect only two values here: 0 is the darkest, and -1 leaves brightness to the
        // system setting.
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).screenBrightness;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0. For an obtained event the raw coordinates
        // equal x and y, which is what the floating view manager's drag reads.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses on the first dot of the view's 3 x 3 grid and moves over the others. */
    private static void press(View view, String dots) {
        for (int i = 0; i < dots.length(); i++) {
            // Example: dot '5' gives index 4, so column 4 % 3 = 1 and row 4 / 3 = 1. On a 300 x
            // 300 view that touches (150, 150), the centre of the middle cell.
            int dot = dots.charAt(i) - '1';
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (dot % 3 + .5f) * view.getWidth() / 3, (dot / 3 + .5f) * view.getHeight() / 3);
        }
    }

    static void draw(View view, String dots) {
        press(view, dots);
        // The release point does not matter, because on ACTION_UP the pattern view takes no dot.
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    /** The su shell writes the file on its own time. */
    private static void awaitContent(File file, String content) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds. After that the assert reports
        // the last content read. trim drops a trailing newline, such as the one written into the
        // file at the start.
        for (int i = 0; i < 100 && !Files.readString(file.toPath()).trim().equals(content); i++) Thread.sleep(50);
        assertEquals(content, Files.readString(file.toPath()).trim());
    }

    @Test
    public void startShowsTheNotificationOfEachLockMethod() {
        Notification notification = start("notification", "", "");
        assertEquals("Tap here to lock screen", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("main", shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // The notification method adds no window at start. The hover method below adds exactly
        // one, its icon.
        assertTrue(windows().isEmpty());

        notification = start("hover", "", "");
        assertEquals("Battery GO is active", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, windows().size());

        // The system passes a null intent when it restarts the service. That restart must neither
        // add a second icon window nor change the foreground notification id of 1.
        controller.get().onStartCommand(null, 0, 3); // a restart by the system
        assertEquals(1, windows().size());
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
    }

    @Test
    public void lockWithoutRootBlacksOutAndDims() {
        // Without root, a lock shows an opaque black overlay, sets window brightness to 0 and
        // hides the pattern view with alpha 0.
        tapNotification(start("notification", "1235", ""));
        assertEquals(0xff000000, ((ColorDrawable) overlay().getBackground()).getColor());
        assertEquals(0, brightness(), 0);
        assertEquals(0, overlay().findViewById(R.id.patternView).getAlpha(), 0);
    }

    @Test
    public void lockWithRootWritesZeroToTheBacklightAndUnlockRestoresIt() throws Exception {
        // The temp file's path is saved as root_screen_off, so the service writes to it. Its first
        // content, 120, is what unlock must write back.
        File backlight = File.createTempFile("brightness", null);
        backlight.deleteOnExit();
        Files.write(backlight.toPath(), "120\n".getBytes());
        tapNotification(start("notification", "1235", backlight.getPath()));
        awaitContent(backlight, "0");
        // When the backlight file darkens the screen, the overlay leaves window brightness at -1.
        assertEquals(-1, brightness(), 0);

        draw(overlay(), "1235");
        assertNull(overlay());
        awaitContent(backlight, "120");
    }

    @Test
    public void onlyTheSavedPatternUnlocks() {
        Notification notification = start("notification", "", "");
        tapNotification(notification);
        settings("notification", "1235", "");
        tapNotification(notification); // a later lock, with a pattern saved by then

        // "123" is a prefix of the saved "1235" and must not unlock; the overlay stays as the only
        // window.
        draw(overlay(), "123");
        assertEquals(1, windows().size());
        draw(overlay(), "1235");
        assertNull(overlay());
    }

    @Test
    public void pressLightsTheScreenUntilASecondAfterRelease() {
        tapNotification(start("notification", "1235", ""));
        press(overlay(), "1");
        // A press relights the screen at once.
        assertEquals(-1, brightness(), 0);
        touch(overlay(), MotionEvent.ACTION_UP, 1, 1);
        // Still lit 900 ms after release; at the full second it drops back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(-1, brightness(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, brightness(), 0);

        // With an empty saved pattern, pressing a single dot unlocks, even before release.
        settings("notification", "", "");
        tapNotification(shadowOf(controller.get()).getLastForegroundNotification());
        press(overlay(), "5");
        assertNull(overlay());
    }

    @Test
    public void screenOnClearsThePatternAndLightsTheScreenForASecond() {
        tapNotification(start("notification", "1235", ""));
        // Screen on while locked relights the screen for exactly one second.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(-1, brightness(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, brightness(), 0);

        // Two dots pressed and not released are cleared by the next screen on.
        press(overlay(), "12");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("", ((CustomPatternView) overlay().findViewById(R.id.patternView)).getPatternString());
    }

    @Test
    public void recentAppsKeyBringsTheGameBackWhenInstalled() {
        tapNotification(start("notification", "1235", ""));
        Intent recentApps = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");
        app.sendBroadcast(recentApps);
        idle();
        // The same broadcast starts nothing until the game's package has a launcher activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        String game = "com.nianticlabs.pokemongo";
        ComponentName launcher = new ComponentName(game, game + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a main activity with a launcher filter for the package is what makes the
        // next broadcast start an activity of that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        app.sendBroadcast(recentApps);
        idle();
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void hoverIconLocksOnTapAndStopsTheServiceOnTheTrash() {
        start("hover", "1235", "");
        // Before any lock the hover icon is the only window.
        View icon = windows().get(0);
        // Down and up at one point without a move is no drag, so the floating view manager leaves
        // it to the icon's own click, which locks.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        idle();
        assertEquals(0, brightness(), 0);

        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_MOVE, 100, 200);
        // This point is far beyond touch slop and lies at the bottom centre of the test display.
        // The trash check needs x within one trash size of the centre and y within two trash sizes
        // of the bottom, so releasing here finishes the view.
        touch(icon, MotionEvent.ACTION_MOVE, 160, 460);
        touch(icon, MotionEvent.ACTION_UP, 160, 460);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(1, windows().size()); // the overlay alone
    }

    @Test
    public void stopRemovesNotificationAndIcon() {
        start("hover", "", "");
        send(new Intent(LockScreenService.STOPFOREGROUND_ACTION));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Stop must remove the hover icon window as well as the foreground notification.
        assertTrue(windows().isEmpty());
    }
}
