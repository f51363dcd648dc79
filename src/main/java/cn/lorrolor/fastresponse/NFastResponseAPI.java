/*
 * Holds one lazily created instance carrying the NFast callback that sends a chosen quick reply;
 * setNFast must run first.
 */
package cn.lorrolor.fastresponse;

public class NFastResponseAPI {
    private static NFastResponseAPI api = null;
    public NFast fast;

    public static NFastResponseAPI getIns() {
        if (api == null)
            api = new NFastResponseAPI();
        return api;
    }

    public void setNFast(NFast fast) {
        this.fast = fast;
    }

    public interface NFast {
        void sendFastResponse(String name, String response);
    }
}
