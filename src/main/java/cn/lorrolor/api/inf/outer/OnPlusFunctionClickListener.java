/*
 * Reports the name of a custom function tapped in the plus panel.
 */
package cn.lorrolor.api.inf.outer;

/**
 * 加号面板自定义功能点击监听
 */
public interface OnPlusFunctionClickListener {
    void onPlusFunctionClick(String functionName);
}
