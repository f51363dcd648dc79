/*
 * Shows the site's transfer groups in a searchable list. onCreate wires the views and an adapter
 * over an empty list, then loads groups on a pool thread through NTransferManager. The result is
 * posted back to the UI thread, where it becomes both the full list kept in transferList and the
 * adapter's contents. Typing in the search view filters transferList by group name and shows the
 * matches, and clearing the text restores the full list. Taps on rows are handled by
 * TransferAdapter.
 */
package cn.lorrolor.transferandInvite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.transfer.GroupBean;
import cn.lorrolor.transfer.NTransferManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferActivity extends FragmentActivity {
    private SearchView transferSearchView = null;
    private Button transferBtn = null;
    private ListView transferListView = null;
    private TransferAdapter transferAdapter = null;
    /**
     * Full unfiltered list from the last load; search results go only to the adapter, so clearing
     * the query can restore this list.
     */
    private List<GroupBean> transferList = new ArrayList<>();
    private RelativeLayout backLayout = null;
    private ToastUtils toastUtils = new ToastUtils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_transfer);
        // initView must run first because it creates the adapter and ListView that the loaded data
        // is later pushed into.
        initView();
        initData();
    }

    private void initData() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because getGroupList waits for the HTTP response before
                // returning.
                List<GroupBean> groupList = NTransferManager.getInstance().getGroupList(GlobalUtilFactory.siteId);
                // A failed fetch returns null, which leaves the empty list and its empty view in
                // place.
                if (groupList != null) {
                    onNotifyUIChanged(groupList);
                }
            }
        });
    }

    protected void onNotifyUIChanged(final List<GroupBean> groupList) {

        // Switches to the UI thread because the adapter's notifyDataSetChanged must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // initView has already created the adapter, so this branch applies only if it has
                // not.
                if (transferAdapter == null)
                    transferAdapter = new TransferAdapter(TransferActivity.this, groupList);
                transferList = groupList;
                transferAdapter.setData(groupList);
            }
        });
    }


    private void initView() {
        transferSearchView = (SearchView) findViewById(R.id.sv_transfer_reception);

        transferBtn = (Button) findViewById(R.id.btn_transfer_reception_group);

        transferListView = (ListView) findViewById(R.id.lv_reception);

        // The empty layout shows while the adapter reports zero rows, both before loading ends and
        // when a search finds nothing.
        transferListView.setEmptyView(findViewById(R.id.ll_reception_empty_list_layout));

        transferAdapter = new TransferAdapter(this, transferList);

        transferListView.setAdapter(transferAdapter);

        backLayout = (RelativeLayout) findViewById(R.id.rl_transfer_finish);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        transferSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;

            }

            @Override
            public boolean onQueryTextChange(String s) {

                // A non-empty query starts asynchronous filtering; an empty one puts the full list
                // back directly.
                if (s != null && !s.isEmpty()) {
                    getFilter().filter(s);
                } else {

                    if (transferAdapter != null) {
                        transferAdapter.setData(transferList);
                    }
                }
                // Returning false leaves the search view's default handling in effect.
                return false;
            }
        });
    }


    /**
     * Creates a new Filter on each call. It matches top-level group names against the query as a
     * substring, ignoring case in the default locale; for example "sal" matches "Sales Team".
     * Child groups are not searched.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence content) {
                FilterResults filterResult = new FilterResults();
                ArrayList<GroupBean> resultUserList = new ArrayList<>();

                if (transferList == null || transferList.size() == 0) {
                    // A null result makes publishResults do nothing, so the rows on screen stay as
                    // they are when no groups are loaded.
                    filterResult = null;
                } else {
                    if (content != null) {
                        //过滤出新数据
                        String keyword = content.toString().toLowerCase(Locale.getDefault());
                        for (GroupBean group : transferList) {
                            if (group.groupName.toLowerCase(Locale.getDefault()).contains(keyword)) {
                                resultUserList.add(group);
                            }
                        }
                        filterResult.values = resultUserList;
                    }
                }
                return filterResult;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null) {

                    // results.values holds the ArrayList of GroupBean built above, so the
                    // unchecked cast matches.
                    List<GroupBean> filterUserList = (List<GroupBean>) results.values;
                    transferAdapter.setData(filterUserList);
                }
            }
        };
    }
}
