/*
 * Plays a one-time entry animation on a chat bubble just after it is bound. The visitor's bubble
 * rises from the window bottom, growing from its bottom-right corner; the agent's bubble slides in
 * from the left while fading in. Played message ids are remembered so a rebind does not replay.
 * Running animators are kept so clean can cancel them, and removeMsg forgets one id.
 */
package cn.lorrolor.newchatwindow.adapter.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 新消息气泡的飞入动画：访客发出的气泡从输入栏处升到它在列表中的位置，客服的气泡从左侧滑入。
 * 每条消息只播放一次（按 msgId 记录）。
 */
public class BubbleTool {

    /**
     * Duration in milliseconds, used for both directions.
     */
    private static final long DURATION = 280;

    private Context mContext;
    private RelativeLayout mContainer;
    private final Set<String> mPlayed = new HashSet<>();
    private final List<Animator> mRunning = new ArrayList<>();

    public BubbleTool() {
    }

    /**
     * @param container 聊天窗口上的气泡层，用来确定输入栏（窗口底部）的位置
     */
    public void setContent(Context context, RelativeLayout container) {
        mContext = context;
        mContainer = container;
    }

    /**
     * 对刚绑定到列表中的气泡播放飞入动画
     *
     * @param bubble    列表行中的气泡
     * @param fromRight 访客（右侧）消息
     * @param msgId     消息 id
     */
    public void playIn(final View bubble, final boolean fromRight, String msgId) {
        // Set.add returns false for an id already played, which also stops a recycled row from
        // replaying.
        if (bubble == null || mContainer == null || TextUtils.isEmpty(msgId) || !mPlayed.add(msgId)) {
            return;
        }
        // Hidden until the posted runnable runs after layout, when the bubble's screen position
        // and size are known.
        bubble.setAlpha(0f);
        bubble.post(new Runnable() {
            @Override
            public void run() {
                // clean may have run before this runnable; the bubble is then shown without
                // animating.
                if (mContainer == null) {
                    bubble.setAlpha(1f);
                    return;
                }
                int[] loc = new int[2];
                bubble.getLocationOnScreen(loc);
                View root = mContainer.getRootView();
                int[] rootLoc = new int[2];
                root.getLocationOnScreen(rootLoc);
                AnimatorSet set = new AnimatorSet();
                if (fromRight) {
                    // Distance from the bubble's bottom to the window's bottom. With the root at y
                    // 0 and 2000 tall, and a bubble at y 1500 and 200 tall, the bubble starts 300
                    // px lower; max keeps it from starting above its place.
                    float fromY = Math.max(0, rootLoc[1] + root.getHeight() - loc[1] - bubble.getHeight());
                    bubble.setPivotX(bubble.getWidth());
                    bubble.setPivotY(bubble.getHeight());
                    set.playTogether(ObjectAnimator.ofFloat(bubble, View.TRANSLATION_Y, fromY, 0f),
                            ObjectAnimator.ofFloat(bubble, View.SCALE_X, 0.6f, 1f),
                            ObjectAnimator.ofFloat(bubble, View.SCALE_Y, 0.6f, 1f),
                            ObjectAnimator.ofFloat(bubble, View.ALPHA, 0.2f, 1f));
                } else {
                    // Starts a third of its width to the left, e.g. -100 px for a 300 px bubble.
                    set.playTogether(ObjectAnimator.ofFloat(bubble, View.TRANSLATION_X, -bubble.getWidth() / 3f, 0f),
                            ObjectAnimator.ofFloat(bubble, View.ALPHA, 0f, 1f));
                }
                set.setDuration(DURATION);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        reset(bubble);
                        // Only the end callback removes the animator; a cancel also ends it, so
                        // cancelled ones are removed here too.
                        mRunning.remove(animation);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        reset(bubble);
                    }
                });
                mRunning.add(set);
                set.start();
            }
        });
    }

    private static void reset(View bubble) {
        bubble.setAlpha(1f);
        bubble.setTranslationX(0f);
        bubble.setTranslationY(0f);
        bubble.setScaleX(1f);
        bubble.setScaleY(1f);
    }

    /** 消息被移除（如重发）后，再次出现时可重新播放 */
    public void removeMsg(String msgId) {
        if (msgId != null) {
            mPlayed.remove(msgId);
        }
    }

    public void clean() {
        // Iterates a copy because each cancel runs onAnimationEnd, which removes from mRunning.
        for (Animator a : new ArrayList<>(mRunning)) {
            a.cancel();
        }
        mRunning.clear();
        mPlayed.clear();
        mContainer = null;
        mContext = null;
    }
}
