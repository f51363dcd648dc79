/*
 * Gathers facts about the app and device: app version, NFC and telephony support and display
 * metrics, read once into a lazily created singleton, plus static helpers for hardware
 * identifiers, the app label, and network and Bluetooth state. Instance data is fixed when the
 * first getInstance call constructs the object; the contexts passed to later calls are ignored.
 * getDeviceInfo builds one shared map from the static identifier lookups and keeps it across
 * calls, refilling only a missing IMEI. Most lookups catch their own exceptions and report missing
 * data as null or a fallback value instead of throwing.
 */
package com.selmeno.dmhubsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for Collecting system information
 *
 */
class SystemInfo {

    /**
     * Kept for the singleton's lifetime; the network, Bluetooth and operator queries use it long
     * after construction.
     */
    private final Context context;
    private final String osVersion;
    /**
     * Created at most once, under instanceLock, by getInstance.
     */
    private static SystemInfo instance;
    private static final Object instanceLock = new Object();
    private final String versionName;
    /**
     * Boxed so that null can signal that the package lookup failed, which is distinct from any
     * real version code.
     */
    private final Integer versionCode;
    /**
     * Null when hasSystemFeature could not be found or invoked, so callers get three states: true,
     * false or unknown.
     */
    private final Boolean nfcSupported;
    private final Boolean telephonySupported;
    /**
     * Filled once in the constructor; if no window service is available it keeps the default
     * values of a fresh DisplayMetrics.
     */
    private final DisplayMetrics displayMetrics;

