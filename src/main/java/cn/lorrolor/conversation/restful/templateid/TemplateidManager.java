/*
 * Fetches the list of reception groups over HTTP and turns the JSON array in the response into
 * TemplateIdInfo objects, keeping every entry whose status is not 0. The manager is a lazily
 * created singleton. getInstance builds it on the first call. destroyInstatnce clears the static
 * reference, so the next getInstance call creates a new object.
 */
package cn.lorrolor.conversation.restful.templateid;

import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接待组管理类，主要用于获取接待组列表
 */
public class TemplateidManager {

    private static TemplateidManager templateidManager = null;
    private TemplateidManager()
    {

    }

    public static TemplateidManager getInstance(){
        if (templateidManager == null){
            templateidManager = new TemplateidManager();
        }
        return  templateidManager;
    }

    public void destroyInstatnce(){
        if (templateidManager != null){
            templateidManager = null;
        }
    }

    /**
     * 获取接待组列表
     * @param getTemplateidUrl 要访问的url
     * @return List<TemplateIdInfo> 接带组列表
     */
    public List<TemplateIdInfo> getTemplateidInfo( String getTemplateidUrl )
    {
        // doGet returns a string map; the group list is read as JSON array text from its "10"
        // entry.
        Map<String,String> result = NHttpUitls.getInstance().doGet( getTemplateidUrl );
        NLogger.t("接待组列表").i("获取接待组列表url: %s; 结果：%s", getTemplateidUrl, result.toString());


        // Stays null when the "10" entry is missing or empty. If parsing fails partway, the
        // entries added so far are returned, so callers must handle null, empty and partial lists.
        List<TemplateIdInfo> templateIdInfos = null;
        String templateAll = result.get( "10" );
        if( !TextUtils.isEmpty( templateAll ) )
        {
            templateIdInfos = new ArrayList<>();
            try
            {
                JSONArray jsaTemplateids = new JSONArray( templateAll );
                for( int i = 0; i < jsaTemplateids.length(); ++i )
                {
                    TemplateIdInfo templateInfo = new TemplateIdInfo();
                    JSONObject jso = jsaTemplateids.getJSONObject( i );
                    templateInfo.templateid = jso.optString( "templateid", "" );
                    templateInfo.templatename = jso.optString( "name", "" );
                    // A missing status becomes -1, so entries without a status are kept. For
                    // example, statuses 1, 0 and missing keep the first and third entries.
                    templateInfo.templatestatus = jso.optInt( "status", -1 ) ;

                    if( templateInfo.templatestatus != 0)
                    {
                        templateIdInfos.add( templateInfo );
                    }
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
        return templateIdInfos;
    }
}
