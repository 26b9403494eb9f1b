/*
 * Settings screen for a screen-color overlay service: it loads saved intensity, color, checkbox
 * and switch state from MySharedPreferences into the views, then writes each user change back to
 * preferences and passes it to FilterService through a bound MyBinder. onResume starts and binds
 * the service once overlay permission is present, and the ServiceConnection gives the service a
 * Messenger so on/off and intensity changes flow back into the switch and seek bar. Until the
 * binder arrives, view changes are only stored, so the first launch sends its switch-on request to
 * the service as an intent extra instead. A daily repeating alarm can be scheduled, and analytics
 * events are logged for color, switch, icon, alarm, share and exit actions.
 */
package app.selnovia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.selnovia.colorpicker.ColorPickerDialog;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mixerboxlabs.commonlib.CommonLib;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends ActionBarActivity {
    /**
     * Request code for the alarm PendingIntent; scheduling and cancelling build the same code,
     * receiver and action, so cancel can match an alarm set earlier.
     */
    static final int REQUEST_ALARM = 217;

    /**
     * Null until onServiceConnected and again after a disconnect; every caller checks it, so
     * changes made before binding are only persisted and never reach the service.
     */
    FilterService.MyBinder binder = null;
    SeekBar seekBar;
    TextView tvIntensity;
    TextView tvPurpose;
    TextView tvAutoLaunch;
    TextView tvShowIcon;
    TextView tvAlarm;
    CheckBox cbAutoLaunch;
    CheckBox cbShowIcon;
    CheckBox cbAlarm;
    Switch mySwitch;
    RelativeLayout llAlarm;
    String[] purposeArr;
    String[] colorArr;
    /**
     * Set once the service has been started and bound; it stops onResume from starting and binding
     * again and tells onDestroy that there is a binding to release.
     */
    Boolean serviceStart;
    Boolean shouldRetry;
    /**
     * True until the spinner's first selection callback, which comes from restoring the saved
     * index rather than from the user.
     */
    Boolean spinnerInitial;
    AlarmManager alarmManager;
    /**
     * Number of times this screen has been created across launches, kept in preferences; a value
     * of 1 marks the first launch and is read again in onResume.
     */
    int openTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        CommonLib.init(this, true, true);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        purposeArr = getResources().getStringArray(R.array.purpose_array);
        colorArr = getResources().getStringArray(R.array.colors_array);
        tvIntensity = (TextView) findViewById(R.id.tv_intensity);
        tvPurpose = (TextView) findViewById(R.id.tv_purpose);
        cbAutoLaunch = (CheckBox) findViewById(R.id.cb_auto_launch);
        tvAutoLaunch = (TextView) findViewById(R.id.tv_auto_launch);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        mySwitch = (Switch) findViewById(R.id.switch_on_off);
        cbShowIcon = (CheckBox) findViewById(R.id.cb_show_icon);
        tvShowIcon = (TextView) findViewById(R.id.tv_show_icon);
        cbAlarm = (CheckBox) findViewById(R.id.cb_alarm);
        tvAlarm = (TextView) findViewById(R.id.tv_alarm);
        llAlarm = (RelativeLayout) findViewById(R.id.ll_alarm);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_short_name));
        int colorIndex = MySharedPreferences.getColorIndex(SettingActivity.this);
        // The alarm row is shown only for color index 1, the same rule the spinner listener
        // applies when the user changes the color.
        if (colorIndex == 1) {
            llAlarm.setVisibility(View.VISIBLE);
        } else {
            llAlarm.setVisibility(View.GONE);
        }
        serviceStart = false;
        shouldRetry = false;
        initView();

        // The count is incremented and saved before anything reads it, so the first launch sees 1
        // here and in onResume.
        openTimeCount = MySharedPreferences.getOpenTimeCount(SettingActivity.this);
        openTimeCount += 1;
        MySharedPreferences.putOpenTimeCount(SettingActivity.this, openTimeCount);
        // The switch listener is already registered by initView and fires here, but binder is
        // still null, so the actual turn-on reaches the service through the turn_on extra in
        // onResume.
        if (openTimeCount == 1) {
            mySwitch.setChecked(true);
        }
        // Must be set before setAdapter and setSelection so the callback they trigger is the one
        // that gets skipped.
        spinnerInitial = true;
        MySpinner spinner = (MySpinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_color, getResources().getStringArray(
                R.array.colors_array));
        adapter.setDropDownViewResource(R.layout.spinner_color);

        spinner.setAdapter(adapter);
        // Shows the FAQ page in a WebView inside a dialog; the isFinishing check avoids showing a
        // dialog on a closing activity.
        findViewById(R.id.btnFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(
                            SettingActivity.this);
                    WebView wv = new WebView(SettingActivity.this);
                    wv.loadUrl("https://s3.amazonaws.com/blue-monster/faq.zh.html");

                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Store links and the app-scheme link open outside the dialog with
                            // ACTION_VIEW; mailto links become a send intent carrying only the
                            // recipient; any other URL goes to the default handling, which keeps
                            // loading it inside the WebView.
                            if (url.contains("fb://") || url.contains("play.google.com/store")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                return true;
                            } else if (url.startsWith("mailto:")) {
                                MailTo mt = MailTo.parse(url);
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                                i.setType("message/rfc822");
                                startActivity(i);
                                return true;
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                    });
                    alert.setView(wv);
                    alert.setNegativeButton("OK", null);
                    alert.show();
                }
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view,
                                       int position, long id) {
                // The first callback follows the restored selection, so skipping it keeps a
                // restore from re-sending the color, rewriting preferences or logging a choice.
                if (spinnerInitial) {
                    spinnerInitial = false;
                } else {
                    if (position == 1) {
                        llAlarm.setVisibility(View.VISIBLE);
                    } else {
                        llAlarm.setVisibility(View.GONE);
                    }
                    // Position 7 is the custom color entry; index and color are saved only inside
                    // onColorSelected, so dismissing the picker leaves the saved choice unchanged.
                    if (position == 7) {

                        // Unchecking the switch fires its listener, which tells the service to
                        // turn off through the binder before the picker opens.
                        if (FilterService.filterIsOn) {
                            mySwitch.setChecked(false);
                        }

                        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(SettingActivity.this, 0xffffff, new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                // The mask drops the alpha byte and toHexString omits leading
                                // zeros, so the loop pads to six digits; for example 0xff00ff80
                                // gives "ff80", which becomes "00ff80".
                                String colorString = Integer.toHexString(0x00ffffff & color);
                                if (colorString.length() > 6) {
                                    colorString = colorString.substring(colorString.length() - 6);
                                } else if (colorString.length() < 6) {
                                    while (colorString.length() < 6) {
                                        colorString = "0" + colorString;
                                    }
                                }

                                if (binder != null) {
                                    binder.setScreenColor(colorString);
                                }
                                tvPurpose.setText(purposeArr[7]);
                                MySharedPreferences.putColorIndex(SettingActivity.this, 7);
                                MySharedPreferences.putColorString(SettingActivity.this, colorString);

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Color_Name", colorArr[7]);
                                FlurryAgent.logEvent("Choose_Color", params);
                            }
                        });
                        colorPickerDialog.show();
                    } else {
                        // The spinner position indexes COLOR_VALUE, purposeArr and colorArr in
                        // parallel, so all three must keep the spinner's entry order.
                        if (binder != null) {
                            binder.setScreenColor(MyConstants.COLOR_VALUE[position]);
                        }
                        tvPurpose.setText(purposeArr[position]);
                        MySharedPreferences.putColorIndex(SettingActivity.this, position);
                        MySharedPreferences.putColorString(SettingActivity.this, MyConstants.COLOR_VALUE[position]);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Color_Name", colorArr[position]);
                        FlurryAgent.logEvent("Choose_Color", params);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the saved color index; this selection produces the callback that spinnerInitial
        // skips.
        spinner.setSelection(MySharedPreferences.getColorIndex(SettingActivity.this));

        // One-time install request; the flag is saved right after the request is issued without
        // waiting for a response, so a failed request is not repeated.
        boolean hasSentBitly = MySharedPreferences.getHasSentBitly(SettingActivity.this);
        if (!hasSentBitly) {
            MyClient.get("http://bit.ly/BlueMonsterInstall", null, new AsyncHttpResponseHandler());
            MySharedPreferences.putHasSentBitly(SettingActivity.this, true);
        }

        // When no id is stored yet, the current time in milliseconds becomes the id and is saved,
        // so it is generated only once.
        String uuidString = MySharedPreferences.getUUID(SettingActivity.this);
        if (uuidString.length() == 0) {
            uuidString = String.valueOf(System.currentTimeMillis());
            MySharedPreferences.putUUID(SettingActivity.this, uuidString);
        }

        FlurryAgent.logEvent("Open_Setting_Page");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything in this block runs on each resume until the service has been started; after
        // that, resumes skip it, including the in-app promotion calls.
        if (!serviceStart) {
            if (checkHasSystemOverlayPermission()) {
                Intent i = new Intent(SettingActivity.this, FilterService.class);

                // First launch only: the extra asks the service to turn the filter on, because the
                // switch change made in onCreate could not reach a binder.
                if (openTimeCount == 1) {

                    i.putExtra("turn_on", true);
                }
                // Set before binding so onDestroy unbinds even if onServiceConnected never runs.
                serviceStart = true;

                // Starting the service keeps it running after this screen unbinds; binding
                // delivers MyBinder to conn.
                startService(i);
                Intent intent = new Intent(SettingActivity.this, FilterService.class);
                bindService(intent, conn, Context.BIND_AUTO_CREATE);
            } else {
                // Both buttons of the permission dialog finish the activity, so the check runs
                // again on the next launch.
                shouldRetry = true;
                FlurryAgent.logEvent("No_Overlay_Permission");
                NoPermissionAlertDialog().show();
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored id, with -1 meaning none, is fetched once and then reset, so later resumes
            // fall back to the general getIaa call.
            int iaaId = sp.getInt("iaaId", -1);
            if (iaaId != -1) {
                CommonLib.getIaaWithId(this, iaaId, new CommonLib.CommonLibIAACallback() {
                    @Override
                    public void onGetIAA(String url, String title) {
                        CommonLib.showIaa(SettingActivity.this, null, false);
                    }
                });
                sp.edit().putInt("iaaId", -1).apply();
            } else {
                CommonLib.getIaa(this, false, null, new CommonLib.CommonLibIAACallback() {
                    @Override
                    public void onGetIAA(String url, String title) {
                        CommonLib.showIaa(SettingActivity.this, null, false);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        FlurryAgent.logEvent("Close_Setting_Page");
        // serviceStart is set just before bindService, so the binding is released even if the
        // service disconnected or was never connected.
        if (serviceStart) {
            unbindService(conn);
        }
        super.onDestroy();
    }

    /**
     * Loads saved state into the views first and registers listeners afterwards, so restoring
     * checkboxes and the switch does not rewrite preferences, log events or call the service;
     * moving a listener above its setChecked would change that.
     */
    private void initView() {
        int intensity = MySharedPreferences.getAlpha(SettingActivity.this);
        // The percent is truncated to an int; with a maximum of 255, an intensity of 128 shows
        // 50%.
        tvIntensity.setText((int) (intensity * 100.0
                / MyConstants.INTENSITY_MAX)
                + "%");
        tvPurpose.setText(purposeArr[MySharedPreferences.getColorIndex(this)]);

        seekBar.setMax(MyConstants.INTENSITY_MAX);
        seekBar.setProgress(intensity);

        // Copies two saved options into static fields of FilterService each time this screen is
        // created.
        FilterService.showResetText = MySharedPreferences.getShowResetText(SettingActivity.this);
        FilterService.disableTouch = MySharedPreferences.getDisableTouchThrough(SettingActivity.this);

        cbAutoLaunch.setChecked(MySharedPreferences
                .getAutoLaunch(SettingActivity.this));
        // Tapping the label flips the checkbox; setChecked then fires the checkbox listener below,
        // which saves the new value.
        tvAutoLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean check = cbAutoLaunch.isChecked();
                if (!check) {
                    check = true;
                } else {
                    check = false;
                }
                cbAutoLaunch.setChecked(check);
            }
        });

        cbShowIcon.setChecked(MySharedPreferences.getShowIcon(SettingActivity.this));
        tvShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean check = cbShowIcon.isChecked();
                if (!check) {
                    check = true;
                } else {
                    check = false;
                }
                cbShowIcon.setChecked(check);
            }
        });

        cbAlarm.setChecked(MySharedPreferences.getAlarmStatus(SettingActivity.this));
        tvAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean check = cbAlarm.isChecked();
                if (!check) {
                    check = true;
                } else {
                    check = false;
                }
                cbAlarm.setChecked(check);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the drag ends, while onProgressChanged pushes each
                // step to the service as it happens.
                MySharedPreferences.putAlpha(SettingActivity.this, seekBar.getProgress());
                if (binder != null) {
                    binder.updateShowIcon();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (binder != null) {
                    // Progress is sent as a hex string, so 200 becomes "c8"; this also runs for
                    // setProgress calls made in code, such as from the service handler.
                    binder.changeAlpha(Integer.toString(progress, 16));
                }
                tvIntensity.setText((int) (progress * 100.0 / MyConstants.INTENSITY_MAX)
                        + "%");
            }
        });

        // Auto-launch is only persisted here; nothing is sent to the service.
        cbAutoLaunch
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MySharedPreferences.putAutoLaunch(SettingActivity.this,
                                isChecked);
                    }
                });

        cbShowIcon.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MySharedPreferences.putShowIcon(SettingActivity.this, isChecked);
                if (binder != null) {
                    binder.updateShowIcon();
                }

                Map<String, String> params = new HashMap<String, String>();
                if (isChecked) {
                    params.put("Show", "True");
                } else {
                    params.put("Show", "False");
                }
                FlurryAgent.logEvent("Set_Show_Icon", params);
            }
        });

        cbAlarm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MySharedPreferences.putAlarmStatus(SettingActivity.this, isChecked);

                Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                intent.setAction("ALARM_ADJUST_INTENSITY");
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this code and
                // action, and AlarmManager.cancel matches alarms by the same receiver and action,
                // so an alarm set on an earlier run can still be cancelled.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_ALARM, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                if (isChecked) {
                    // Schedule a daily alarm at the next 6:00
                    Calendar calendar = Calendar.getInstance();
                    // Only hour and minute are set, so seconds and milliseconds stay from now; at
                    // 07:30 the 06:00 of today has passed and a day is added, while at 05:10 the
                    // alarm fires today.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    long now = calendar.getTimeInMillis();
                    calendar.set(Calendar.HOUR_OF_DAY, 6);
                    calendar.set(Calendar.MINUTE, 0);
                    long t = calendar.getTimeInMillis();
                    if (now > t) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // RTC does not wake a sleeping device, and inexact repeating lets the system
                    // shift delivery; the alarm repeats once a day until cancelled.
                    alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                } else {
                    alarmManager.cancel(alarmIntent);
                }

                Map<String, String> params = new HashMap<String, String>();
                if (isChecked) {
                    params.put("status", "True");
                } else {
                    params.put("status", "False");
                }
                FlurryAgent.logEvent("Set_Alarm_Status", params);
            }
        });

        // Set before the listener is attached so that showing the current state does not send it
        // back to the service.
        if (FilterService.filterIsOn) {
            mySwitch.setChecked(true);
        }
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Permission is checked on every toggle; without it the change is not sent and the
                // dialog that opens ends the activity.
                if (!checkHasSystemOverlayPermission()) {
                    FlurryAgent.logEvent("No_Overlay_Permission");
                    NoPermissionAlertDialog().show();
                } else {
                    // Before binding, toggles are neither sent to the service nor logged.
                    if (binder != null) {
                        binder.setSwitch(isChecked);

                        Map<String, String> params = new HashMap<String, String>();
                        if (isChecked) {
                            params.put("State", "On");
                        } else {
                            params.put("State", "Off");
                        }
                        FlurryAgent.logEvent("Change_Switch_State", params);
                    }
                }
            }
        });
    }

    /**
     * Builds a plain-text share intent with a subject and the store link, and shows the system
     * chooser with no title.
     */
    private void showShareIntent() {
        String shareAppUrl = "https://play.google.com/store/apps/details?id=app.selnovia";
        String shareText = getResources().getString(
                R.string.recommendation1);
        String shareInviteText = getResources()
                .getString(R.string.recommendation2) + " \n" + shareAppUrl;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                shareInviteText);
        startActivity(Intent.createChooser(sharingIntent, null));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for share and exit; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_share:
                showShareIntent();

                Map<String, String> params = new HashMap<String, String>();
                params.put("From", "Action Bar");
                FlurryAgent.logEvent("Click_Share", params);
                break;

            case R.id.action_exit:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SettingActivity.this);
                builder.setMessage(getResources().getString(R.string.complete_close))
                        .setPositiveButton(
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog_positive,
                                            int id) {
                                        dialog_positive.cancel();
                                        // Stopping the started service does not destroy it while
                                        // this activity is still bound; finish leads to onDestroy,
                                        // which unbinds it.
                                        stopService(new Intent(SettingActivity.this,
                                                FilterService.class));

                                        Map<String, String> params_exit = new HashMap<String, String>();
                                        params_exit.put("From", "Action Bar");
                                        FlurryAgent.logEvent("Click_Exit", params_exit);
                                        finish();
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog_negative,
                                            int id) {
                                        dialog_negative.cancel();
                                    }
                                }).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * On releases before API 23 the overlay permission is granted at install time, so the manifest
     * check is enough there.
     */
    private boolean checkHasSystemOverlayPermission() {
        boolean canDrawOverlays;

        // Settings.canDrawOverlays is only available on API 23 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        } else {
            String permission = "android.permission.SYSTEM_ALERT_WINDOW";
            int res = checkCallingOrSelfPermission(permission);
            canDrawOverlays = (res == PackageManager.PERMISSION_GRANTED);
        }

        return canDrawOverlays;
    }

    /**
     * The dialog cannot be cancelled, and both buttons finish the activity, so the user leaves
     * this screen whatever they choose.
     */
    public AlertDialog NoPermissionAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                SettingActivity.this);
        builder.setMessage(R.string.error_no_system_overlay_permission)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        })
                .setPositiveButton(R.string.settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // API 23 and later open the overlay permission screen directly;
                                // older releases open the general settings screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    startActivity(new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                                } else {
                                    startActivity(new Intent(
                                            Settings.ACTION_SETTINGS));
                                }

                                dialog.cancel();
                                finish();
                            }
                        });
        return builder.create();
    }

    /**
     * Keeps binder in step with the connection and, once connected, gives the service a Messenger
     * for its updates.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (FilterService.MyBinder) service;

            // Receives state and intensity updates from the service
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // setChecked fires the switch listener, which sends the same state back to
                        // the service through setSwitch and logs a switch event.
                        case MyConstants.MSG_FILTER_ON:
                            mySwitch.setChecked(true);
                            break;
                        case MyConstants.MSG_FILTER_OFF:
                            mySwitch.setChecked(false);
                            break;
                        case MyConstants.MSG_SET_PERCENT:
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                // Both keys are needed; when the value differs, setProgress
                                // triggers onProgressChanged, which sends the alpha to the service
                                // and rewrites the label from the progress, replacing the percent
                                // shown just before.
                                if (bundle.containsKey("percent") && bundle.containsKey("intensity")) {
                                    int percent = bundle.getInt("percent");
                                    int intensity = bundle.getInt("intensity");

                                    tvIntensity.setText(percent + "%");
                                    seekBar.setProgress(intensity);
                                }
                            }
                            break;
                    }
                }
            };

            // The service reports state changes and intensity through this Messenger.
            binder.setMessenger(new Messenger(handler));
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop so the library can count the time this screen is visible.
        CommonLib.updateRateAppCountdownOnStart(this);
    }

    @Override
    protected void onStop() {
        // Called before super.onStop so it mirrors the order used in onStart.
        CommonLib.updateRateAppCountdownOnStop(this);
        super.onStop();
    }
}