    private SystemInfo(Context context) {
        this.context = context;
        // Falls back to "UNKNOWN" so getOsVersion never returns null.
        this.osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "UNKNOWN";

        // Determine version properties from app.
        PackageManager pm = this.context.getPackageManager();
        String versionName = null;
        Integer versionCode = null;
        try {
            // Flags 0 ask only for basic package info; if this throws, both version locals stay
            // null and a warning is logged.
            final PackageInfo pmInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
            versionName = pmInfo.versionName;
            versionCode = pmInfo.versionCode;
        } catch(Exception ex) {
            SdkLog.warn("JalriRoSDK.SysInfo", "System information constructed with a context that apparently doesn't exist.");
        }
        // The try/catch writes locals and copies them here, because a final field must be assigned
        // exactly once on every path.
        this.versionName = versionName;
        this.versionCode = versionCode;

        // Determine via reflection whether NFC and telephony features are supported.
        Boolean nfcSupported = null;
        Boolean telephonySupported = null;
        final Class pmClass = pm.getClass();
        Method hasSystemFeatureMethod = null;
        try {
            // If the method is missing, hasSystemFeatureMethod stays null, the feature checks are
            // skipped, and both flags stay null.
            hasSystemFeatureMethod = pmClass.getMethod("hasSystemFeature", String.class);
        } catch (NoSuchMethodException ex) { }
        if (hasSystemFeatureMethod != null) {
            try {
                // invoke returns Object, hence the casts. If this call succeeds and the next one
                // throws, nfcSupported keeps its value while telephonySupported stays null.
                nfcSupported = (Boolean) hasSystemFeatureMethod.invoke(pm, "android.hardware.nfc");
                telephonySupported = (Boolean) hasSystemFeatureMethod.invoke(pm, "android.hardware.telephony");
            } catch (Exception e) {
                SdkLog.warn("JalriRoSDK.SysInfo", "System version appeared to support PackageManager.hasSystemFeature, but we were unable to call it.");
            }
        }
        this.nfcSupported = nfcSupported;
        this.telephonySupported = telephonySupported;

        this.displayMetrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            // getMetrics fills the passed object in place, so the final field is filled without
            // being reassigned.
            wm.getDefaultDisplay().getMetrics(this.displayMetrics);
        }
    }

    /**
     * Returns the shared SystemInfo instance, creating it from the given context on first use.
     */
    static SystemInfo getInstance(Context context) {
        // The null check and the construction run under the same lock, so concurrent first calls
        // still build only one instance.
        synchronized (instanceLock) {
            if(instance == null) {
                instance = new SystemInfo(context);
            }
        }
        return instance;
    }

    /** Determine whether or not the application has the specified permission. */
    private static boolean hasPermission(Context context, String permission) {
        // True only when the permission is granted to the calling process or to this app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /* Cached application label, loaded on first request. */
    private static String appLabel;
    private static final Object labelLock = new Object();

    /**
     * Retrieves the "application label" (application name) for this application by looking up
     * the label resource. The result is cached after the first call.
     * @param context The context to access the application label of.
     * @return The application label for the application, or "" if the label could not be retrieved.
     **/
    static String getAppLabel(Context context) {
        // Runs the lookup once; a failure caches "", which is non-null, so failed lookups are
        // never retried.
        synchronized (labelLock) {
            if(appLabel == null) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pmInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    // labelRes is a resource id; when the label is not a string resource it is 0,
                    // getString throws, and the catch stores "".
                    CharSequence label = context.getResources().getString(pmInfo.applicationInfo.labelRes);
                    appLabel = label.toString();
                } catch (Exception ex) {
                    appLabel = "";
                }
            }
        }
        return appLabel;
    }

    /* Cached device information map, built on first request. */
    private static Map<String, String> deviceInfoCache = null;
    private static final Object deviceInfoLock = new Object();

    /**
     * Collects information on this device; the IMEI is retried on later calls while missing.
     * @param context The context used to query the device.
     * @return The device information
     **/
    static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> di;
        synchronized (deviceInfoLock) {
            // The first call builds the map. The identifier keys "imei", "serial", "androidId" and
            // "mac" are added only when their lookup returns non-null, so they may be absent.
            if(deviceInfoCache == null) {
                deviceInfoCache = new HashMap<String, String>();
                deviceInfoCache.put("os", "Android");
                String _imei = getImei(context);
                if (_imei != null) deviceInfoCache.put("imei", _imei );
                if (getSerialNumber() != null) deviceInfoCache.put("serial", getSerialNumber() );
                if (getAndroidId(context) != null) deviceInfoCache.put("androidId", getAndroidId(context) );
                if (getMacAddress( context ) != null) deviceInfoCache.put("mac", getMacAddress( context ) );
                // These three keys are always present, using "UNKNOWN" when the build field is
                // null.
                deviceInfoCache.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "UNKNOWN");
                deviceInfoCache.put("brand", Build.BRAND != null ? Build.BRAND : "UNKNOWN");
                deviceInfoCache.put("model", Build.MODEL != null ? Build.MODEL : "UNKNOWN");
            } else if (deviceInfoCache.get("imei") == null ) {
                String _imei = getImei(context);
                if (_imei != null) deviceInfoCache.put("imei", _imei);
            }
            // The cache itself is returned, so every caller gets the same map object, including an
            // IMEI added by a later call.
            di = deviceInfoCache;
        }
        return di;
    }

    /**
     * Returns the device IMEI, or null when permission, telephony service or both lookups fail, or
     * when the value is blank or the all-zero sentinel.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getImei(Context context) {
        String _imei = null;
        try {
            // Without READ_PHONE_STATE the IMEI is not retrieved.
            if(hasPermission(context, Manifest.permission.READ_PHONE_STATE) == false){
                return  null;
            }

            // Attempt to retrieve the IMEI using the TelephonyManager
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;

            // getDeclaredMethod looks only at methods declared directly on the runtime class, not
            // inherited ones; if it finds none, the catch leaves _imei null for the fallback.
            try {
                // Try to get it via reflection method and return if it's successful
                Method getImei = tm.getClass().getDeclaredMethod("getImei");
                _imei = (String)getImei.invoke(tm);
            } catch ( Exception e ) {
                // Will try again below
            }

            if ( _imei == null ) {
                // Fall back to getDeviceId
                try {
                    // Used only when the reflective call produced nothing; its exceptions are
                    // swallowed, leaving null.
                    _imei = tm.getDeviceId();
                } catch (Exception e) {
                    // Ignore
                }
            }

        } catch (Exception ex) {
            _imei = null;
        }

        if (_imei == null) {
            return null;
        }
        // An all-zero IMEI is reported as null
        String _imei_trimmed = _imei.trim();
        // Blankness is tested on the trimmed value, but the zero comparison and the returned value
        // use the original string, so " 123 " is returned with its spaces.
        if (_imei_trimmed.isEmpty() || _imei.equals("000000000000000")) {
            return null;
        }
        return _imei;

    }

    /**
     * Reads ANDROID_ID from secure settings; an exception, null or an empty string all become
     * null.
     */
    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            androidId = null;
        }
        // If the android id is null or empty, return null instead
        if (androidId == null || androidId.isEmpty()) {
            return null;
        } else {
            return androidId;
        }
    }

    /* Returns the WiFi MAC address (requires `ACCESS_WIFI_STATE`), falling back to the hardware
       address of the WiFi network interface. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getMacAddress(Context context) {
        // Both paths below compare against this placeholder and treat a match as no address.
        String repWiFi = "02:00:00:00:00:00";

        // Try to request the WiFi MAC address using the WiFi manager.
        try {
            // The WifiManager is taken from the application context; if it is null or
            // ACCESS_WIFI_STATE is missing, this path is skipped.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                // getConnectionInfo may return null on some systems
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if(wifiInfo != null) {
                    // The placeholder address counts as not available.
                    String wiFiMAC = wifiInfo.getMacAddress();
                    if( (wiFiMAC != null) && (!repWiFi.equals(wiFiMAC))  ) {
                        return wiFiMAC;
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Otherwise, parse the interface list.
        String _wiFiMAC = getInterfaceMacAddress(context);

        // The same placeholder filter is applied to the interface result before it is returned.
        if(( _wiFiMAC == null ) || ( repWiFi.equals(_wiFiMAC) ) ) {
            _wiFiMAC = null;
        }

        return _wiFiMAC;

    }

    /**
     * Reads the hardware address of the WiFi network interface, formatted as colon-separated hex.
     * @return The address, or null if it is not available.
     */
    @SuppressLint("PrivateApi")
    private static String getInterfaceMacAddress(Context context) {

        // Without INTERNET the interface list is not read, and null is returned.
        if (!hasPermission(context, Manifest.permission.INTERNET)) {
            return null;
        }

        // Kept as the interface name when reading the wifi.interface system property by reflection
        // fails.
        String defIf = "wlan0";
        try {
            Class p = Class.forName("android.os.SystemProperties");
            Method m = p.getDeclaredMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored; p stands in for it.
            defIf = (String)m.invoke(p, "wifi.interface");
        } catch (Exception ex) {
            // intentionally NOP
        }

        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                // The first interface whose name matches decides the result; if it has no hardware
                // address, null is returned without checking the others.
                if( ni.getName().equalsIgnoreCase( defIf ) ) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac == null || mac.length == 0){
                        return null;
                    }
                    StringBuilder buildAddress = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints each byte as two uppercase hex digits, with negative bytes
                        // taken as unsigned; e.g. {0x0A, (byte)0xFF} builds "0A:FF:".
                        buildAddress.append(String.format("%02X:", b));
                    }
                    if (buildAddress.length() > 0) {
                        // Drops the trailing colon, turning "0A:FF:" into "0A:FF".
                        buildAddress.deleteCharAt(buildAddress.length()-1);
                    } else {
                        return null;
                    }
                    return buildAddress.toString();
                }
            }
        } catch (Exception ex) {
        }
        // Reached when no interface name matches or enumeration throws.
        return null;
    }

    /**
     * Returns the device serial from Build.SERIAL or the ro.serialno system property, or null when
     * neither gives a usable value.
     */
    @SuppressLint({"PrivateApi", "HardwareIds"})
    private static String getSerialNumber() {
        String serialNumber = null;
        try {
            // From API 26 (O) on, Build.SERIAL is skipped and the system property below is read
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = null;
            } else {
                serialNumber = Build.SERIAL;
            }
            // If none of the methods above worked, try the SystemProperties method
            if(serialNumber == null) {
                Class c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                // Read by reflection on the static SystemProperties.get; any failure is caught and
                // leaves the current value.
                serialNumber = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception ignored) {
            // go with null
        }
        // Null, empty and the literal "unknown" all map to null, so callers see a single "missing"
        // value.
        return (serialNumber == null || serialNumber.isEmpty() || "unknown".equals(serialNumber)
            ? null
            : serialNumber
        );
    }

    String getOsVersion() {
        return this.osVersion;
    }

    @SuppressLint("MissingPermission")
    boolean isNetworkConnected(boolean wifiNetwork) {
        try {
            if(hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == false) {
                // Without ACCESS_NETWORK_STATE, or with no ConnectivityManager, the method assumes
                // a connection and returns true; exceptions return false.
                SdkLog.error(android.Manifest.permission.ACCESS_NETWORK_STATE, "JalriRoSDK will not be able to get network status, will assume we are wifi mode!");

                return true;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) return true;

            // Return false if there is no network found
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            if (network == null) {
                return false;
            }
            // Return false if there is a network but not connected or connecting
            if (network.isConnectedOrConnecting() == false) {
                return false;
            }
            // Return true if network connectivity issues doesn't matter
            if (wifiNetwork == false){
                return true;
            }

            // Wifi connectivity matters
            // Return true if wifi is connected or connecting otherwise return false
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A missing WiFi NetworkInfo counts as not connected.
            if (wifi != null) {
                NetworkInfo.State state = wifi.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null when the package lookup in the constructor failed.
     */
    String getVersionName() { return this.versionName; }

    Integer getVersionCode() { return this.versionCode; }

    /**
     * Null means unknown, not unsupported; see nfcSupported.
     */
    Boolean hasNfc() {
        return this.nfcSupported;
    }

    Boolean hasTelephony() {
        return this.telephonySupported;
    }

    /**
     * Returns the stored object itself, so every caller shares the one filled at construction.
     */
    DisplayMetrics getDisplayMetrics() {
        return this.displayMetrics;
    }

    /**
     * Returns null only when no telephony service exists; no permission is checked here.
     */
    String getNetworkOperatorName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkOperatorName();
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    Boolean isBluetoothEnabled() {
        // Null means unknown: BLUETOOTH is not granted, there is no default adapter, or the call
        // threw. This is distinct from false, which means the adapter is off.
        Boolean isEnabled = null;
        try {
            if (hasPermission(context, Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    isEnabled = bluetoothAdapter.isEnabled();
                }
            }
        } catch (Exception ignored) { }

        return isEnabled;
    }

    String getBluetoothType() {
        String bt = "none";
        // The API 18 check runs first; on older levels, or when LE is absent, the plain Bluetooth
        // feature decides between "classic" and "none".
        if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bt = "ble";
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            bt = "classic";
        }
        return bt;
    }

    /**
     * Returns "none", "wifi", "2G", "3G", "4G" or "mobile"; returns null when ACCESS_NETWORK_STATE
     * is missing, there is no ConnectivityManager, or an exception occurs.
     */
    @SuppressLint("MissingPermission")
    String getNetworkType() {
        String networkType = null;
        try {
            if(hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == false) {
                // After logging, control falls through to return networkType, which is still null.
                SdkLog.error(android.Manifest.permission.ACCESS_NETWORK_STATE, "JalriRoSDK will not be able to get network status!");
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager == null) return null;

                // Return none if there is no network
                NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                if (network == null) {
                    return "none";
                }

                // Return none if there is a network but not connected or connecting
                if (!network.isConnectedOrConnecting()) {
                    return "none";
                }

                // WiFi is checked before mobile, so "wifi" wins when both are connected.
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (wifi != null) {
                    NetworkInfo.State state = wifi.getState();
                    if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                        return "wifi";
                    }
                }

                NetworkInfo _mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (_mobile != null) {
                    NetworkInfo.State state = _mobile.getState();
                    // The switch below reads the active network's subtype; this mobile subtype
                    // name is used only in the default branch.
                    String network_type_description = _mobile.getSubtypeName();
                    if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                        // Maps known subtypes to generations, e.g. NETWORK_TYPE_LTE gives "4G",
                        // NETWORK_TYPE_HSPAP gives "3G" and NETWORK_TYPE_EDGE gives "2G".
                        switch (network.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = "4G";
                                break;
                            default:

                                // An unlisted subtype whose name matches WCDMA, TD-SCDMA or
                                // CDMA2000 (ignoring case) becomes "3G"; any other name gives
                                // "mobile".
                                if (network_type_description.equalsIgnoreCase("WCDMA") || network_type_description.equalsIgnoreCase("TD-SCDMA") || network_type_description.equalsIgnoreCase("CDMA2000")) {
                                    networkType = "3G";
                                } else {
                                    networkType = "mobile";
                                }
                                break;
                        }
                    } else {
                        // An active network that is connected but is neither WiFi nor mobile ends
                        // here and is reported as "none".
                        return "none";
                    }
                } else {
                    return "none";
                }

            }
        } catch (Exception ignored) {
            return null;
        }

        return networkType;
    }
}
