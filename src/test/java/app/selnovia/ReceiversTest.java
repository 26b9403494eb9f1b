/*
 * Drives the broadcast receivers through Robolectric: notification buttons, the intensity step
 * broadcast, the daily morning alarm and the boot broadcast. After each it checks stored settings,
 * the overlay, the notification and the open screen. Intensity is stored as an alpha from 0 to 200
 * and shown as half that in percent, so 120 reads as 60%.
 */
package app.selnovia;

import static app.selnovia.SettingActivityTest.idle;
import static app.selnovia.SettingActivityTest.notification;
import static app.selnovia.SettingActivityTest.notificationPercent;
import static app.selnovia.SettingActivityTest.notificationView;
import static app.selnovia.SettingActivityTest.overlayColor;
import static app.selnovia.SettingActivityTest.overlayShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Records alarms set through AlarmManager, so tests can read their time and interval and fire
     * them.
     */
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        SettingActivityTest.grantOverlayPermission();
    }

    /** Android hands an explicit broadcast to the manifest's receiver alone; Robolectric also to FilterService's own. */
    void manifestReceiversOnly() {
        // The expected values below assume each broadcast is applied once.
        app.unregisterReceiver(FilterService.instance.receiver);
    }

    /**
     * An explicit intent to MyBroadcastReceiver; the tests pass add, minus and an unknown value as
     * the intensity.
     */
    Intent adjust(String intensity) {
        return new Intent(app, MyBroadcastReceiver.class).setAction("ADJUST_INTENSITY").putExtra("intensity", intensity);
    }

    @Test
    public void notificationButtonsSwitchAndStepIntensityAndTapOpensScreen() throws Exception {
        SettingActivity activity = Start.launch();
        manifestReceiversOnly();
        // Clicking a button on the inflated notification fires its broadcast. From the default
        // alpha of 100 one step gives 120, and the screen's slider and label follow.
        notificationView().findViewById(R.id.noti_add).performClick();
        idle();
        assertEquals(120, MySharedPreferences.getAlpha(app));
        assertEquals("60%", notificationPercent());
        assertEquals(120, activity.seekBar.getProgress());
        assertEquals("60%", activity.tvIntensity.getText().toString());

        notificationView().findViewById(R.id.noti_off).performClick();
        idle();
        assertFalse(overlayShown());
        assertFalse(activity.mySwitch.isChecked());
        notificationView().findViewById(R.id.noti_on).performClick();
        idle();
        assertTrue(overlayShown());
        assertTrue(activity.mySwitch.isChecked());

        // Sending the tap intent must start SettingActivity.
        notification().contentIntent.send();
        idle();
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plusAndMinusStepToWholeTensWithinBounds() {
        Robolectric.buildService(FilterService.class).create();
        manifestReceiversOnly();
        String[] directions = {"add", "add", "add", "minus", "minus", "minus"};
        // Steps move to the next whole ten percent, 20 alpha, and stay within 0 and 200. So 110
        // (55%) goes up to 120 and down to 100, 200 stays put on add, and 0 stays put on minus.
        int[] from = {100, 110, 200, 100, 110, 0};
        int[] to = {120, 120, 200, 80, 100, 0};
        for (int i = 0; i < directions.length; i++) {
            MySharedPreferences.putAlpha(app, from[i]);
            app.sendBroadcast(adjust(directions[i]));
            idle();
            assertEquals(directions[i] + " from " + from[i], to[i], MySharedPreferences.getAlpha(app));
        }
    }

    @Test
    public void adjustBroadcastsWithoutAKnownIntensityOrServiceAreDropped() {
        MyBroadcastReceiver receiver = new MyBroadcastReceiver();
        // Without a created service the add is dropped. Afterwards, intents with no intensity,
        // another extra key or an unknown value are ignored too, leaving alpha at 100 and the
        // filter off; creating the service alone does not turn it on.
        receiver.onReceive(app, adjust("add"));
        Robolectric.buildService(FilterService.class).create();
        receiver.onReceive(app, new Intent("ADJUST_INTENSITY"));
        receiver.onReceive(app, new Intent("ADJUST_INTENSITY").putExtra("other", "add"));
        receiver.onReceive(app, adjust("up"));
        assertEquals(100, MySharedPreferences.getAlpha(app));
        assertFalse(FilterService.filterIsOn);
    }

    @Test
    public void morningAlarmCapsBlackFilterAtSeventyPercent() throws Exception {
        MySharedPreferences.putAlpha(app, 180);
        MySharedPreferences.putColorIndex(app, 1);
        MySharedPreferences.putColorString(app, "000000");
        SettingActivity activity = Start.launch();
        // Clicking the label ticks the alarm, which is set for six in the morning and repeats
        // daily.
        activity.tvAlarm.performClick();
        assertTrue(MySharedPreferences.getAlarmStatus(app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        alarm.operation.send();
        idle();
        // With the black preset the alarm lowers 180 to 140, that is 70%, and the overlay becomes
        // 0x8C000000, alpha 140 over black.
        assertEquals(140, MySharedPreferences.getAlpha(app));
        assertEquals(0x8C000000, overlayColor());
        assertEquals("70%", notificationPercent());
        assertEquals(140, activity.seekBar.getProgress());

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        idle();
        // Under preset 2 the same alarm leaves a stored 180 unchanged.
        MySharedPreferences.putAlpha(app, 180);
        alarm.operation.send();
        idle();
        assertEquals(180, MySharedPreferences.getAlpha(app));

        // Unticking the box cancels the alarm.
        activity.cbAlarm.performClick();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootSetsMorningAlarmAgainOnlyWhenTickedSoTheScreenCanCancelIt() {
        MySharedPreferences.putAutoLaunch(app, false);
        // With auto launch and the alarm both off, boot sets nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        MySharedPreferences.putAlarmStatus(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With only the alarm ticked, boot starts no service but sets one alarm. The screen's
        // untick clears it, so both must build the same alarm.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarms.getScheduledAlarms().size());

        Start.launch().cbAlarm.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
