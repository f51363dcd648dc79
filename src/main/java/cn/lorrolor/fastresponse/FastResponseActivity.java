/*
 * Shows the quick-reply list and hands a chosen reply to the callback registered in
 * NFastResponseAPI. The adapter is created with the still-null list while SettingsManager loads
 * the groups on a pool thread. onNotifyUIChanged then stores the result and, on the UI thread,
 * either hands it to the adapter or switches the empty view. Tapping a child sends it and closes
 * the screen, and expanding one group collapses the others.
 */
package cn.lorrolor.fastresponse;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.settings.NFastResponseBean;
import cn.lorrolor.settings.SettingsManager;
import cn.lorrolor.uiview.XNExpandableListView;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

import java.util.List;

import org.json.JSONObject;

public class FastResponseActivity extends FragmentActivity{
    private XNExpandableListView ex_list;
    private List<NFastResponseBean> fastResponesList;
    private ExpadableAdapter eAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_fastresponse);
        initView();
    }

    private void initView() {
        ex_list = (XNExpandableListView) findViewById(R.id.lv_phasebook_list);
        ex_list.setEmptyView(findViewById(R.id.ll_phrase_book_empty_list_layout1));
        RelativeLayout rl_finish = (RelativeLayout) findViewById(R.id.rl_back);
        rl_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs asynchronously, so fastResponesList is still null on the next line and the adapter
        // starts with no groups.
        getData();
        eAdapter = new ExpadableAdapter(fastResponesList, FastResponseActivity.this);
        ex_list.setAdapter(eAdapter);
        // Removes the default indicator; the adapter draws its own arrow.
        ex_list.setGroupIndicator(null);
        ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    String responseBean = fastResponesList.get(groupPosition).fastResponses.get(childPosition).response;
                    // Uses the same substring test as the adapter. The label sent is imgName for
                    // images, fileName for files and the reply's title otherwise, and the raw
                    // response is always the second argument.
                    if (responseBean.contains("imgUrl")) {
                        JSONObject picData = new JSONObject(responseBean);
                        String imgName = picData.optString("imgName", "");
                        NFastResponseAPI.getIns().fast.sendFastResponse(imgName, responseBean);
                    } else if (responseBean.contains("fileUrl")) {
                        JSONObject fileData = new JSONObject(responseBean);
                        String fileName = fileData.optString("fileName", "");
                        NFastResponseAPI.getIns().fast.sendFastResponse(fileName, responseBean);
                    } else {
                        String title = fastResponesList.get(groupPosition).fastResponses.get(childPosition).title;
                        NFastResponseAPI.getIns().fast.sendFastResponse(title, responseBean);
                    }
                    // Finishes only after a send succeeds; if no NFast is registered, the null
                    // access is caught and the screen stays open.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        ex_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses every group except the one just expanded, so only one stays open.
                for (int i = 0; i < eAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        ex_list.collapseGroup(i);
                    }
                }
            }
        });
    }

    private void getData() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                List<NFastResponseBean> fastResponesList = SettingsManager.getInstance().getFastRespones(GlobalUtilFactory.siteId, "", "");
                //更新UI数据
                onNotifyUIChanged(fastResponesList);
            }
        });
    }

    private void onNotifyUIChanged(List<NFastResponseBean> fastResponesList) {
        // Assigned on the worker thread; the UI runnable reads this field rather than the
        // parameter.
        this.fastResponesList = fastResponesList;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FastResponseActivity.this.fastResponesList == null || FastResponseActivity.this.fastResponesList.size() == 0) {
                    // A null or empty result swaps in a different empty layout from the one set in
                    // initView, and the adapter gets no data.
                    ex_list.setEmptyView(findViewById(R.id.ll_phrase_book_empty_list_layout));
                } else {
                    eAdapter.setData(FastResponseActivity.this.fastResponesList);
                }
            }
        });
    }
}
