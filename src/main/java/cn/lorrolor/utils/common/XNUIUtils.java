/*
 * Static helpers for a chat UI: dp/pixel conversion, a screen size read once and cached in a
 * static array, timestamp formatting, pausing other apps' music and a process-wide circle flag.
 * All state is static, so a value set or cached by one caller is seen by every other caller in the
 * process.
 */
package cn.lorrolor.utils.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.DisplayMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机屏幕相关utils
 */
public class XNUIUtils {

	private static boolean _isCircle = true;
	private static boolean isGotFromLocal = false;

	private static int[] deviceWidthHeight = new int[2];//0表示width，1表示height
	private  Map<String , String > _xnconfigmap  = new HashMap<String, String>();

	/**
	 * 检查是否需要重新初始化
	 */
	public static boolean checkNeedReInit(Context mContext,
										  boolean _isChatting, String converId, int notifyMsgLorrolor) {
		// Returns false whatever the arguments are.
		return false;
	}

	/**
	 * 生成当前时间戳
	 *
	 * @throws ParseException
	 */
	public static String getTime() throws ParseException {
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String hehe = formatter.format(date);
		// Formatting to whole seconds and parsing back drops the milliseconds, so a clock reading
		// ending in .750 s yields a value ending in 000.
		Date date1 = formatter.parse(hehe);
		return date1.getTime() + "";
	}

	/**
	 * 根据时间戳计算消息发送时间
	 */

	public static String getTimeFromStr(String ltime) {
		String time = "";
		// A null input formats the current time; a non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		if (ltime == null) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm");
			time = sDateFormat.format(new Date());
		} else {
			Long l = Long.parseLong(ltime);
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			Date d1 = new Date(l);
			time = sdf.format(d1);
		}
		return time;
	}

	/**
	 * 暂停后台音乐播放
	 */
	public static void stopBackMusic(Context mContext) {
		mContext = mContext.getApplicationContext();
		String command = "command";
		String music = "com.android.music.musicservicecommand";
		String mPusestate = "pause";
		AudioManager am = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			// 当前是否正在播放music
			boolean isMusicActive = am.isMusicActive();
			if (isMusicActive) { // 如果在播放中
				// Transient audio focus is requested with no listener, and the pause broadcast
				// goes out only while music is active.
				am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				Intent intent = new Intent(music);
				intent.putExtra(command, mPusestate);
				mContext.sendBroadcast(intent);
			}
		}
	}

	public static void setCircle(Context context, boolean isCircle) {
		_isCircle = isCircle;
	}

	public static boolean isCircle(Context context) {
		// isGotFromLocal is set the first time this is read while the flag is false; the returned
		// value depends only on what setCircle stored, which starts as true.
		if (!_isCircle && !isGotFromLocal) {
			isGotFromLocal = true;
		}
		return _isCircle;
	}

	public static int[] getDevicePixelInfo(Context context) {
		// Filled on the first call and shared afterwards. The context must be an Activity or the
		// cast throws, and a caller writing into the returned array changes the cache.
		if (deviceWidthHeight[0] == 0 && deviceWidthHeight[1] == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			deviceWidthHeight[0] = dm.widthPixels;
			deviceWidthHeight[1] = dm.heightPixels;
		}
		return deviceWidthHeight;
	}

	public static int dip2px(Context context, float dpValue) {
		float sNoncomapatDensity = XNScreenTool.targetDensity;
		// XNScreenTool.targetDensity is used when nonzero, otherwise the system density. At
		// density 2.75, 10 dp gives 27.5, truncated to 27.
		if(sNoncomapatDensity == 0){
			final float scale = context.getResources().getDisplayMetrics().density;
			sNoncomapatDensity = scale;
		}
		return (int) (dpValue * sNoncomapatDensity);
	}
	public static int dp2px(Context context, float dpVal) {
		float sNoncomapatDensity = XNScreenTool.targetDensity;
		if(sNoncomapatDensity == 0){
			final float scale = context.getResources().getDisplayMetrics().density;
			sNoncomapatDensity = scale;
		}
		return (int) (dpVal * sNoncomapatDensity);
	}

	public static int px2dip(Context context, float pxValue) {
		float sNoncomapatDensity = XNScreenTool.targetDensity;
		if(sNoncomapatDensity == 0){
			final float scale = context.getResources().getDisplayMetrics().density;
			sNoncomapatDensity = scale;
		}
		// Division truncates too: 27 px at density 2.75 gives 9.8, returned as 9, so dip2px and
		// px2dip do not round-trip exactly.
		return (int) (pxValue / sNoncomapatDensity);
	}


}
