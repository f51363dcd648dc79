/*
 * A plain ExpandableListView subclass that adds no behaviour. Its three constructors only pass
 * through, so it can be inflated from layout XML with or without a default style attribute.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 快捷回复的分组列表（布局 nt_activity_fastresponse 中的 lv_phasebook_list）
 */
public class XNExpandableListView extends ExpandableListView {

    public XNExpandableListView(Context context) {
        super(context);
    }

    public XNExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XNExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
