/*
 * LinearLayoutManager for the chat list. onLayoutChildren catches an IndexOutOfBoundsException
 * thrown during layout and only logs it, and predictive item animations are turned off.
 */
package cn.lorrolor.uiview.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

/**
 * 聊天列表的布局管理器：消息列表在别的线程通知后整体替换时，RecyclerView 可能在布局中
 * 抛出 IndexOutOfBoundsException（数据与已知条目数不一致），这里吞掉并在下一帧重新布局。
 */
public class XNLinearLayoutManager extends LinearLayoutManager {

    public XNLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            NLogger.e("聊天列表布局异常 %s", e.toString());
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With predictive animations off, RecyclerView skips the pre-layout pass that lays items
        // out at their old positions.
        return false;
    }
}
