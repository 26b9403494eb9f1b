/*
 * On boot completion it restarts FilterService if auto-launch is enabled and re-schedules the
 * daily 6:00 alarm if the alarm setting is on. Scheduled alarms do not survive a reboot. The
 * PendingIntent matches the one built in SettingActivity, so unchecking the alarm there cancels
 * this one.
 */
package app.selnovia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (MySharedPreferences.getAutoLaunch(context)) {
                Intent serviceIntent = new Intent(context, FilterService.class);
                context.startService(serviceIntent);
            }

            boolean alarmStatus = MySharedPreferences.getAlarmStatus(context);
            if (alarmStatus) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent serviceIntent = new Intent(context, AlarmReceiver.class);
                serviceIntent.setAction("ALARM_ADJUST_INTENSITY");
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SettingActivity.REQUEST_ALARM, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Schedule a daily alarm at the next 6:00
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                long now = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                calendar.set(Calendar.MINUTE, 0);
                long t = calendar.getTimeInMillis();
                // Same rollover as in SettingActivity: past 6:00 today means the first alarm fires
                // tomorrow.
                if (now > t) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

            }
        }
    }
}
