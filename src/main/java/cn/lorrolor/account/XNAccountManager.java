package cn.lorrolor.account;

import android.net.Uri;
import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.servercenter.NServersManager;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号中心: 访客 (带用户id) 和游客 (用户id为空) 登录, 得到 ntid (IM 用户id) 和 token.
 *
 * Protocol, against the server list's "NTAccountCenter-Visitant" httpServer ({acc} below, key httpServer_acount):
 * <pre>
 *   login       GET {acc}/account/login?siteid={siteId}&amp;userid={userId}&amp;username={userName}&amp;deviceid={machineId}
 *               userid and username empty = guest login (the server keeps one guest per siteid + deviceid).
 *               Reply: {"ntid":"...","token":"..."}; the token is what the SDK sends as the HTTP header
 *               "action", as the chat header "t" and as the IM handshake token.
 *   usersource  GET {acc}/account/usersource/{siteId} with header action={token} (agent app); the reply body
 *               is returned as is.
 * </pre>
 */
public class XNAccountManager {
    /**
     * 登录类型: 游客, 访客 (宿主用户), 客服端 app 账号
     */
    public static final int LOGIN_GUEST = 0;
    public static final int LOGIN_USER = 1;
    public static final int LOGIN_APP = 2;

    private static XNAccountManager instance;

    private String ntid = "";
    private String token = "";
    private String userId = "";
    private String userName = "";
    private int logintype = LOGIN_GUEST;

    private XNAccountManager() {
    }

    /**
     * Lazily creates the single instance. After destroyInstance the next call builds a fresh one
     * with empty ntid, token and user fields.
     */
    public static synchronized XNAccountManager getInstance() {
        if (instance == null) {
            instance = new XNAccountManager();
        }
        return instance;
    }

    /**
     * Locks the class monitor, which the static synchronized getInstance also uses, so clearing
     * and creating never interleave.
     */
    public void destroyInstance() {
        synchronized (XNAccountManager.class) {
            instance = null;
        }
    }

    /**
     * 登录账号中心 (阻塞, 在工作线程调用)
     *
     * @param userId   宿主用户id, 空为游客
     * @param userName 宿主用户名
     * @return 账号中心有回复时为 true (ntid, token 是否可用由调用者检查)
     */
    public boolean initNAcc(String userId, String userName) {
        // A null id or name becomes "" so both the URL encoding and the guest test work on empty
        // strings.
        this.userId = userId == null ? "" : userId;
        this.userName = userName == null ? "" : userName;
        this.logintype = TextUtils.isEmpty(this.userId) ? LOGIN_GUEST : LOGIN_USER;
        // Cleared before the request so a failed login never leaves the ntid or token of an
        // earlier login in place.
        this.ntid = "";
        this.token = "";
        String accountServer = getAccountServer();
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (TextUtils.isEmpty(accountServer) || globalUtil == null) {
            NLogger.t("登录").e("账号中心地址不可用");
            return false;
        }
        String url = accountServer + "/account/login?siteid=" + Uri.encode(GlobalUtilFactory.siteId)
                + "&userid=" + Uri.encode(this.userId) + "&username=" + Uri.encode(this.userName)
                + "&deviceid=" + Uri.encode(globalUtil.getMachineId());
        // The reply body is read from key "10" of the map doGet returns. A null or empty body
        // counts as no reply.
        String body = NHttpUitls.getInstance().doGet(url).get("10");
        if (TextUtils.isEmpty(body)) {
            NLogger.t("登录").e("账号中心无回复");
            return false;
        }
        try {
            JSONObject account = new JSONObject(body);
            // optString gives "" for a missing key, so true can still come with an empty ntid or
            // token.
            this.ntid = account.optString("ntid");
            this.token = account.optString("token");
            NLogger.t("登录").i("账号中心登录 userId: %s, ntid: %s", this.userId, this.ntid);
            return true;
        } catch (Exception e) {
            NLogger.t("登录").e("账号中心回复无法解析: %s", e.toString());
            return false;
        }
    }

    /**
     * 客服端 app: 保存外部取得的账号 (keys siteId, ntid, token, uname)
     */
    public void saveAPPAccountInfo(JSONObject accountInfo) {
        this.ntid = accountInfo.optString("ntid");
        this.token = accountInfo.optString("token");
        this.userName = accountInfo.optString("uname");
        // An agent app account has no host user id, so the ntid doubles as userId.
        this.userId = this.ntid;
        this.logintype = LOGIN_APP;
    }

    /**
     * 客服端 app: 取用户来源
     *
     * @return 回复内容, 失败为 ""
     */
    public String getUsersource() {
        String accountServer = getAccountServer();
        if (TextUtils.isEmpty(accountServer)) {
            return "";
        }
        Map<String, String> header = new HashMap<>();
        // Sends whatever token the last initNAcc or saveAPPAccountInfo left, which is "" before
        // either runs.
        header.put("action", token);
        String body = NHttpUitls.getInstance().doGet(accountServer + "/account/usersource/" + GlobalUtilFactory.siteId, header).get("10");
        return body == null ? "" : body;
    }

    /**
     * Null when the server list has no "账号" entry or that entry lacks httpServer_acount. Callers
     * treat null as unavailable.
     */
    private String getAccountServer() {
        Map<String, String> servers = NServersManager.getInstance().getServer("账号");
        return servers == null ? null : servers.get("httpServer_acount");
    }

    public String getNtid() {
        return ntid;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getLogintype() {
        return logintype;
    }
}
