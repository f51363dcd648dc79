/*
 * Feeds an ExpandableListView of quick replies: each NFastResponseBean is a group, and its
 * fastResponses entries are the children. Group rows show the name with a child count and an open
 * or closed arrow. Child rows inspect the raw response text and show an image thumbnail with its
 * name, a file icon with its name, or the plain text. setData replaces the list and refreshes the
 * view, and a null or empty list reports no groups.
 */
package cn.lorrolor.fastresponse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrolor.settings.NFastResponseBean;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.imageutil.ImageShow;

import com.lorrolor.xnchatui.R;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class ExpadableAdapter extends BaseExpandableListAdapter {
    /**
     * May be null until the data arrives; the count methods check for that, while getGroup and
     * getChild expect it to hold the requested position.
     */
    private List<NFastResponseBean> fastResponesList;
    private Context context;

    public ExpadableAdapter(List<NFastResponseBean> fastResponesList, Context context) {
        this.fastResponesList = fastResponesList;
        this.context = context;
    }

    public void setData(List<NFastResponseBean> fastResponesList) {
        this.fastResponesList = fastResponesList;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return fastResponesList != null && !fastResponesList.isEmpty() ? fastResponesList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Expects the group's fastResponses to be non-null once the list is non-empty.
        return fastResponesList != null && !fastResponesList.isEmpty() ? fastResponesList.get(groupPosition).fastResponses.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fastResponesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fastResponesList.get(groupPosition).fastResponses.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, so ids follow list order and shift when the list is replaced.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_parent_group_item, null);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv_groupconsum);
        // Sets the arrow from the expanded state on every bind, because convertView may come from
        // another group.
        if (isExpanded) {
            iv.setImageResource(R.drawable.nt_chat_btn_sumandfast_closemore);
        } else {
            iv.setImageResource(R.drawable.nt_chat_btn_sumandfast_getmore);
        }
        TextView group = (TextView) convertView.findViewById(R.id.tv_group_name);
        if (fastResponesList.get(groupPosition).fastResponses != null) {
            int size = fastResponesList.get(groupPosition).fastResponses.size();
            // Example: a group named "Greetings" with 3 replies shows "Greetings(3)"; with none it
            // shows only the name.
            if (size > 0) {
                group.setText(fastResponesList.get(groupPosition).groupName + "(" + size + ")");
            } else {
                group.setText(fastResponesList.get(groupPosition).groupName);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nt_child_fastresponse_layout, null);
        }
        LinearLayout ll_child = (LinearLayout) convertView.findViewById(R.id.ll_child);
        ImageView iv_child = (ImageView) convertView.findViewById(R.id.iv_child);
        TextView tv_chlid_text = (TextView) convertView.findViewById(R.id.tv_chlid_text);

        TextView tv = (TextView) convertView.findViewById(R.id.chlid_text);
        String response = fastResponesList.get(groupPosition).fastResponses.get(childPosition).response;
        // The type is chosen by substring, not by parsing. Any response containing "imgUrl" is
        // treated as an image JSON object with imgUrl and imgName, and one containing "fileUrl" as
        // a file object with fileName. The image test wins when both appear.
        if (response.contains("imgUrl")) {
            try {
                tv.setVisibility(View.GONE);
                ll_child.setVisibility(View.VISIBLE);
                JSONObject picData = new JSONObject(response);
                String imgUrl = picData.optString("imgUrl", "");
                String imgName = picData.optString("imgName", "");
                if (!TextUtils.isEmpty(imgName)) {
                    tv_chlid_text.setText(imgName);
                } else {
                    // Fallback label shown when imgName is missing or empty.
                    tv_chlid_text.setText("未知内容");

                }
                // Loads the thumbnail from imgUrl into iv_child using the shared thumbnail
                // directory, with nt_pic_download_default passed as the placeholder images.
                ImageShow.getInstance(context).DisplayImage(ImageShow.IMAGE_NORMAL, Objects.requireNonNull(GlobalUtilFactory.getGlobalUtil()).picthumbdir, imgUrl, iv_child, null, R.drawable.nt_pic_download_default, R.drawable.nt_pic_download_default, null);
            } catch (Exception e) {

            }

        } else if (response.contains("fileUrl")) {
            try {
                tv.setVisibility(View.GONE);
                ll_child.setVisibility(View.VISIBLE);
                JSONObject filedata = new JSONObject(response);
                String fileName = filedata.optString("fileName", "");
                if (!TextUtils.isEmpty(fileName)) {
                    tv_chlid_text.setText(fileName);
                } else {
                    tv_chlid_text.setText("未知内容");
                }
                // File entries show a fixed icon as background and clear any image left over from
                // a recycled image row.
                iv_child.setBackgroundResource(R.drawable.nt_img_file);
                iv_child.setImageDrawable(null);
            } catch (Exception e) {

            }
        } else {
            // Plain replies switch back to the text view, undoing the visibility left by a
            // recycled image or file row.
            tv.setVisibility(View.VISIBLE);
            ll_child.setVisibility(View.GONE);
            tv.setText(response);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child clicks reach the activity's listener.
        return true;
    }
}
