/*
 * Binds a list of groups to rows that show each group's name and status, and opens
 * TransferUserActivity for the tapped group. setData replaces the list reference wholesale and
 * redraws the ListView; a null list shows no rows. Rows are recycled through a view holder stored
 * in each row's tag.
 */
package cn.lorrolor.transferandInvite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.transfer.GroupBean;

import com.lorrolor.xnchatui.R;

import java.util.List;

public class TransferAdapter extends BaseAdapter {
    private Context context = null;
    private List<GroupBean> groupBeanList = null;
    /**
     * Keeps the given list by reference without copying, so later changes to it appear after the
     * next redraw.
     */
    public TransferAdapter(Context context, List<GroupBean> MemberBeanList) {
        this.context = context;
        this.groupBeanList = MemberBeanList;
    }

    public void setData(List<GroupBean> memberBeanList) {
        this.groupBeanList = memberBeanList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(groupBeanList ==null)
            return 0;
        return groupBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        if(groupBeanList==null)
            return null;
        return groupBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder group;

        // A new row is inflated only when the ListView has none to reuse; its child views are
        // looked up once and cached in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_transfer_group_item, parent, false);
            group = new GroupHolder();
            group.tv_groupname = (TextView) convertView.findViewById(R.id.tv_groupname);
            group.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            group.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
            convertView.setTag(group);
        }else{
            group = (GroupHolder) convertView.getTag();
        }

        if(groupBeanList !=null){
            final GroupBean groupBean = groupBeanList.get(position);
            group.tv_groupname.setText(groupBean.groupName);
            // Concatenating with an empty string turns status into text, whatever its type.
            group.tv_status.setText(groupBean.status + "");
            //根据群组Id获取账号
            group.rl_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,TransferUserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("groupid",groupBean.groupId);
                    bundle.putString("groupname",groupBean.groupName);
                    // Id and name travel in a Bundle under the extra "data", with the keys that
                    // TransferUserActivity reads in initData.
                    intent.putExtra("data", bundle);
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    class GroupHolder {
        TextView tv_groupname;
        TextView tv_status;
        RelativeLayout rl_group;
    }
}
