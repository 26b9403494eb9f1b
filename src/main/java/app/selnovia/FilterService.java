/*
 * Runs a service that keeps a full-screen translucent colored view over all apps to tint the
 * display, and keeps a notification with on/off and intensity buttons current. The tint comes from
 * the static hex strings screenAlpha and screenColor, joined as "#AARRGGBB" in updateScreenColor.
 * Intensity steps store the alpha in MySharedPreferences, then report it to the bound client
 * through messenger and redraw the notification. addLl and removeLl attach and detach the overlay
 * and keep filterIsOn in step with that. onCreate must run first because it builds ll and
 * windowParams. Until a client calls setMessenger, each send throws on a null messenger and the
 * empty catch swallows it.
 */
package app.selnovia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

public class FilterService extends Service {
    /**
     * Set true only by addLl when it attaches ll, and false only by removeLl when it detaches it.
     * It is static so other components can read the state.
     */
    public static boolean filterIsOn = false;
    /**
     * Six hex RGB digits with no '#'. updateScreenColor puts them after the alpha digits.
     */
    public static String screenColor = "000000";
    /**
     * Two hex alpha digits. Every writer pads a one-digit value with a leading zero so the color
     * string keeps eight digits.
     */
    public static String screenAlpha = "00";
    public static boolean showResetText = true;
    /**
     * Read only in setWindowParams, which runs once from addView in onCreate. A change therefore
     * takes effect only when the service is created again.
     */
    public static boolean disableTouch = false;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service exists.
     */
    public static FilterService instance = null;

    /* colored overlay view */
    RelativeLayout ll;

    /**
     * Replaced by a new MyBinder on each onBind.
     */
    MyBinder binder;
    /* receives status messages from the service */
    Messenger messenger;
    WindowManager windowManager;
    WindowManager.LayoutParams windowParams;
    /**
     * Listens for "ACTION_SWTICH_FILTER" between onCreate and onDestroy.
     */
    MyBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        instance = this;

        /** Flurry start session **/
        FlurryAgent.onStartSession(this);

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // Must come before updateScreenColor, which sets the background of the ll created here.
        addView();
        // Loads the stored alpha and color so the first updateScreenColor uses saved values
        // instead of the static defaults.
        initScreenColor();
        updateScreenColor();



        /** register a receiver **/
        IntentFilter filter = new IntentFilter("ACTION_SWTICH_FILTER");
        receiver = new MyBroadcastReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only an extra of true has an effect; a false or missing "turn_on" leaves the overlay as
        // it is.
        if (intent.hasExtra("turn_on")) {
            if (intent.getBooleanExtra("turn_on", false)) {
                addLl();
            }
        }

