/*
 * Shows the plus-panel functions as swipeable pages of four-by-two grids, with a row of page dots.
 * updateFuncs fetches the default functions from XNSDKUICore, keeps only those of type 1, and
 * splits them into copied pages of eight in mFuncData. initData then turns each page into a
 * GridView with its own FunctionPlusAdapter, builds the dots and the ViewPager, and selects page
 * 0. View building waits until initView has set isInitView. A grid tap finds the item through the
 * adapter of the page held in mCurrentPageIndex and passes its name to NewFunctionCallBack.
 */
package cn.lorrolor.chatoperator.plus;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.funcplus.FunctionPlusAdapter;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.funcplus.ViewPagerAdapter;
import cn.lorrolor.utils.common.ToastUtils;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlusFuncFragment extends BaseChatExtensionFragment {
    private final int COLUMNS_NUM = 4;
    /**
     * Eight items per page, COLUMNS_NUM columns times two rows; used both to count pages and to
     * slice mFuncList.
     */
    private final int SINGLE_PAGE_FUNC_NUM = COLUMNS_NUM * 2;// 单个页面功能数量
    private ViewPager mVpFunc;// 功能区域内容承载器
    /**
     * Filtered list of type-1 functions that updateFuncs rebuilds on each call; being
     * copy-on-write lets it drop entries while it is being iterated.
     */
    public final List<FunctionSettingsBody> mFuncList = new CopyOnWriteArrayList<>();// 当前显示的功能列表
    /**
     * One copied sublist per page; index i here matches the adapter at mFuncAdapterList index i
     * and the grid at mFuncPageList index i.
     */
    private final List<List<FunctionSettingsBody>> mFuncData = new ArrayList<>();
    private final List<FunctionPlusAdapter> mFuncAdapterList = new ArrayList<>();
    private final List<View> mFuncPageList = new ArrayList<>();
    private LinearLayout mPageIndicator;// 分页指示器
    /**
     * Page the ViewPager last reported; the item click listener uses it to pick which page's
     * adapter holds the tapped item.
     */
    private int mCurrentPageIndex;
    /**
     * Set once the layout is inflated; initData does nothing before that, because the pager and
     * indicator views do not exist yet.
     */
    private boolean isInitView;
    private ToastUtils mToast;

    @Override
    public float getContainerHeight() {
        return 235f;
    }

    @Override
    protected void initCustomData(Bundle savedInstanceState) {
        mToast = new ToastUtils();
        // If this runs before initView, isInitView is still false, so updateFuncs only fills the
        // data lists and a later initData builds the views.
        updateFuncs();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.nt_chat_operator_fragment_func, container, false);
        mVpFunc = (ViewPager) root.findViewById(R.id.vp_contains);
        mPageIndicator = (LinearLayout) root.findViewById(R.id.iv_image);
        isInitView = true;
        return root;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Order matters: the pages must exist before initIndicator counts them and before the
        // pager adapter receives them, and selecting dot 0 needs the dots already added.
        if (isInitView) {
            initFuncData();
            initIndicator();
            initFuncPager();
            updateIndicatorByPosition(0);
        }
    }

    @Override
    public void onVisiabilityChanged(boolean visiable) {
        if (mFuncPageList != null) {
            // Refreshes every page's adapter on each visibility change, whether shown or hidden; a
            // page that is not a GridView with a BaseAdapter throws, and the exception is only
            // logged.
            for (View item : mFuncPageList) {
                try {
                    ((BaseAdapter) (((GridView) item).getAdapter())).notifyDataSetChanged();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void recycle() {

    }

    /**
     * 更新功能列表
     */
    public synchronized void updateFuncs() {
        try {
            // Both lists are cleared before refetching so repeated calls rebuild the pages instead
            // of adding to them; if the fetch returns null the panel ends up empty.
            mFuncData.clear();
            mFuncList.clear();
            List<FunctionSettingsBody> functionList = XNSDKUICore.getInstance().getAllDefaultPlusFunctions(getContext());
            if (functionList != null) {
                mFuncList.addAll(functionList);
                //为了移除默认自行添加的不需要显示的功能。
                for (FunctionSettingsBody func : mFuncList) {
                    //只保留显示分类为 1 的功能
                    if (func.plusFunctionType != 1) {
                        // Removing inside the for-each is allowed because a CopyOnWriteArrayList
                        // iterator walks a snapshot and never throws
                        // ConcurrentModificationException.
                        mFuncList.remove(func);
                    }
                }
                int pageNum = calcPageNum();
                for (int i = 0; i < pageNum; i++) {
                    // Clamps the last page to the end of the list: with 10 functions, page 0 takes
                    // indices 0 to 7 and page 1 ends at min(16, 10) = 10, so it takes indices 8
                    // and 9.
                    int lastIndex = Math.min((i + 1) * SINGLE_PAGE_FUNC_NUM, mFuncList.size());
                    List<FunctionSettingsBody> pageFunctions = mFuncList.subList(i * SINGLE_PAGE_FUNC_NUM, lastIndex);
                    // subList is only a view of mFuncList, which the next call clears; copying
                    // keeps each page's items independent of later updates.
                    List<FunctionSettingsBody> copyPageFunctions = new CopyOnWriteArrayList<>(
                            pageFunctions);
                    mFuncData.add(copyPageFunctions);
                }
            }
            // Rebuilds the grids, dots and pager from the new pages; this is skipped while the
            // view is not yet inflated.
            initData();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * 计算页面数量
     */
    private int calcPageNum() {
        // Ceiling division by eight: 0 functions give 0 pages, 8 give 1, and 9 give 2 because the
        // remainder of 1 adds a page.
        int pageNum = mFuncList.size() / SINGLE_PAGE_FUNC_NUM;
        int restNum = mFuncList.size() % SINGLE_PAGE_FUNC_NUM;
        if (restNum != 0) {
            pageNum++;
        }
        return pageNum;
    }

    /**
     * 初始化功能区域
     */
    private void initFuncData() {
        try {
            // Both lists are cleared together because getPageContent appends one adapter per page,
            // which keeps adapter i paired with grid i.
            mFuncAdapterList.clear();
            mFuncPageList.clear();
            if (mFuncData != null) {
                for (int i = 0; i < mFuncData.size(); i++) {
                    mFuncPageList.add(getPageContent(i));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 获取页面内容
     */
    private View getPageContent(int pageIndex) {
        // Falls back to the fragment's own context when the base class has not set mContext yet.
        if (mContext == null) {
            mContext = getContext();
        }
        // Each page gets its own adapter over its copied sublist, so the positions in a click are
        // relative to that page.
        FunctionPlusAdapter adapter = new FunctionPlusAdapter(mContext, mFuncData.get(pageIndex));
        mFuncAdapterList.add(adapter);
        GridView gridView = new GridView(mContext);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(functionOnItemClickListener);
        gridView.requestFocus();
        gridView.setNumColumns(COLUMNS_NUM);

        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(0);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // A zero cache color hint makes the grid's scroll cache transparent.
        gridView.setCacheColorHint(0);
        gridView.setPadding(1, 0, 1, 1);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setLayoutParams(new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        gridView.setGravity(Gravity.TOP);
        return gridView;
    }

    /**
     * 初始化功能滑动viewpager
     */
    private void initFuncPager() {
        try {
            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(mFuncPageList);
            mVpFunc.setAdapter(viewPagerAdapter);
            viewPagerAdapter.notifyDataSetChanged();
            // Each swipe moves the highlighted dot and records the page index used to resolve item
            // clicks.
            mVpFunc.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateIndicatorByPosition(position);
                }
            });
            mVpFunc.setCurrentItem(0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 初始化页面指示器
     */
    private void initIndicator() {
        // Old dots are removed so a rebuild does not stack a second set; with one page or none, no
        // dots are added and updateIndicatorByPosition then loops over zero children.
        mPageIndicator.removeAllViews();
        if (mFuncPageList != null && mFuncPageList.size() > 1) {
            // 画指示点
            LinearLayout.LayoutParams onImgParams = new LinearLayout.LayoutParams(12,
                12);
            onImgParams.leftMargin = 12;
            onImgParams.rightMargin = 12;
            for (int i = 0; i < mFuncPageList.size(); i++) {
                ImageView imgView = new ImageView(mContext);
                mPageIndicator.addView(imgView, onImgParams);
            }
        }
    }

    /**
     * 根据位置更新指示器
     */
    private void updateIndicatorByPosition(int position) {
        // The index is stored before the dots change so a click right after a swipe uses the new
        // page; the dot at position gets the selected drawable and the rest get the unselected
        // one.
        mCurrentPageIndex = position;
        // 对应的圆点位置改为选中状态
        for (int i = 0; i < mPageIndicator.getChildCount(); i++) {
            ImageView imageView = (ImageView) mPageIndicator.getChildAt(i);
            if (i == position) {
                imageView.setImageResource(R.drawable.nt_emoji_point_2);
            } else {
                imageView.setImageResource(R.drawable.nt_emoji_point_1);
            }
        }
    }

    /**
     * 展示Toast
     */
    private void showToast(int msg) {
        mToast.showToast(mContext, mContext.getResources().getString(msg));
    }

    /**
     * One listener is shared by all page grids, so position is an index within a page and the page
     * comes from mCurrentPageIndex: item 2 on page 1 is the third entry of page 1's adapter. Any
     * exception is printed and the click is dropped.
     */
    private AdapterView.OnItemClickListener functionOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                FunctionSettingsBody func = mFuncAdapterList.get(
                    mCurrentPageIndex).getItem(position);
                // 点击功能进行相应处理
                NewFunctionCallBack.getInstance().lorrolorCallBack(PlusFuncFragment.this.getActivity(), func.functionName);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };

}
