/*
 * Emoji panel that lays out each page of the shared emoji lists as a seven-column grid inside a
 * ViewPager, with a row of dot indicators. initData builds the grids and adapters, attaches them
 * to the pager, then creates and highlights the dots. The page listener updates mCurrentPageIndex,
 * which tells the click handler which adapter to read. Tapping an emoji appends its spannable
 * image and a space to the host's EditText. The delete icon removes either a whole bracketed tag
 * or one character before the caret.
 */
package cn.lorrolor.chatoperator.emoji;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.emoji.ChatEmojiBody;
import cn.lorrolor.emoji.EmojiAdapter;
import cn.lorrolor.emoji.XNEmotion;
import cn.lorrolor.funcplus.ViewPagerAdapter;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends BaseChatExtensionFragment {

    private ViewPager mVpEmoji;
    /**
     * The outer list holds pages and each inner list the emojis on one page; it is taken from the
     * XNEmotion singleton in initCustomData.
     */
    private List<List<ChatEmojiBody>> mEmojiData;
    private List<View> mEmojiPageList;
    private List<EmojiAdapter> mEmojiAdapterList;
    private LinearLayout mPageIndicator;
    /**
     * Zero-based index of the page on screen; mEmojiAdapterList is indexed by it, so that list
     * must stay parallel to the pages.
     */
    private int mCurrentPageIndex;

    /**
     * 表情点击事件
     */
    private AdapterView.OnItemClickListener faceOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any exception, such as mEditTextToControl still being null before setChatArguments,
            // is caught and printed so a tap cannot crash the panel.
            try {
                // The adapter is looked up by the current page index, so position is read against
                // the page that is showing.
                ChatEmojiBody emoji = (ChatEmojiBody) mEmojiAdapterList.get(mCurrentPageIndex).getItem(position);
                if (emoji.getId() == R.drawable.nt_emoji_del_icon) { // 如果点击了表情列表中最后一个删除图标
                    int selection = mEditTextToControl.getSelectionStart();
                    // The text is left untrimmed so the selection indexes it directly.
                    String text = mEditTextToControl.getText().toString();
                    // Trace: text "ab[x] " with the caret at 6 gives text2 "] ", which trims to
                    // "]", so the range from the last "[" at 2 up to 6 is deleted, leaving "ab".
                    if (selection > 1) {
                        // This takes everything from two characters before the caret to the end,
                        // which must be "]" followed only by whitespace.
                        String text2 = text.substring(selection - 2);
                        if (text2.startsWith("]") && "]".equals(text2.trim())) {
                            // start is the last "[" anywhere in the text.
                            int start = text.lastIndexOf("[");
                            int end = selection;
                            mEditTextToControl.getText().delete(start, end);
                            // Returns so that nothing is appended after a tag is removed.
                            return;
                        } else {
                            // Otherwise only the character before the caret is removed; with the
                            // caret at 3 in "abc", "ab" remains.
                            mEditTextToControl.getText().delete(selection - 1, selection);
                        }
                    }
                    // Caret 1 is handled here because the tag check needs two characters before
                    // the caret; caret 0 deletes nothing.
                    if (selection == 1) {
                        mEditTextToControl.getText().delete(selection - 1, selection);
                    }
                }
                // An emoji whose character is null or empty inserts nothing.
                if (TextUtils.isEmpty(emoji.getCharacter())) { // 如果当前表情没有中文所对应的字符，则不显示
                    return;
                }
                SpannableString spannableString = XNEmotion.addFace(mContext, emoji.getId(), emoji.getCharacter());
                mEditTextToControl.append(spannableString);
                // The trailing space is what the delete branch expects after "]" when it removes a
                // whole tag.
                mEditTextToControl.append(" ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public float getContainerHeight() {
        // Same 235 height as the camera panel, sent through requestDefaultContainerHeight.
        return 235f;
    }

    @Override
    protected void initCustomData(Bundle builder) {
        super.initCustomData(builder);
        mEmojiData = XNEmotion.getInstance().emojiLists;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nt_chat_operator_fragment_emoji, container, false);
        mVpEmoji = rootView.findViewById(R.id.vp_contains);
        mPageIndicator = rootView.findViewById(R.id.iv_image);
        return rootView;
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    @Override
    protected void initData() {
        super.initData();
        // Order matters: the pager adapter and the indicators are both built from the
        // mEmojiPageList that initEmojiData fills.
        initEmojiData();
        initEmojiPager();
        initIndicator();
        // Highlights the first dot to match setCurrentItem(0).
        updateIndicatorByPosition(0);
    }

    @Override
    protected void recycle() {
        super.recycle();
    }

    /**
     * 设置表情数据.
     */
    private void initEmojiData() {
        // Both lists are recreated on each call, so a repeated initData replaces the pages and
        // adapters instead of adding to them.
        mEmojiPageList = new ArrayList<>();
        mEmojiAdapterList = new ArrayList<>();
        for (int i = 0; i < mEmojiData.size(); i++) {
            // 获取每一页的表情列表
            // 将每一页表情生成放置在gridview中
            GridView view = new GridView(mContext);
            EmojiAdapter adapter = new EmojiAdapter(mContext, mEmojiData.get(i));
            view.setAdapter(adapter);
            mEmojiAdapterList.add(adapter);
            // All grids share one listener, which tells pages apart only through
            // mCurrentPageIndex.
            view.setOnItemClickListener(faceOnItemClickListener);
            view.requestFocus();
            // Seven columns per row; the spacing and padding values are raw pixels.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(2);
            view.setVerticalSpacing(12);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(0, 14, 10, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);

            mEmojiPageList.add(view);
        }
    }

    /**
     * 设置表情面板数据
     */
    private void initEmojiPager() {
        mVpEmoji.setAdapter(new ViewPagerAdapter(mEmojiPageList));
        // 设置表情页的滑动监听
        mVpEmoji.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPageIndex = position;
                updateIndicatorByPosition(position);
            }
        });
        mVpEmoji.setCurrentItem(0);
        // The limit equals the page count, so with N pages all N grids stay alive off-screen
        // instead of being torn down while swiping.
        mVpEmoji.setOffscreenPageLimit(mEmojiPageList.size());
    }

    private void initIndicator() {
        // With zero or one page, no dots are created.
        if (mEmojiPageList == null || mEmojiPageList.size() <= 1) {
            return;
        }
        mPageIndicator.removeAllViews();
        // 12x12 pixel dots with 12 pixel margins on each side, so each dot takes 36 pixels of
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
        params.leftMargin = 12;
        params.rightMargin = 12;

        for (int i = 0; i < mEmojiPageList.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            mPageIndicator.addView(imageView, params);
        }
    }

    private void updateIndicatorByPosition(int position) {
        for (int i = 0; i < mPageIndicator.getChildCount(); i++) {
            ImageView imageView = (ImageView) mPageIndicator.getChildAt(i);
            // Only the dot at position gets the selected drawable; position 2 of 4 highlights the
            // third dot.
            imageView.setImageResource(i == position ? R.drawable.nt_emoji_point_2 : R.drawable.nt_emoji_point_1);
        }
    }
}
