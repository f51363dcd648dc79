/*
 * Shows a list of any objects in an AdapterView and leaves filling rows to subclasses. The
 * framework's getView inflates the subclass's item layout only when no recycled row is passed in.
 * It then stores a ViewHolder as the row's tag and hands position, row and holder to the abstract
 * three-argument getView. The holder caches view lookups by id, so rows reused while scrolling
 * skip repeated findViewById walks.
 */
package cn.lorrolor.album.cameraselect;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：子类给出条目布局，并在 getView(position, convertView, holder) 中填充；
 * ViewHolder 缓存条目中查找过的控件
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    private List<?> list = new ArrayList<>();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<?> list) {
        // A null list becomes an empty one, so getCount and getItem never see null. A non-null
        // list is kept by reference and not copied.
        this.list = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 条目布局
     */
    public abstract int getItemLayout();

    public abstract View getView(int position, View convertView, ViewHolder holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Every recycled row was created by the branch above, so its tag is always a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }
        return getView(position, convertView, holder);
    }

    public static class ViewHolder {
        private final View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View findViewById(int id) {
            // SparseArray.get returns null both for an uncached id and for an id whose lookup
            // found nothing. A missing view is therefore searched for again on each call.
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
