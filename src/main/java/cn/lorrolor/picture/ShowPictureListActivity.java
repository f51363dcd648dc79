/*
 * Swipeable gallery of the chat's pictures that opens on the one the user tapped. startActivity
 * packs the pictures, the tapped id and, when a thumbnail view is given, its screen rectangle into
 * the intent. onCreate reads these back, finds the start page by id, and builds a
 * ViewPagerImagedapter with or without the rectangle. The adapter reports three actions: taps
 * close the screen, long presses open the save dialog, and download taps save the remote path to
 * storage. A counter shows the page as "n/total". The window animation is switched off both when
 * the screen opens and when it closes.
 */
package cn.lorrolor.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorrolor.picture.adapter.ViewPagerImagedapter;
import cn.lorrolor.picture.dialog.SaveImageDialog;
import cn.lorrolor.uiview.ImgListBean;
import cn.lorrolor.utils.imageutil.BitmapUtil;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 聊天中的图片浏览：左右滑动切换会话里的图片，从点开的那张开始；单击或下拉关闭，长按保存
 */
public class ShowPictureListActivity extends Activity {

    private static final String KEY_LIST = "imgList";
    private static final String KEY_CURRENT_ID = "currentId";
    private static final String KEY_RECT = "clickedRect";

    /**
     * @param clicked   点开的缩略图（关闭时缩回它的位置），可为 null
     * @param list      会话中的全部图片
     * @param currentId 点开的那张图片的 id
     */
    public static void startActivity(View clicked, Context context, LinkedHashSet<ImgListBean> list, String currentId) {
        // Nothing starts for a null context or an empty set; onCreate still closes itself if the
        // list arrives empty.
        if (context == null || list == null || list.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, ShowPictureListActivity.class);
        // The set is copied into an ArrayList, which keeps the set's insertion order and lets
        // onCreate index it by page.
        intent.putExtra(KEY_LIST, new ArrayList<>(list));
        intent.putExtra(KEY_CURRENT_ID, currentId);
        if (clicked != null) {
            int[] location = new int[2];
            clicked.getLocationOnScreen(location);
            // Packed as left, top, width and height in screen pixels.
            intent.putExtra(KEY_RECT, new int[]{location[0], location[1], clicked.getWidth(), clicked.getHeight()});
        }
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The enter transition can only be overridden from an Activity, so other contexts get the
        // system animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    private TextView tv_picture_index;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_show_picture_list);
        final List<ImgListBean> list = (List<ImgListBean>) getIntent().getSerializableExtra(KEY_LIST);
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }
        String currentId = getIntent().getStringExtra(KEY_CURRENT_ID);
        // Defaults to the first page when no id matches. TextUtils.equals treats two nulls as
        // equal, so a null currentId matches a picture whose id is also null. Example: with ids a,
        // b and c and currentId "b", the gallery opens at page 1.
        int current = 0;
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getId(), currentId)) {
                current = i;
                break;
            }
        }
        int[] rect = getIntent().getIntArrayExtra(KEY_RECT);
        // The rectangle is used only when it holds exactly the four values startActivity packs;
        // otherwise the adapter is built without it.
        ViewPagerImagedapter adapter = rect != null && rect.length == 4
                ? new ViewPagerImagedapter(this, list, rect[0], rect[1], rect[2], rect[3])
                : new ViewPagerImagedapter(this, list);
        adapter.setImgPagerClicklistener(new ViewPagerImagedapter.ImgPagerClicklistener() {
            @Override
            public void onClick(View view) {
                finish();
            }

            @Override
            public void onLongClick(View view, ImgListBean imgListBean) {
                new SaveImageDialog(ShowPictureListActivity.this, imgListBean.getRemotePath()).show();
            }

            @Override
            public void downloadClick(ImgListBean imgListBean) {
                BitmapUtil.saveImageToSD(ShowPictureListActivity.this, imgListBean.getRemotePath());
            }
        });
        tv_picture_index = (TextView) findViewById(R.id.tv_picture_index);
        ViewPager vp_picture_list = (ViewPager) findViewById(R.id.vp_picture_list);
        vp_picture_list.setAdapter(adapter);
        vp_picture_list.setCurrentItem(current);
        showIndex(current, list.size());
        vp_picture_list.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position, list.size());
            }
        });
    }

    private void showIndex(int position, int count) {
        // Position is zero-based, so page 0 of 3 reads "1/3". A single picture hides the counter.
        tv_picture_index.setText((position + 1) + "/" + count);
        tv_picture_index.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void finish() {
        // Placing this after super.finish() removes the closing animation for every path that ends
        // in finish(), including the tap handler and the default back key.
        super.finish();
        overridePendingTransition(0, 0);
    }
}
