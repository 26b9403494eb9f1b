package app.selnovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the daily alarm set in SettingActivity and StartMyServiceAtBootReceiver. It forwards it
 * only while FilterService.instance is set and otherwise drops it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		FilterService instance = FilterService.instance;

		if (intent.getAction().equals("ALARM_ADJUST_INTENSITY")) {
			if (instance != null) {
				instance.adjust_intensity();
			}
		}
	}
}
