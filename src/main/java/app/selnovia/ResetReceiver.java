/*
 * Broadcast receiver whose onReceive checks whether its context is a SettingActivity and then
 * takes no action.
 */
package app.selnovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResetReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (ctx instanceof SettingActivity) {
		}
	}
}
