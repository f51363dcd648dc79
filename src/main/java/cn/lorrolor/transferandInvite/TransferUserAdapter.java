/*
 * Binds a list of users to rows showing display name and status, and turns a tap into a confirmed
 * transfer. Tapping a row opens a confirmation dialog. On confirm, a conversation-associate
 * request naming the user as target is sent through SDKCoreManager for the current conversation.
 * The chat window is then opened through an action intent built from the app's package name.
 * setData swaps the list reference and redraws.
 */
package cn.lorrolor.transferandInvite;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.conversation.send.NConversationAssociate;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.transfer.UserBean;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.XNGeneralDialog;

import com.lorrolor.xnchatui.R;

import java.util.List;

public class TransferUserAdapter extends BaseAdapter {
    private Context mContext;
    private List<UserBean> userList;
    /**
     * Keeps the given list by reference without copying; a null list shows no rows.
     */
    public TransferUserAdapter(Context context, List<UserBean> userList) {
        this.mContext = context;
        this.userList = userList;
    }

    public void setData(List<UserBean> userList) {
        this.userList = userList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(userList ==null)
            return 0;
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        if(userList==null)
            return null;
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserHolder user;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.nt_transfer_user_item, parent, false);
            user = new UserHolder();
            user.rl_user = (RelativeLayout) convertView.findViewById(R.id.rl_user);
            user.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            user.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(user);
        }else{
            user = (UserHolder) convertView.getTag();
        }
        // Unlike getCount, this assumes userList is not null; ListView asks only for positions
        // below getCount, which is 0 for a null list.
        if(userList.get(position)!=null){
            final UserBean userBean=userList.get(position);
            user.tv_username.setText(userBean.showname);
            user.tv_status.setText(userBean.status+"");
            // Set again on every bind, so a recycled row acts on the user it now shows.
            user.rl_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTip(userBean);
                }
            });
        }

        return convertView;
    }

    protected void onTip(final UserBean userBean){
        // The prompt asks whether to transfer to the user's display name.
        final String  tip="确定转接给"+userBean.showname+"吗？";
        //显示提示框
        XNGeneralDialog.OnCustomDialogListener callback=new XNGeneralDialog.OnCustomDialogListener() {
                        @Override
                        public void back(String name) {
                        }

                        @Override
                        public void confirm(String name) {
                            // The task id is a whole number from 0 to 999 followed by "android";
                            // for example a random value of 0.4567 gives 456 and the id
                            // "456android".
                            String taskid = (int) (Math.random() * 1000) + "android";
                            NConversationAssociate.NCooperateTargets  cooperateTarget=new NConversationAssociate.NCooperateTargets();
                            cooperateTarget.targetid=userBean.userid;
                            cooperateTarget.type=1;
                            // Sends the request for the conversation in the global util's
                            // converId, with the random task id, the user's display name and the
                            // target built above.
                            SDKCoreManager.getInstance().sendConversationAssociate(GlobalUtilFactory.getGlobalUtil().converId,
                                    taskid,userBean.showname,3,
                                    "",cooperateTarget);

                            //跳转到聊天界面
                            Intent intent = new Intent();
                            String packageName = mContext.getPackageName();
                            // The action is the package name plus ".chatwindow", so it resolves to
                            // whichever component of this app declares that action.
                            intent.setAction(packageName + ".chatwindow");
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not
                            // an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    };
        // The dialog is built and shown after the callback is defined; the callback does its work
        // only when the user confirms.
        XNGeneralDialog dialog = new XNGeneralDialog(mContext, R.style.XNDialog);
        dialog.builder(
                dialog,tip,"确定","取消",callback).show();
    }
    class  UserHolder{
        RelativeLayout  rl_user;
        TextView  tv_username;
        TextView  tv_status;
    }
}
