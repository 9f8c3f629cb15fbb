/*
 * Robolectric tests of MainActivity. They check its effects through the "BatteryGo" preferences,
 * the same file the service reads, and through the service intents it sends. Those intents are
 * then fed to a real LockScreenService to show that it starts and stops.
 */
package none.batterygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly, so assertions see exactly what the activity's save calls stored.
     */
    private final SharedPreferences settings = app.getSharedPreferences("BatteryGo", Context.MODE_PRIVATE);

    @Test
    public void settingsAreSavedForTheServiceWhichStartsAndStops() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.hover).performClick();
        // Uses the service test's draw helper, so the pattern view gets real touches and its
        // detection listener saves "12".
        LockScreenServiceTest.draw(activity.findViewById(R.id.patternView), "12");
        assertEquals("hover", settings.getString("lock_method", null));
        assertEquals("12", settings.getString("lock_pattern", null));
        activity.findViewById(R.id.clear).performClick();
        assertEquals("", settings.getString("lock_pattern", null));
        // A second, fresh activity must restore the hover choice from the saved preference.
        assertEquals(R.id.hover, ((RadioGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(R.id.lockMethod)).getCheckedRadioButtonId());

        activity.findViewById(R.id.start).performClick();
        // The intent the start button passed to startService builds the service, so the service
        // runs the action the button chose.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class, start)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The service read "hover" from the settings saved above.
        assertEquals("Battery GO is active", notification.extras.getString(Notification.EXTRA_TEXT));

        activity.findViewById(R.id.stop).performClick();
        // The stop button's intent goes to the same service as a second command, with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void rootSwitchStaysOffWithoutABacklightFile() {
        // A saved path that names no file still checks the switch, because onCreate only tests
        // that the value is not empty.
        settings.edit().putString("root_screen_off", "/gone").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CompoundButton root = activity.findViewById(R.id.root);
        assertTrue(root.isChecked());
        root.performClick(); // off
        root.performClick(); // on, with no backlight file on this machine
        assertFalse(root.isChecked());
        // Both the unchecked switch and the empty stored path show that turning it on failed.
        assertEquals("", settings.getString("root_screen_off", null));
        assertEquals("No backlight file found on this device", ShadowToast.getTextOfLatestToast());
    }
}
