/*
 * On each text change, a sequence number is bumped and the feature flag and input are checked. The
 * current message list is copied on the calling thread and scanned on one worker thread, newest
 * first. It collects up to five distinct trimmed texts that contain the trimmed input without
 * equaling it. The result is posted to the main looper and dropped if a newer change has come in,
 * so the view only shows the latest query. A disabled feature or blank input hides the area at
 * once.
 */
package cn.lorrolor.inputguide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.imInf.utils.NLogger.NLoggerCode;
import cn.lorrolor.utils.entity.NMsg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 输入联想：在本次会话中访客已发送过的文本里查找包含当前输入的句子（开关：enable_input_guide）。
 * 查找在后台线程进行，结果回到主线程交给视图。
 */
public class InputGuidePresenterImpl implements InputGuideContract.InputGuidePresenter {

    /**
     * The scan stops as soon as this many distinct suggestions are found.
     */
    private static final int MAX_GUIDE = 5;

    private final InputGuideContract.InputGuideView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, queries run one at a time, in the order they were submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /** 最新一次输入的序号，旧的查询结果不再回传 */
    private volatile int mSeq;

    public InputGuidePresenterImpl(Context context, InputGuideContract.InputGuideView view) {
        mView = view;
    }

    @Override
    public boolean sendDirectlyOnGuideClicked() {
        return false;
    }

    @Override
    public void onEditContentChanged(final String text) {
        // Bumped before the early return, so a hide also voids any query still on the worker. A
        // late result then cannot reopen the area after the text was cleared.
        final int seq = ++mSeq;
        NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();
        if (ntm == null || ntm.enable_input_guide != 1 || TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            mView.hideInputGuideArea();
            return;
        }
        final String keyword = text.trim();
        final List<NMsg> msgs = NSDKMsgUtils.getInstance().getCurrentMsgList();
        // The worker reads this copy, never the shared message list.
        final List<NMsg> snapshot = msgs == null ? new ArrayList<NMsg>() : new ArrayList<>(msgs);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<String> found = new LinkedHashSet<>();
                // 新消息在后，倒序取最近的
                for (int i = snapshot.size() - 1; i >= 0 && found.size() < MAX_GUIDE; i--) {
                    NMsg m = snapshot.get(i);
                    // Skips null messages, empty contents and messages whose type fields do not
                    // match.
                    if (m == null || m.msgType != 11 || m.superMsgType != 1 || TextUtils.isEmpty(m.msgContent)) {
                        continue;
                    }
                    String content = m.msgContent.trim();
                    // An exact match is not offered. The LinkedHashSet keeps the first, newest
                    // copy of each text. For keyword "hi" and contents "hi there", "hi", "hi
                    // there", the result is just ["hi there"].
                    if (!content.equals(keyword) && content.contains(keyword)) {
                        found.add(content);
                    }
                }
                final InputGuideBean bean = new InputGuideBean(keyword, new ArrayList<>(found));
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer edit has bumped mSeq since this query began, so this result is
                        // stale.
                        if (seq != mSeq) {
                            return;
                        }
                        NLogger.t(NLoggerCode.INPUTGUIDE).i("guide for %s: %s", keyword, bean.getGuideList().size());
                        mView.onGuideUpdate(bean);
                    }
                });
            }
        });
    }
}
