/*
 * Mutable holder for one client's identity and connection settings: user id, appkey, token,
 * device, HTTP server and MQTT broker addresses, ip, MQTT client id and a local max version.
 * Fields are set through the setters and read by MessageCreater when it builds handshake,
 * keepalive, disconnect and JSON messages. The fields that start as empty strings keep their
 * getters from returning null unless a caller sets null. version, _userName, _portraitUri and
 * _mqtt_clientId start as null.
 */
package cn.lorrolor.network.imInf.config;

public class NIMClientConfig {
    /**
     * Leaves every field at its declared default; values arrive only through the setters or the
     * public fields.
     */
    public NIMClientConfig() {

    }

    private int connectionType = 0;// 联网类型
    private String version; // 版本号
    private String _userId = ""; // 用户id
    private String _appkey = ""; // appkey
    private String _token = ""; // token
    /**
     * Public and replaceable through set_device. MessageCreater calls toString on it for every
     * handshake, so it must stay non-null once messages are built.
     */
    public Device _device = new Device(); // 设备类
    private String _http_serverUrl = ""; // Http Server地址
    private String _mqtt_brokerUrl = ""; // mqtt broker地址
    private String ip = ""; // ip地址

    private String _userName;
    private String _portraitUri;

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads, and a single
     * 64-bit read or write is never torn. A read followed by a write is still two separate steps.
     */
    public volatile long _localMaxVersion = 0;
    private String _mqtt_clientId;

    public long get_localMaxVersion() {
        return _localMaxVersion;
    }

    public String get_mqtt_clientId() {
        return _mqtt_clientId;
    }

    public String get_http_serverUrl() {
        return _http_serverUrl;
    }

    public String get_userId() {
        return _userId;
    }

    public String get_userName() {
        return _userName;
    }

    public void set_userName(String userName) {
        this._userName = userName;
    }

    public String get_appkey() {
        return _appkey;
    }

    public void set_appkey(String _appkey) {
        this._appkey = _appkey;
    }

    public String get_token() {
        return _token;
    }

    public void set_token(String _token) {
        this._token = _token;
    }

    public String get_portraitUri() {
        return _portraitUri;
    }

    public void set_portraitUri(String portraitUri) {
        this._portraitUri = portraitUri;
    }

    public Device get_device() {
        return _device;
    }

    public void set_device(Device device) {
        this._device = device;
    }

    public String get_mqtt_brokerUrl() {
        return _mqtt_brokerUrl;
    }

    public void set_mqtt_brokerUrl(String mqtt_brokerUrl) {
        this._mqtt_brokerUrl = mqtt_brokerUrl;
    }

    public void set_userId(String userId) {
        this._userId = userId;
    }

    public void set_http_serverUrl(String http_serverUrl) {
        this._http_serverUrl = http_serverUrl;
    }

    public void set_localMaxVersion(long localMaxVersion) {
        this._localMaxVersion = localMaxVersion;
    }

    public void set_mqtt_clientId(String mqtt_clientId) {
        this._mqtt_clientId = mqtt_clientId;
    }

    @Override
    public String toString() {
        // Lists every field except connectionType and version, and prints _token in full.
        return "NIMClientConfig [_userId=" + _userId + ", _userName=" + _userName + ", _appkey=" + _appkey + ", _token=" + _token + ", _portraitUri=" + _portraitUri + ", _device=" + _device + ", _http_serverUrl="
                + _http_serverUrl + ", _mqtt_brokerUrl=" + _mqtt_brokerUrl + ", ip=" + ip + ", _localMaxVersion=" + _localMaxVersion + ", _mqtt_clientId=" + _mqtt_clientId + "]";
    }

}
