/*
 * Receives a whole list of template id records in a single call.
 */
package cn.lorrolor.manager.inf.outer;

import cn.lorrolor.conversation.restful.templateid.TemplateIdInfo;

import java.util.List;

/**
 * 获取接待组信息回调
 */
public interface LorrolorGetTemplateIdsCallbak {
    void onGetTemplateIdInfos(List<TemplateIdInfo> infos);
}
