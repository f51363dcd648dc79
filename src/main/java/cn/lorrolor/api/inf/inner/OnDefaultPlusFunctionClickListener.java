/*
 * Reports the name of a plus-panel function that has no page of its own.
 */
package cn.lorrolor.api.inf.inner;

/**
 * 加号面板中没有对应页面的默认功能点击监听
 */
public interface OnDefaultPlusFunctionClickListener {
    void onDefaultPlusFunctionClick(String functionName);
}
