/*
 * Exercises the settings screen under Robolectric together with the filter service it drives,
 * checking stored preferences, the overlay window, its color and the foreground notification.
 * Before each test, setUp grants the overlay permission and clears the service's static state. The
 * static helpers then read results through FilterService.instance: the window manager's view list
 * for the overlay, the overlay's background color, and the last foreground notification inflated
 * into a view. Tests that change the spinner or press dialog buttons call idle afterwards, so that
 * callbacks posted to the main looper have run before anything is asserted.
 */
package app.selnovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.selnovia.colorpicker.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        grantOverlayPermission();
    }

    /**
     * Static, so it can run without a test instance. It sets the permission first, because the
     * activity only starts the service when overlays are allowed.
     */
    static void grantOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        // FilterService keeps its state in statics, which outlive a test
        FilterService.filterIsOn = false;
        FilterService.instance = null;
    }

    /**
     * Runs every task queued on the main looper. Spinner selection callbacks and dialog button
     * handlers are posted rather than run at once, so assertions made without this would see the
     * old state.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows whether the service's overlay view is attached to the window manager. It needs
     * FilterService.instance to be non-null, so it only works once the service has been created.
     */
    static boolean overlayShown() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews().contains(FilterService.instance.ll);
    }

    /**
     * Reads the overlay's background as an ARGB int: the high byte is the alpha set by the seek
     * bar, and the low 24 bits are the stored color string.
     */
    static int overlayColor() {
        return ((ColorDrawable) FilterService.instance.ll.getBackground()).getColor();
    }

    static Notification notification() {
        return shadowOf(FilterService.instance).getLastForegroundNotification();
    }

    /**
     * Builds the notification's RemoteViews against the application context with no parent, so
     * tests can look up its child views by id.
     */
    static View notificationView() {
        return notification().contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    static String notificationPercent() {
        return ((TextView) notificationView().findViewById(R.id.noti_percent)).getText().toString();
    }

    /**
     * Stored alpha 150 reads as "75%" on the label and on the seek bar. Stored color index 1 is
     * the case in which the alarm row is shown, as the spinner test confirms by contrast with
     * index 2.
     */
    @Test
    public void opensWithStoredSettingsTurnsFilterOnOnceAndBindsService() {
        MySharedPreferences.putAlpha(app, 150);
        MySharedPreferences.putColorIndex(app, 1);
        MySharedPreferences.putShowIcon(app, false);
        MySharedPreferences.putAlarmStatus(app, true);
        SettingActivity activity = Start.launch();

        assertEquals("75%", activity.tvIntensity.getText().toString());
        assertEquals(150, activity.seekBar.getProgress());
        assertEquals(activity.purposeArr[1], activity.tvPurpose.getText().toString());
        assertEquals(View.VISIBLE, activity.llAlarm.getVisibility());
        assertTrue(activity.cbAutoLaunch.isChecked());
        assertFalse(activity.cbShowIcon.isChecked());
        assertTrue(activity.cbAlarm.isChecked());
        assertNotNull(activity.binder);
        assertTrue(activity.mySwitch.isChecked());
        assertTrue(overlayShown());
        String uuid = MySharedPreferences.getUUID(app);
        assertFalse(uuid.isEmpty());

        // The second launch increments the open count to 2 and keeps the same UUID. It does not
        // re-add the overlay that was switched off, so the filter is turned on only once. The
        // count of 2 depends on preferences starting empty for each test.
        activity.mySwitch.setChecked(false);
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals(2, MySharedPreferences.getOpenTimeCount(app));
        assertEquals(uuid, MySharedPreferences.getUUID(app));
        assertFalse(overlayShown());
    }

    /**
     * The notification offers the opposite action: with the filter off, the "on" view is visible,
     * and with it on, the "off" view is visible.
     */
    @Test
    public void switchAddsAndRemovesOverlay() {
        SettingActivity activity = Start.launch();
        activity.mySwitch.setChecked(false);
        assertFalse(overlayShown());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.noti_on).getVisibility());
        activity.mySwitch.setChecked(true);
        assertTrue(overlayShown());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.noti_off).getVisibility());
    }

    @Test
    public void switchDoesNothingBeforeServiceIsBound() {
        // Marking the service unbindable means the activity never receives a binder. The service
        // is then created by hand from the intent the activity started, and its start command
        // shows the overlay. Turning the switch off must leave the overlay in place, because there
        // is no binder to act through.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, FilterService.class));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Robolectric.buildService(FilterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        activity.mySwitch.setChecked(false);
        assertTrue(overlayShown());
    }

    /**
     * Dragging changes the overlay live but leaves the stored alpha at its earlier value of 100.
     * Progress 150 becomes alpha byte 0x96, giving 0x96FFC800, and progress 10 gives 0x0AFFC800.
     * Only onStopTrackingTouch stores the value and refreshes the notification's percent text.
     */
    @Test
    public void seekBarChangesAlphaLiveAndStoresItOnRelease() {
        SettingActivity activity = Start.launch();
        activity.seekBar.setProgress(150);
        assertEquals(0x96FFC800, overlayColor());
        assertEquals("75%", activity.tvIntensity.getText().toString());
        assertEquals(100, MySharedPreferences.getAlpha(app));

        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
        assertEquals(150, MySharedPreferences.getAlpha(app));
        assertEquals("75%", notificationPercent());

        activity.seekBar.setProgress(10);
        assertEquals(0x0AFFC800, overlayColor());
    }

    @Test
    public void presetColorIsStoredShownAndPainted() {
        SettingActivity activity = Start.launch();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Selecting index 2 stores the string "FF6699". Combined with the stored alpha of 100
        // (0x64), this paints 0x64FF6699. Index 2 also hides the alarm row, and going back to
        // index 1 shows it again.
        spinner.setSelection(2);
        idle();
        assertEquals(2, MySharedPreferences.getColorIndex(app));
        assertEquals("FF6699", MySharedPreferences.getColorString(app));
        assertEquals(activity.purposeArr[2], activity.tvPurpose.getText().toString());
        assertEquals(0x64FF6699, overlayColor());
        assertEquals(View.GONE, activity.llAlarm.getVisibility());

        spinner.setSelection(1);
        idle();
        assertEquals(View.VISIBLE, activity.llAlarm.getVisibility());
    }

    @Test
    public void customColorComesFromPickerEveryTimeItIsChosen() {
        SettingActivity activity = Start.launch();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Choosing the custom entry turns the filter off while the picker is open. The picker's
        // red, green and blue seek bars set to 0, 0 and 255 are stored as lowercase "0000ff". With
        // alpha 100 this paints 0x640000FF, and the filter is switched back on.
        spinner.setSelection(7);
        idle();
        assertFalse(activity.mySwitch.isChecked());
        assertFalse(overlayShown());

        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.red)).setProgress(0);
        ((SeekBar) picker.findViewById(R.id.green)).setProgress(0);
        ((SeekBar) picker.findViewById(R.id.blue)).setProgress(255);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, MySharedPreferences.getColorIndex(app));
        assertEquals("0000ff", MySharedPreferences.getColorString(app));
        assertEquals(activity.purposeArr[7], activity.tvPurpose.getText().toString());
        assertEquals(0x640000FF, overlayColor());
        assertTrue(overlayShown());
        assertTrue(activity.mySwitch.isChecked());

        // Choosing the same position again must still open a new picker instance, not reuse the
        // earlier one.
        spinner.setSelection(7);
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(picker, again);
        assertTrue(again instanceof ColorPickerDialog);

        // A relaunch restores spinner position 7 from the stored index without opening another
        // picker, so the latest dialog is still the one shown before.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        assertEquals(7, ((Spinner) reopened.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(7, MySharedPreferences.getColorIndex(app));
        assertEquals("0000ff", MySharedPreferences.getColorString(app));
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoLaunchIsStoredAndDecidesBootStart() {
        // Clicking the label toggles the checkbox, here from on to off. Started services are
        // cleared so that the service started at launch does not count. A boot broadcast then
        // starts the service only while auto-launch is stored as on, and without the "turn_on"
        // extra.
        SettingActivity activity = Start.launch();
        activity.tvAutoLaunch.performClick();
        assertFalse(MySharedPreferences.getAutoLaunch(app));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        activity.cbAutoLaunch.performClick();
        assertTrue(MySharedPreferences.getAutoLaunch(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FilterService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("turn_on"));
    }

    /**
     * With the icon hidden, the notification switches to the transparent drawable and minimum
     * priority rather than being removed.
     */
    @Test
    public void hiddenIconPostsTransparentIconAtMinimumPriority() {
        SettingActivity activity = Start.launch();
        assertEquals(R.drawable.ic_noti, notification().getSmallIcon().getResId());
        activity.tvShowIcon.performClick();
        assertFalse(MySharedPreferences.getShowIcon(app));
        assertEquals(R.drawable.ic_noti_trans, notification().getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MIN, notification().priority);
    }

    @Test
    public void faqOpensPageAndSendsAppLinksOut() {
        SettingActivity activity = Start.launch();
        activity.findViewById(R.id.btnFaq).performClick();
        // The FAQ dialog's content view is the WebView itself.
        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("https://s3.amazonaws.com/blue-monster/faq.zh.html", shadowOf(webView).getLastLoadedUrl());
        // The client hands app-scheme and store links to an ACTION_VIEW activity. It turns a
        // mailto link into ACTION_SEND with the address in EXTRA_EMAIL. For an ordinary web page
        // it returns false and starts nothing, so the WebView loads that page itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "fb://page/1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/faq2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersStoreLink() {
        SettingActivity activity = Start.launch();
        // The share item starts a chooser that wraps the real share intent in EXTRA_INTENT. The
        // text of that intent ends with the app's store link.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.recommendation1), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=app.selnovia"));
    }

    @Test
    public void exitStopsServiceOnlyOnOk() {
        SettingActivity activity = Start.launch();
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Without the overlay permission, no service is started and a dialog is shown. Confirming
     * opens the overlay-permission settings screen and finishes the activity. Declining only
     * finishes the activity and starts nothing.
     */
    @Test
    public void withoutOverlayPermissionDialogLeadsToSettingsOrCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        SettingActivity other = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
