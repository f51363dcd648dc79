/*
 * Shows suggestion strings as list rows and colors every occurrence of the current keyword in each
 * row. updateData sets the keyword and the rows together, then refreshes the list, so getView
 * always highlights with the keyword those rows were found for. A recycled row is reused only if
 * it is a TextView, and its styling is set once, when the row is created.
 */
package cn.lorrolor.inputguide;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入联想列表，关键字高亮
 */
public class InputGuideAdapter extends BaseAdapter {

    /**
     * The one color used for every keyword match span.
     */
    private static final int HIGHLIGHT = 0xFF2489FF;

    private final List<String> mData = new ArrayList<>();
    /**
     * Never null, because updateData turns null into "". An empty keyword means no highlighting.
     */
    private String mKeyword = "";

    public InputGuideAdapter() {
    }

    /**
     * The caller's entries are copied into mData, so later changes to the caller's list do not
     * reach the adapter. A null list leaves the adapter empty.
     */
    public void updateData(String keyword, List<String> list) {
        mKeyword = keyword == null ? "" : keyword;
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change meaning after each updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(parent.getContext());
            // 10dp converted to pixels, with 1.5 times that on the left. At density 2.0, pad is
            // 20, so the left padding is 30 and the others are 20.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getResources().getDisplayMetrics());
            tv.setPadding(pad + pad / 2, pad, pad, pad);
            tv.setTextColor(Color.DKGRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        String item = getItem(position);
        // A new SpannableString for each bind, so highlight spans from a recycled row's old text
        // are not carried over.
        SpannableString span = new SpannableString(item);
        // This guard matters: with an empty keyword, indexOf would keep returning from, and the
        // loop would never end.
        if (!TextUtils.isEmpty(mKeyword)) {
            int from = 0;
            int idx;
            // Finds matches that do not overlap. For item "aaa" and keyword "aa", only index 0
            // matches, and the next search starts at 2 and finds nothing.
            while ((idx = item.indexOf(mKeyword, from)) >= 0) {
                span.setSpan(new ForegroundColorSpan(HIGHLIGHT), idx, idx + mKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = idx + mKeyword.length();
            }
        }
        tv.setText(span);
        return tv;
    }
}
