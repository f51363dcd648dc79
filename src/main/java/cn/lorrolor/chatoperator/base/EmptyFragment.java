/*
 * Minimal panel: a bare zero-by-zero View and a 0.1 height request, with every other hook
 * deferring to the empty base implementations.
 */
package cn.lorrolor.chatoperator.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyFragment extends BaseChatExtensionFragment {
    @Override
    public float getContainerHeight() {
        return 0.1f;
    }

    @Override
    protected void initCustomData(Bundle builder) {
        super.initCustomData(builder);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
        // The base onCreateView sets mContext before calling initView, so it is non-null here.
        View view = new View(mContext);
        // Required because the base onCreateView passes getLayoutParams() back to setLayoutParams,
        // which rejects null, and a freshly constructed View has no params.
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        return view;
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void recycle() {
        super.recycle();
    }
}
