/*
 * Public static entry points of the tracking library, all working through one core object held in
 * a static field. init must run first: until then the identity getters return null and the other
 * calls do nothing but, at most, log a warning. Event and view calls reject null or empty names
 * before they check initialization, and push-service callbacks are passed to the core unchanged.
 */
package com.selmeno.dmhubsdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class JalriRoSDK {

	private static final String LOGTAG = "JalriRoSDK";

	/**
	 * Set by init; every other method checks it for null before using it.
	 */
	private static JalriRoCore sCore;

	private JalriRoSDK() {
	}

	/**
	 * Returns the identity held before clearing, or null when not initialized; clearing passes a
	 * null type and a null value to the core.
	 */
	public static JalriRoIdentity clearIdentity() {
		JalriRoIdentity old = null;

		if (sCore != null) {
			old = sCore.getIdentity();
			sCore.setIdentity(null, null);
		}

		return old;
	}

	public static JalriRoIdentity currentIdentity() {
		return sCore != null ? sCore.getIdentity() : null;
	}

	public static void init(Context context) {
		sCore = JalriRoCore.getInstance(context);
	}

	private static void init(Context context, String accountId, String accountSecret) {
		sCore = JalriRoCore.getInstance(context, accountId, accountSecret);
	}

	/**
	 * The development-mode flag is ignored; this behaves exactly like init(Context).
	 */
	@Deprecated
	public static void init(Context context, boolean isDevelopmentMode) {
		init(context);
	}

	private static boolean isAppInForeground() {
		return sCore != null && sCore.isForeground();
	}

	public static void onGeTuiNotificationMessageArrived(String title, String message) {
		if (sCore != null) {
			sCore.sendGetuiNotification(title, message);
		}
	}

	public static void onGeTuiReceiveClientId(String clientId) {
		if (sCore != null) {
			sCore.setGetuiPushInfo(clientId);
		}
	}

	public static void onGeTuiReceiveMessageData(String appId, String deviceToken, byte[] renderData) {
		if (sCore != null) {
			sCore.sendGetuiNotification(appId, deviceToken, renderData);
		}
	}

	public static void onJPushReceiveBroadcast(Intent intent) {
		if (sCore != null) {
			sCore.handleJpushNotification(intent);
		}
	}

	/**
	 * Unlike clearIdentity, this lets the core clear the identity and returns nothing.
	 */
	public static void reset() {
		if (sCore != null) {
			sCore.clearIdentity();
		}
	}

	private static void reset(String accountId, String accountSecret) {
		if (sCore != null) {
			sCore.reset(accountId, accountSecret);
		}
	}

	/**
	 * Unlike the track calls, identity values are not checked for null or empty before they reach
	 * the core.
	 */
	public static void setIdentity(String identifierType, String contactId) {
		if (sCore != null) {
			sCore.setIdentity(identifierType, contactId);
		} else {
			SdkLog.warn(LOGTAG, "Please don't set identity before initialized! Ignore set identity with type(" + identifierType + ") and value(" + contactId + ")");
		}
	}

	public static void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		if (sCore != null) {
			sCore.setSocketFactory(sslSocketFactory);
		} else {
			SdkLog.warn(LOGTAG, "Please don't set SSLSocketFactory before initialized! Ignore set SSLSocketFactory with " + sslSocketFactory);
		}
	}

	public static void track(String eventName) {
		// An empty name is rejected with an error log even before init, so such a call never
		// reaches the core.
		if (eventName == null || eventName.isEmpty()) {
			SdkLog.error(LOGTAG, "Please don't track event with empty eventId!");
			return;
		}

		if (sCore != null) {
			// Both name-based overloads pass false as the third argument; the Map overload uses a
			// separate two-argument core method.
			sCore.track(eventName, null, false);
		} else {
			SdkLog.warn(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventName + ")");
		}
	}

	public static void track(String eventName, JSONObject properties) {
		if (eventName == null || eventName.isEmpty()) {
			SdkLog.error(LOGTAG, "Please don't track event with empty eventId!");
			return;
		}

		if (sCore != null) {
			sCore.track(eventName, properties, false);
		} else {
			SdkLog.warn(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventName + ") and properties json: " + properties);
		}
	}

	public static void trackExitView(String viewName) {
		if (viewName == null || viewName.isEmpty()) {
			SdkLog.error(LOGTAG, "Please don't track exit view with empty viewName!");
			return;
		}

		if (sCore != null) {
			sCore.trackExitView(viewName);
		} else {
			SdkLog.warn(LOGTAG, "Please don't track exit view before initialized! Ignore track exit view with viewName(" + viewName + ")");
		}
	}

	public static void trackMap(String eventName, Map<String, Object> properties) {
		if (eventName == null || eventName.isEmpty()) {
			SdkLog.error(LOGTAG, "Please don't track event with empty eventId!");
			return;
		}

		if (sCore != null) {
			sCore.track(eventName, properties);
		} else {
			SdkLog.warn(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventName + ") and properties map: " + properties);
		}
	}

	public static void trackOpenView(String viewName) {
		if (viewName == null || viewName.isEmpty()) {
			SdkLog.error(LOGTAG, "Please don't track open view with empty viewName!");
			return;
		}

		if (sCore != null) {
			sCore.trackOpenView(viewName);
		} else {
			SdkLog.warn(LOGTAG, "Please don't track open view before initialized! Ignore track open view with viewName(" + viewName + ")");
		}
	}

	/**
	 * A type-and-value pair that apps can only read; only code in this package can create or
	 * change it.
	 */
	public static class JalriRoIdentity {
		private String type;
		private String value;

		JalriRoIdentity(String type, String value) {
			this.type = type;
			this.value = value;
		}

		void update(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}
}
