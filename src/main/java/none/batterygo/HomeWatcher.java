/*
 * Turns the system's close-system-dialogs broadcast into listener calls. startWatch registers one
 * receiver that reads the broadcast's "reason" extra: "homekey" calls onHomePressed and
 * "recentapps" calls onHomeLongPressed. stopWatch unregisters that receiver. The receiver field
 * guards both methods, so a repeated start or stop does nothing.
 */
package none.batterygo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Tells of the home and recent-apps keys, which close the system dialogs, while it watches. */
public class HomeWatcher {
    public interface OnHomePressedListener {
        void onHomePressed();
        void onHomeLongPressed();
    }

    private final Context context;
    private OnHomePressedListener listener;
    private BroadcastReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if(receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // The listener is read at each broadcast, so it can be set after startWatch. A
                // broadcast without a reason, or with any other reason, is ignored.
                if(listener == null || reason == null) return;
                if(reason.equals("homekey")) listener.onHomePressed();
                else if(reason.equals("recentapps")) listener.onHomeLongPressed();
            }};
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        if(receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
