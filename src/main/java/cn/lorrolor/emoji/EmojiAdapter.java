/*
 * Supplies one ImageView per ChatEmojiBody for one emoji page. Each view has a fixed 32dp height
 * and fills its cell's width. Views are reused when possible, and any cell whose entry is null or
 * has id 0 is drawn empty.
 */
package cn.lorrolor.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板的一页（20 个表情 + 删除键），空位不显示图片
 */
public class EmojiAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ChatEmojiBody> mData;
    private final int mItemSize;

    public EmojiAdapter(Context context, List<ChatEmojiBody> list) {
        mContext = context;
        // A null list becomes an empty one, so getCount and getView never see null.
        mData = list == null ? new ArrayList<ChatEmojiBody>() : list;
        // 32dp is converted to pixels once; at density 3 that is 96px.
        mItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        // Only an ImageView is reused; any other view gets a fresh one with the fixed size set.
        if (convertView instanceof ImageView) {
            iv = (ImageView) convertView;
        } else {
            iv = new ImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemSize));
        }
        ChatEmojiBody emoji = mData.get(position);
        // The image is cleared explicitly, so a reused view does not keep showing its previous
        // emoji in a blank cell.
        if (emoji == null || emoji.getId() == 0) {
            iv.setImageDrawable(null);
        } else {
            iv.setImageResource(emoji.getId());
        }
        return iv;
    }
}