        // Also calls startForeground, so each start command refreshes the foreground notification.
        updateNotification();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder = new MyBinder();
        return binder;
    }

    @Override
    public void onDestroy() {
        // Detaches the overlay while windowManager is still usable. removeLl does nothing if the
        // overlay is already off.
        removeLl();
        unregisterReceiver(receiver);

        /** Flurry end session **/
        FlurryAgent.onEndSession(this);

        instance = null;
    }

    /**
     * Lets bound clients call into this service directly, acting on its fields and static state.
     */
    public class MyBinder extends Binder {

        public void setMessenger(Messenger m) {
            messenger = m;
        }

        /**
         * Expects hex digits, for example "a" becomes "0a". It turns the filter on if it is off,
         * then recolors. It neither stores the alpha nor refreshes the notification.
         */
        public void changeAlpha(String newAlpha) {
            if(newAlpha.length()==1) {
                newAlpha = "0"+newAlpha;
            }
            FilterService.screenAlpha = newAlpha;
            if (!filterIsOn) {
                switchFilter();
            }
            updateScreenColor();
        }

        /**
         * Expects six hex digits without '#'. Any other form makes Color.parseColor throw in
         * updateScreenColor.
         */
        public void setScreenColor(String newColor) {
            FilterService.screenColor = newColor;
            if (!filterIsOn) {
                switchFilter();
            }
            updateScreenColor();
        }

        /**
         * addLl and removeLl ignore a request that matches the current state, so repeated calls
         * are harmless.
         */
        public void setSwitch(boolean check) {
            if (check)
                addLl();
            else
                removeLl();
            updateNotification();
        }

        public void updateShowIcon() {
            updateNotification();
        }
    }

    /**
     * Builds the overlay view and its window params without attaching it; addLl attaches it later.
     */
    private void addView() {
        ll = new RelativeLayout(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ll.setLayoutParams(params);

        setWindowParams();

        /** start at the bottom left corner of the window **/
        windowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        windowParams.x = 0;
        // With bottom gravity, a negative y moves the window below the bottom edge by the
        // navigation bar height, for example -144 for a 144px bar. Together with the extended
        // height from setWindowParams, this lets the tint cover the bar area.
        windowParams.y = -getNavBarHeight();
    }

    private void initScreenColor() {
        // Converts the stored alpha to hex: 5 becomes "5" and is padded to "05", and 200 becomes
        // "c8".
        screenAlpha = Integer.toString(MySharedPreferences.getAlpha(this), 16);
        if(screenAlpha.length()==1) {
            screenAlpha = "0"+screenAlpha;
        }
        screenColor = MySharedPreferences.getColorString(this);
    }

    private void updateScreenColor() {
        // For example, alpha "80" and color "000000" give "#80000000", which is half-transparent
        // black.
        String colorFinal = "#" + screenAlpha + screenColor;
        ll.setBackgroundColor(Color.parseColor(colorFinal));
    }

    /**
     * Rebuilds the whole notification each time. startForeground with the same id replaces the one
     * already shown.
     */
    private void updateNotification() {

		/* pending intent */
        Intent nSwitchFilterIntent = new Intent(this, MyBroadcastReceiver.class);
        nSwitchFilterIntent.setAction("ACTION_SWTICH_FILTER");
        PendingIntent pSwitchFilter = PendingIntent.getBroadcast(this, 0, nSwitchFilterIntent, 0);

        Intent nAddIntent = new Intent(this, MyBroadcastReceiver.class);
        nAddIntent.setAction("ADJUST_INTENSITY");
        nAddIntent.putExtra("intensity", "add");
        // The add and minus intents share an action and differ only in extras, which PendingIntent
        // matching ignores. The distinct request codes 1 and 2 keep them separate, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent pAdd = PendingIntent.getBroadcast(this, 1, nAddIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nMinusIntent = new Intent(this, MyBroadcastReceiver.class);
        nMinusIntent.setAction("ADJUST_INTENSITY");
        nMinusIntent.putExtra("intensity", "minus");
        PendingIntent pMinus = PendingIntent.getBroadcast(this, 2, nMinusIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nSettingIntent = new Intent(this, SettingActivity.class);
        PendingIntent pSetting = PendingIntent.getActivity(this, 0, nSettingIntent, 0);

		/* build notification */
        int n_alpha = MySharedPreferences.getAlpha(this);
        RemoteViews mRemoteViews = new RemoteViews(this.getPackageName(), R.layout.layout_notification);
        mRemoteViews.setTextViewText(R.id.noti_title, getResources().getString(R.string.app_short_name));
        // Truncates toward zero; an alpha of one third of INTENSITY_MAX shows "33%".
        mRemoteViews.setTextViewText(R.id.noti_percent, (int)(n_alpha*100.0/MyConstants.INTENSITY_MAX)+"%");
        mRemoteViews.setOnClickPendingIntent(R.id.noti_off, pSwitchFilter);
        mRemoteViews.setOnClickPendingIntent(R.id.noti_on, pSwitchFilter);
        mRemoteViews.setOnClickPendingIntent(R.id.noti_add, pAdd);
        mRemoteViews.setOnClickPendingIntent(R.id.noti_minus, pMinus);
        // Shows either the off button with the percentage or the on button with a hint, never
        // both. One shared pending intent toggles the filter either way.
        if(filterIsOn) {
            mRemoteViews.setViewVisibility(R.id.tv_no_turn_on, View.GONE);
            mRemoteViews.setViewVisibility(R.id.percent_layout, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.noti_on, View.GONE);
            mRemoteViews.setViewVisibility(R.id.noti_off, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.noti_off, getResources().getString(R.string.turn_off));
        }
        else {
            mRemoteViews.setViewVisibility(R.id.tv_no_turn_on, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.percent_layout, View.GONE);
            mRemoteViews.setViewVisibility(R.id.noti_off, View.GONE);
            mRemoteViews.setViewVisibility(R.id.noti_on, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.noti_on, getResources().getString(R.string.turn_on));
        }

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentIntent(pSetting)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .setContent(mRemoteViews)
                .build();


        // When the show-icon preference is off, the notification is rebuilt with a transparent
        // icon and minimum priority, so it stays foreground but is less visible.
        if(!MySharedPreferences.getShowIcon(this)) {
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic_noti_trans)
                    .setContentIntent(pSetting)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setWhen(0)
                    .setContent(mRemoteViews)
                    .build();
        }

        startForeground(MyConstants.NOTIFICATION_ID, notification);
    }

    /**
     * Acts only when the color is black, and caps the stored intensity at 70 percent. For example,
     * 90 percent becomes 70, and the alpha becomes 70% of INTENSITY_MAX, truncated.
     */
    public void adjust_intensity() {

        if(screenColor.equals("000000")) {
            int c_alpha = MySharedPreferences.getAlpha(this);
            int old_percent = (int)(c_alpha*100.0/MyConstants.INTENSITY_MAX);
            if(old_percent>70) {
                old_percent = 70;
            }
            int n_alpha = (int)(old_percent*MyConstants.INTENSITY_MAX/100.0);
            MySharedPreferences.putAlpha(this, n_alpha);
            String newAlpha = Integer.toString(n_alpha, 16);
            if(newAlpha.length()==1) {
                newAlpha = "0"+newAlpha;
            }
            FilterService.screenAlpha = newAlpha;
            updateScreenColor();
            // switchFilter may open settings instead when the overlay permission is missing. The
            // check below then skips the message and the notification update.
            if(!filterIsOn){
                switchFilter();
            }
            if (filterIsOn) {
                Message msg = Message.obtain(null, MyConstants.MSG_SET_PERCENT);
                Bundle bundle = new Bundle();
                bundle.putInt("percent", old_percent);
                bundle.putInt("intensity", n_alpha);    // this number is the alpha value
                msg.setData(bundle);
                try {
                    messenger.send(msg);
                } catch (Exception e) {
                }

                updateNotification();
            }

        }
    }

    /**
     * Rounds up to the next multiple of ten and stops at 100: 37 goes to 40, 40 goes to 50, and
     * 100 stays 100.
     */
    public void add_intensity() {
        int c_alpha = MySharedPreferences.getAlpha(this);
        int old_percent = (int)(c_alpha*100.0/MyConstants.INTENSITY_MAX);
        int n_percent = 0;
        if(old_percent%10==0 && old_percent<100) {
            n_percent = old_percent+10;
        }
        else if(old_percent<100) {
            n_percent = old_percent+10-old_percent%10;
        }
        else {
            n_percent = old_percent;
        }
        // Converts the percentage back to an alpha. Truncation here and in the percentage
        // calculation can make the next read come out one percent lower.
        int n_alpha = (int)(n_percent*MyConstants.INTENSITY_MAX/100.0);
        MySharedPreferences.putAlpha(this, n_alpha);
        String newAlpha = Integer.toString(n_alpha, 16);
        if(newAlpha.length()==1) {
            newAlpha = "0"+newAlpha;
        }
        FilterService.screenAlpha = newAlpha;
        // The message and notification below are sent even if switchFilter redirected to settings
        // and the filter stayed off.
        if(!filterIsOn){
            switchFilter();
        }
        updateScreenColor();

        Message msg = Message.obtain(null, MyConstants.MSG_SET_PERCENT);
        Bundle bundle = new Bundle();
        bundle.putInt("percent", n_percent);
        bundle.putInt("intensity", n_alpha);    // this number is the alpha value
        msg.setData(bundle);
        try {
            messenger.send(msg);
        } catch (Exception e) {
        }

        updateNotification();
    }

    /**
     * Rounds down to the previous multiple of ten and stops at 0: 37 goes to 30, 40 goes to 30,
     * and 0 stays 0.
     */
    public void minus_intensity() {
        int c_alpha = MySharedPreferences.getAlpha(this);
        int old_percent = (int)(c_alpha*100.0/MyConstants.INTENSITY_MAX);
        int n_percent = 0;
        if(old_percent%10==0 && old_percent>0) {
            n_percent = old_percent-10;
        }
        else if(old_percent>0){
            n_percent = old_percent-old_percent%10;
        }
        else {
            n_percent = old_percent;
        }
        int n_alpha = (int)(n_percent*MyConstants.INTENSITY_MAX/100.0);
        MySharedPreferences.putAlpha(this, n_alpha);
        String newAlpha = Integer.toString(n_alpha, 16);
        if(newAlpha.length()==1) {
            newAlpha = "0"+newAlpha;
        }
        FilterService.screenAlpha = newAlpha;
        if(!filterIsOn){
            switchFilter();
        }
        updateScreenColor();

        Message msg = Message.obtain(null, MyConstants.MSG_SET_PERCENT);
        Bundle bundle = new Bundle();
        bundle.putInt("percent", n_percent);
        bundle.putInt("intensity", n_alpha);
        msg.setData(bundle);
        try {
            messenger.send(msg);
        } catch (Exception e) {
        }

        updateNotification();
    }

    /**
     * Without overlay permission it opens SettingActivity and leaves filterIsOn unchanged;
     * otherwise it toggles the overlay and redraws the notification.
     */
    public void switchFilter() {
        if(!checkHasSystemOverlayPermission()) {
            Intent nSettingIntent = new Intent(this, SettingActivity.class);
            // A service is not an activity, so it needs FLAG_ACTIVITY_NEW_TASK to start one.
            nSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nSettingIntent);
            return;
        }
        else if (filterIsOn) {
            removeLl();
            updateNotification();
        } else {
            addLl();
            updateNotification();
        }

    }

    /**
     * The two-part guard stops ll being added to the window twice, which WindowManager rejects.
     * The analytics event below is logged on every call, even when nothing changes.
     */
    private void addLl() {
        /** add ll to window */
        if (ll.getParent() == null && !filterIsOn) {
            filterIsOn = true;
            windowManager.addView(ll, windowParams);

		/* send message */
            Message msg = Message.obtain(null, MyConstants.MSG_FILTER_ON);
            try {
                messenger.send(msg);
            } catch (Exception e) {
            }
        }
        FlurryAgent.logEvent("Filter_On_Duration", true);
    }

    /**
     * Mirrors addLl: it detaches only when the view is attached and the flag is set, then tells
     * the client.
     */
    private void removeLl() {
        if (ll.getParent() != null && filterIsOn) {
            filterIsOn = false;
            windowManager.removeView(ll);

		/* send message */
            Message msg = Message.obtain(null, MyConstants.MSG_FILTER_OFF);
            try {
                messenger.send(msg);
            } catch (Exception e) {
            }
        }
        FlurryAgent.endTimedEvent("Filter_On_Duration");
    }

    private int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * The height is the screen height plus the navigation bar height, so the overlay can extend
     * over the bar. With disableTouch, the alert-type window omits FLAG_NOT_TOUCHABLE and takes
     * touches. Otherwise the window is neither focusable nor touchable, so touches pass through to
     * apps below.
     */
    private void setWindowParams() {
        int fixedScreenHeight = getScreenHeight() + getNavBarHeight();
        if(disableTouch) {
            windowParams = new WindowManager.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    fixedScreenHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        else {
            windowParams = new WindowManager.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    fixedScreenHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Returns 0 if the device reports a hardware menu or back key, if the dimension resource is
     * missing, or if any exception occurs. Landscape phones read navigation_bar_width because the
     * bar sits at the side.
     */
    public int getNavBarHeight() {

        int result = 0;
        try {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if(!hasMenuKey && !hasBackKey) {
                Resources resources = getResources();

                int orientation = getResources().getConfiguration().orientation;
                int resourceId;
                if (isTablet()){
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                }
                else{
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }

                if (resourceId > 0){
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Counts large and xlarge screen layouts as tablets, and treats any failure as not a tablet.
     */
    private boolean isTablet() {
        boolean ans = false;
        try {
            ans = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e){
            ans = false;
        }
        return ans;
    }

    /**
     * On M and later it reads the user-controlled overlay setting; on earlier versions it checks
     * the granted permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkHasSystemOverlayPermission() {
        boolean canDrawOverlays = false;
        // Before M the permission is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
        else {
            final String SYSTEM_ALERT_WINDOW_PERMISSION = "android.permission.SYSTEM_ALERT_WINDOW";
            int res = checkCallingOrSelfPermission(SYSTEM_ALERT_WINDOW_PERMISSION);
            canDrawOverlays = res == PackageManager.PERMISSION_GRANTED;
        }
        return canDrawOverlays;
    }
}
