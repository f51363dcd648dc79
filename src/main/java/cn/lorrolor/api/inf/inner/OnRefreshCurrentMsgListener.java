/*
 * Callback that receives the current cached list of NMsg messages.
 */
package cn.lorrolor.api.inf.inner;

import cn.lorrolor.utils.entity.NMsg;

import java.util.List;

public interface OnRefreshCurrentMsgListener {
    public void OnRefreshCurrentMsg(List<NMsg> cachchNMsgList);
}
