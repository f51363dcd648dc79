/*
 * Supplies a list or grid widget with function entries, each shown as an icon and a name from the
 * nt_function_plus_item layout. The constructor copies the caller's list into the adapter's own
 * list, so later changes to the caller's list don't show here. addItem and removeItem edit that
 * copy, and getView reads it through getItem. Recycled rows carry a ViewHolder tag, so the lookups
 * by view id happen only when a row is first inflated.
 */
package cn.lorrolor.funcplus;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：功能列表适配器
 */
public class FunctionPlusAdapter extends BaseAdapter {


    Context mContext;
    LayoutInflater inflater;
    class ViewHolder {
        ImageView imagebtn;
        TextView  txtView;
        RelativeLayout rl_messageFunctionBtn;
    }

    /**
     * A copy-on-write list, so reading it while another thread adds or removes items does not
     * throw ConcurrentModificationException.
     */
    List<FunctionSettingsBody> mData = new CopyOnWriteArrayList<FunctionSettingsBody>();

    int notTotoast = 0;


    public FunctionPlusAdapter(Context context, List<FunctionSettingsBody> mdata) {
        this.mContext = context;
        this.mData.clear();
        this.mData.addAll(mdata);
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Does not call notifyDataSetChanged, so the widget shows the change only after the caller
     * does.
     */
    public void addItem(FunctionSettingsBody item) {
        mData.add(item);
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int positon) {
        mData.remove(positon);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FunctionSettingsBody getItem(int position) {
        // An out-of-range position is caught here and gives null instead of an exception.
        FunctionSettingsBody cItem = null;
        try {
            cItem =  mData.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cItem;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when items before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FunctionSettingsBody getItem = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nt_function_plus_item, null);
            holder = new ViewHolder();
            holder.imagebtn = (ImageView) convertView
                    .findViewById(R.id.messageFunctionBtn);
            holder.txtView = (TextView) convertView
                    .findViewById(R.id.messageFunctionName);
            holder.rl_messageFunctionBtn = (RelativeLayout)convertView
                    .findViewById(R.id.rl_messageFunctionBtn);
            convertView.setTag(holder);
        } else {
            // Reuses the holder stored with setTag when this row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imagebtn.setImageDrawable(XNThemeManager.getDrawable(getItem.functionIcon));
        // An empty name leaves the recycled TextView's earlier text in place.
        if(!TextUtils.isEmpty(getItem.functionName)){
            holder.txtView.setText(getItem.functionName);
        }

        return convertView;
    }
}
