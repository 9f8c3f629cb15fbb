/*
 * Settings screen for LockScreenService. It opens the "BatteryGo" preferences, shows the saved
 * lock method and root switch, and writes every change back at once through save, so the service
 * sees the new values when it next reads them. The clear, root, start and stop buttons all go
 * through onClick, where start and stop send the service an intent carrying the matching action.
 */
package none.batterygo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;

import java.io.File;

/** Settings of LockScreenService, which it reads from the same preferences file, and its start and stop. */
public class MainActivity extends Activity implements View.OnClickListener {
    private SharedPreferences sharedPref;
    private PatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPref = getSharedPreferences("BatteryGo", Context.MODE_PRIVATE);

        RadioGroup lockMethod = findViewById(R.id.lockMethod);
        // Any stored value other than "hover", including a missing key, checks the notification
        // button.
        lockMethod.check(sharedPref.getString("lock_method", "notification").equals("hover") ? R.id.hover : R.id.notification);
        lockMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                save("lock_method", checkedId == R.id.hover ? "hover" : "notification");
            }});

        patternView = findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override public void onPatternDetected() {
                // Each detected pattern overwrites the saved one. The library decides when a
                // pattern counts as detected.
                save("lock_pattern", patternView.getPatternString());
            }});

        ((CompoundButton)findViewById(R.id.root)).setChecked(!sharedPref.getString("root_screen_off", "").isEmpty());
        for(int id : new int[] {R.id.clear, R.id.root, R.id.start, R.id.stop}) findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.clear) {
            patternView.clearPattern();
            save("lock_pattern", "");
        } else if(id == R.id.root) {
            // The first backlight file that exists is the one the service darkens through su.
            String path = "";
            if(((CompoundButton)v).isChecked()) {
                for(File file : LockScreenService.backlightOff) {
                    if(file.exists()) { path = file.getPath(); break; }
                }
                // Turning the switch on with no such file unchecks it again, and the empty path is
                // stored, the same value that off stores.
                if(path.isEmpty()) {
                    Toast.makeText(this, "No backlight file found on this device", Toast.LENGTH_LONG).show();
                    ((CompoundButton)v).setChecked(false);
                }
            }
            save("root_screen_off", path);
        } else {
            // Only the start button sends the start action. Stop, the one other id that reaches
            // this branch, sends the stop action.
            startService(new Intent(this, LockScreenService.class).setAction(
                    id == R.id.start ? LockScreenService.STARTFOREGROUND_ACTION : LockScreenService.STOPFOREGROUND_ACTION));
        }
    }

    private void save(String key, String value) {
        // apply writes to disk in the background, but the in-memory preferences hold the value at
        // once.
        sharedPref.edit().putString(key, value).apply();
    }
}
