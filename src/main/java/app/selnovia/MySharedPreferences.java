/*
 * Wraps one private SharedPreferences file, MY_SETTING, with a static getter and setter for each
 * setting. Nothing is held in this class, so every call opens the file by name, and each getter
 * falls back to its DEFAULT_ constant while the key has never been written. Setters write one key
 * and commit, so a read right after a put returns the new value.
 */
package app.selnovia;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	/**
	 * Public so other code can open the same file directly; the key names below are private and
	 * used only here.
	 */
	public final static String FILE_SETTING = "MY_SETTING";
	private final static String DEFAULT_COLOR_STRING = "FFC800";
	private final static String KEY_COLOR_STRING = "colorstring";
	private final static String KEY_COLOR_INDEX = "colorindex";
	private final static String KEY_ALPHA = "alpha";
	private final static String KEY_HAS_SENT_BITLY = "hassentbitly";
	private final static String KEY_DISABLE_TOUCH_THROUGH = "disabletouchthrough";
	private final static String KEY_SHOW_RESET_TEXT = "showresettext";
	private final static String KEY_AUTO_LAUNCH = "autolaunch";
	private final static String KEY_SHOW_ICON = "showicon";
	private final static String KEY_ALARM_STATUS = "alarmstatus";
	private final static String KEY_OPENTIMECOUNT = "opentimecount";
	private final static String KEY_UUID = "uuid";

	/**
	 * DEFAULT_COLOR_STRING equals MyConstants.COLOR_VALUE[0], the entry at this default index.
	 */
	private final static int DEFAULT_COLOR_INDEX = 0;
	/**
	 * The alpha is on FilterService's 0..INTENSITY_MAX scale, so this default shows as 50% and
	 * becomes hex "64".
	 */
	private final static int DEFAULT_ALPHA = 100;
	private final static int DEFAULT_OPENTIMECOUNT = 0;
	private final static boolean DEFAULT_HAS_SENT_BITLY = false;
	private final static boolean DEFAULT_DISABLE_TOUCH_THROUGH = false;
	private final static boolean DEFAULT_SHOW_RESET_TEXT = true;
	private final static boolean DEFAULT_AUTO_LAUNCH = true;
	private final static boolean DEFAULT_SHOW_ICON = true;
	private final static boolean DEFAULT_ALARM_STATUS = false;
	private final static String DEFAULT_UUID = "";

	/**
	 * FilterService uses this as the six RRGGBB hex digits of the overlay; a value of any other
	 * length makes Color.parseColor fail there.
	 */
	public static String getColorString(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return  settings.getString(KEY_COLOR_STRING, DEFAULT_COLOR_STRING);
	}

	public static void putColorString(Context ctx, String newColorString) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_COLOR_STRING, newColorString);
		// commit writes to storage synchronously on the calling thread; every setter below repeats
		// this edit, put, commit pattern.
		editor.commit();
	}

	/**
	 * Index and color string are separate keys; writing one does not update the other.
	 */
	public static int getColorIndex(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getInt(KEY_COLOR_INDEX, DEFAULT_COLOR_INDEX);
	}

	public static void putColorIndex(Context ctx, int newColorIndex) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_COLOR_INDEX, newColorIndex);
		editor.commit();
	}

	/**
	 * FilterService reads this on every intensity step and notification refresh and derives the
	 * displayed percent from it.
	 */
	public static int getAlpha(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getInt(KEY_ALPHA, DEFAULT_ALPHA);
	}

	/**
	 * No range check here; callers must keep the value within 0..255, because FilterService turns
	 * it into two hex digits, and the intensity methods write values from 0 to INTENSITY_MAX.
	 */
	public static void putAlpha(Context ctx, int newAlpha) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_ALPHA, newAlpha);
		editor.commit();
	}


	/**
	 * Boolean flags read as their DEFAULT_ constants while unset.
	 */
	public static boolean getHasSentBitly(Context ctx) { 
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_HAS_SENT_BITLY, DEFAULT_HAS_SENT_BITLY);
	}

	public static void putHasSentBitly(Context ctx, boolean newHasSentBitly) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_HAS_SENT_BITLY, newHasSentBitly);
		editor.commit();
	}

	/**
	 * Defaults to false, the same as the initial value of FilterService.disableTouch.
	 */
	public static boolean getDisableTouchThrough(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_DISABLE_TOUCH_THROUGH, DEFAULT_DISABLE_TOUCH_THROUGH);
	}

	public static void putDisableTouchThrough(Context ctx, boolean newDisableTouchThrough) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_DISABLE_TOUCH_THROUGH, newDisableTouchThrough);
		editor.commit();
	}

	/**
	 * Defaults to true, the same as the initial value of FilterService.showResetText.
	 */
	public static boolean getShowResetText(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_SHOW_RESET_TEXT, DEFAULT_SHOW_RESET_TEXT);
	}

	public static void putShowResetText(Context ctx, boolean newShowResetText) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_SHOW_RESET_TEXT, newShowResetText);
		editor.commit();
	}

	public static boolean getAutoLaunch(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_AUTO_LAUNCH, DEFAULT_AUTO_LAUNCH);
	}

	public static void putAutoLaunch(Context ctx, boolean newAutoLaunch) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_AUTO_LAUNCH, newAutoLaunch);
		editor.commit();
	}

	/**
	 * When false, FilterService still posts its notification, but with a transparent icon and
	 * minimum priority.
	 */
	public static boolean getShowIcon(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_SHOW_ICON, DEFAULT_SHOW_ICON);
	}

	public static void putShowIcon(Context ctx, boolean newShowIcon) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_SHOW_ICON, newShowIcon);
		editor.commit();
	}

	public static boolean getAlarmStatus(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_ALARM_STATUS, DEFAULT_ALARM_STATUS);
	}

	public static void putAlarmStatus(Context ctx, boolean newAlarmStatus) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_ALARM_STATUS, newAlarmStatus);
		editor.commit();
	}

	public static String getUUID(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getString(KEY_UUID, DEFAULT_UUID);
	}

	public static void putUUID(Context ctx, String newUUID) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_UUID, newUUID);
		editor.commit();
	}

	/**
	 * Unset reads as 0.
	 */
	public static int getOpenTimeCount(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		return settings.getInt(KEY_OPENTIMECOUNT, DEFAULT_OPENTIMECOUNT);
	}

	/**
	 * Stores the count as given; any increment is left to the caller, which must read, add and
	 * put.
	 */
	public static void putOpenTimeCount(Context ctx, int newOpenTimeCount) {
		SharedPreferences settings = ctx.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_OPENTIMECOUNT, newOpenTimeCount);
		editor.commit();
	}
}
