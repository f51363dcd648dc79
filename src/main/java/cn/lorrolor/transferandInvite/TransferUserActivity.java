/*
 * Lists the users of one group chosen on the previous screen and lets them be searched by display
 * name. initData reads the group id and name from the "data" bundle and shows the name as the
 * title. When an id is present, it fetches members on a pool thread. Only the users of the
 * MemberBean whose groupId equals the requested id reach the UI thread, where they become both
 * userList and the adapter's contents. Filtering and restoring work against userList.
 */
package cn.lorrolor.transferandInvite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.transfer.MemberBean;
import cn.lorrolor.transfer.NTransferManager;
import cn.lorrolor.transfer.UserBean;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferUserActivity extends FragmentActivity {
    private SearchView searchView = null;
    private TextView titleTextView = null;
    private ImageView backImg = null;
    private ListView userListView;
    private TransferUserAdapter adapter = null;
    String groupName = null;
    /**
     * Full user list from the last load; it is null until then, which the adapter shows as no rows
     * and the filter treats as nothing to search.
     */
    private List<UserBean> userList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_transfer_user);
        initView();
        initData();
    }

    private void initData() {
        // Expects the bundle that TransferAdapter puts under "data", with keys "groupid" and
        // "groupname".
        Bundle bundle = getIntent().getBundleExtra("data");
        String groupName = bundle.getString("groupname");
        titleTextView.setText(groupName);

        final String groupid = bundle.getString("groupid");
        // With no group id, no request is made and the list stays empty.
        if (!TextUtils.isEmpty(groupid)) {
            getData(groupid);
        }
    }

    private void getData(final String groupid) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // getMemberList waits for the HTTP reply, so the call runs on the pool thread.
                List<MemberBean> memberList = NTransferManager.getInstance().getMemberList(groupid, GlobalUtilFactory.siteId);
                if (memberList != null) {
                    for (MemberBean member : memberList) {
                        // Only the top-level MemberBean is compared; users of child groups held in
                        // its children are not shown here.
                        if (groupid.equals(member.groupId)) {
                            onUIChanged(member.users);
                        }
                    }
                }
            }
        });
    }

    protected void onUIChanged(final List<UserBean> memberList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // initView has already created the adapter, so this branch applies only if it has
                // not.
                if (adapter == null)
                    adapter = new TransferUserAdapter(TransferUserActivity.this, userList);

                // Assigned before setData so that clearing the search later restores these users.
                userList = memberList;
                adapter.setData(userList);
            }
        });

    }

    private void initView() {

        backImg = (ImageView) findViewById(R.id.iv_back_img);

        titleTextView = (TextView) findViewById(R.id.tv_title_text);

        searchView = (SearchView) findViewById(R.id.sv_transfer_user);

        userListView = (ListView) findViewById(R.id.lv_userlist);

        adapter = new TransferUserAdapter(this, userList);

        userListView.setAdapter(adapter);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;

            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Non-empty text filters asynchronously; empty text shows userList again at once.
                if (s != null && !s.isEmpty()) {
                    getFilter().filter(s);
                } else {
                    if(adapter!=null){
                        adapter.setData(userList);
                    }
                }
                // Returning true marks the text change as handled by this listener.
                return true;
            }
        });
    }

    /**
     * Matches showname as a substring, ignoring case in the default locale; for example "port"
     * matches "Support A". An empty or not-yet-loaded userList gives a null result, which leaves
     * the shown rows unchanged.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence content) {
                FilterResults filterResult = new FilterResults();
                ArrayList<UserBean> resultUserList = new ArrayList<>();

                if (userList == null || userList.size() == 0) {
                     filterResult=null;
                } else {
                    if (content != null) {
                        //过滤出新数据
                        String keyword = content.toString().toLowerCase(Locale.getDefault());
                        for (UserBean user : userList) {
                            if (user.showname.toLowerCase(Locale.getDefault()).contains(keyword)) {
                                resultUserList.add(user);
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
                    // results.values holds the ArrayList of UserBean built above, so the unchecked
                    // cast matches.
                    List<UserBean> filterUserList = (List<UserBean>) results.values;
                    adapter.setData(filterUserList);
                }
            }
        };
    }

}
