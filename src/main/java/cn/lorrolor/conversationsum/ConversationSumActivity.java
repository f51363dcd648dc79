/*
 * Lets the user pick summary items and send them to the current conversation. onCreate wires the
 * views and calls loadSummarys, which reads the site's summaries on a pool thread. flatten and
 * addChildren turn that tree into rows, and the UI thread swaps them into items and refreshes
 * SummaryAdapter. items is the single list behind both the adapter and submit, so ListView
 * positions index straight into it. submit gathers the checked leaf rows, needs a conversation id
 * from GlobalUtil, sends the rows through NSDKMsgUtils and closes the screen.
 */
package cn.lorrolor.conversationsum;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.send.RemoteSummaryConversation;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.settings.NConversationSummary;
import cn.lorrolor.settings.SettingsManager;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话总结（客服端 clientType 1）：列出站点的小结项，勾选后提交到当前会话
 */
public class ConversationSumActivity extends NBaseActivity {

    private ListView lv_summary;
    private TextView tv_summary_empty;
    /**
     * Changed only inside runOnUiThread, the same thread on which the adapter and submit read it.
     */
    private final List<SummaryItem> items = new ArrayList<>();
    private SummaryAdapter adapter;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_conversation_sum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_summary = (ListView) findViewById(R.id.lv_summary);
        tv_summary_empty = (TextView) findViewById(R.id.tv_summary_empty);
        // Multiple-choice mode makes the ListView track checked rows itself; submit reads those
        // positions back.
        lv_summary.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new SummaryAdapter();
        lv_summary.setAdapter(adapter);
        findViewById(R.id.tv_summary_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Called after the adapter is set, because the load callback notifies it.
        loadSummarys();
    }

    private void loadSummarys() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The settings are read off the main thread into a new list, which is then swapped
                // in whole.
                final List<SummaryItem> list = flatten(SettingsManager.getInstance().getSummarys(GlobalUtilFactory.siteId));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        tv_summary_empty.setText(R.string.nt_summary_empty);
                        // The empty text shows whenever no rows resulted, including when the
                        // settings returned null or nothing.
                        tv_summary_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * 小结是一棵树：有子项的是分组（不可选），叶子是可选的小结项
     */
    static List<SummaryItem> flatten(List<NConversationSummary> summarys) {
        List<SummaryItem> list = new ArrayList<>();
        if (summarys == null) {
            return list;
        }
        for (NConversationSummary summary : summarys) {
            // children arrives as a JSON string; when it is empty or fails to parse, the entry is
            // treated as a leaf.
            JSONArray children = null;
            try {
                if (!TextUtils.isEmpty(summary.children)) {
                    children = new JSONArray(summary.children);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An entry is a group only with at least one child, so an empty array "[]" makes it a
            // selectable leaf.
            boolean group = children != null && children.length() > 0;
            list.add(new SummaryItem(summary.summaryid, summary.content, 0, group));
            if (group) {
                // The walk is depth-first with parents before children. Example: group A holding
                // a1 and a2, then leaf B, gives rows A(level 0, group), a1(1), a2(1), B(0).
                addChildren(list, children, 1);
            }
        }
        return list;
    }

    private static void addChildren(List<SummaryItem> list, JSONArray children, int level) {
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child == null) {
                continue;
            }
            // Nested entries recurse one level deeper for each children array that is not empty.
            JSONArray sub = child.optJSONArray("children");
            boolean group = sub != null && sub.length() > 0;
            // A missing summaryid or content becomes "".
            list.add(new SummaryItem(child.optString("summaryid", ""), child.optString("content", ""), level, group));
            if (group) {
                addChildren(list, sub, level + 1);
            }
        }
    }

    private void submit() {
        List<RemoteSummaryConversation.NtSummary> selected = new ArrayList<>();
        SparseBooleanArray checked = lv_summary.getCheckedItemPositions();
        // The sparse array is keyed by list position. It can also hold rows that were checked and
        // then unchecked, so valueAt is tested below.
        for (int i = 0; checked != null && i < checked.size(); i++) {
            int position = checked.keyAt(i);
            // The position bound guards against the list shrinking. Group rows are skipped,
            // although isEnabled already keeps them from being clicked.
            if (checked.valueAt(i) && position < items.size() && !items.get(position).group) {
                RemoteSummaryConversation.NtSummary summary = new RemoteSummaryConversation.NtSummary();
                summary.id = items.get(position).id;
                summary.content = items.get(position).content;
                selected.add(summary);
            }
        }
        if (selected.isEmpty()) {
            toast(getString(R.string.nt_summary_none_selected));
            return;
        }
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Without a current conversation id nothing is sent and the screen stays open.
        if (globalUtil == null || TextUtils.isEmpty(globalUtil.converId)) {
            toast(getString(R.string.nt_summary_no_conversation));
            return;
        }
        NSDKMsgUtils.getInstance().sendSummary(globalUtil.converId,
                selected.toArray(new RemoteSummaryConversation.NtSummary[selected.size()]));
        // The confirmation toast appears and the screen closes as soon as sendSummary returns.
        toast(getString(R.string.nt_summary_sent));
        finish();
    }

    /**
     * One flattened row: level drives the indent and group marks a header that cannot be picked.
     */
    static class SummaryItem {
        final String id;
        final String content;
        final int level;
        final boolean group;

        SummaryItem(String id, String content, int level, boolean group) {
            this.id = id;
            this.content = content;
            this.level = level;
            this.group = group;
        }
    }

    private class SummaryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // There are two view types, so a recycled row always comes from the same layout: plain
            // text for groups and a checkable row for leaves.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).group ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows cannot be clicked, so groups never become checked.
            return !items.get(position).group;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SummaryItem item = items.get(position);
            if (convertView == null) {
                // The layout follows item.group. Because getItemViewType uses the same test, a
                // recycled convertView already has the right layout.
                convertView = LayoutInflater.from(parent.getContext()).inflate(item.group
                        ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(item.content);
            // The indent is 16dp per level, plus one. With density 2 that is 32px, so a level-1
            // row gets 64px of left padding.
            int indent = (int) (16 * parent.getResources().getDisplayMetrics().density);
            tv.setPadding(indent * (item.level + 1), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
            return convertView;
        }
    }
}
