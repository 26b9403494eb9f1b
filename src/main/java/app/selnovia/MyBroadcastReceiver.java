/*
 * Receives the notification's button broadcasts and forwards them to the running FilterService
 * through its static instance: the toggle action calls switchFilter, and ADJUST_INTENSITY with an
 * "intensity" extra of "add" or "minus" steps the intensity.
 */
package app.selnovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		/** Notification pending Intent get here */
        FilterService instance = FilterService.instance;

		if (intent.getAction().equals("ACTION_SWTICH_FILTER")) {
			// With no running service the broadcast is dropped.
			if (instance != null) {
                instance.switchFilter();
			}
		}
        else if (intent.getAction().equals("ADJUST_INTENSITY")) {

            // to check if you get the extras
            Bundle data = intent.getExtras();
            // Missing extras or a missing key end handling; any other "intensity" value is
            // ignored.
            if (data == null) {
                return;
            }
            if (!data.containsKey("intensity")) {
                return;
            }

            if (instance != null) {
                String s = data.getString("intensity");
                if (s.equals("add")) {
                    instance.add_intensity();
                } else if (s.equals("minus")) {
                    instance.minus_intensity();
                }
            }
        }
	}
}
