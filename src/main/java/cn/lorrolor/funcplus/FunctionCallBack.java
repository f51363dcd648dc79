/*
 * Holds one shared function list and one click listener, and forwards clicks to that listener.
 * setXNFunctions must run before lorrolorCallBack for a click to reach anyone, and each call
 * replaces both stored values.
 */
package cn.lorrolor.funcplus;

import android.content.Context;

import java.util.List;

/**
 * 描述：保存功能列表并分发功能点击回调
 */
public class FunctionCallBack {
    public static FunctionCallBack mXNCallBack = null;
    public List<FunctionSettingsBody> functionList ;
    public lorrolorCallBack lorrolorCallBack= null;

    public static FunctionCallBack getInstance(){
        if (mXNCallBack == null){
            mXNCallBack = new FunctionCallBack();
        }
        return mXNCallBack;
    }

    /**
     * 设置功能列表及点击回调
     * @param functionList 功能列表
     * @param ctLorrolor 点击回调
     */
    public void setXNFunctions(List<FunctionSettingsBody> functionList, lorrolorCallBack ctLorrolor){
        this.functionList = functionList;
        this.lorrolorCallBack = ctLorrolor;
    }

    /**
     * 分发功能点击事件
     * @param context  上下文
     * @param clickId  选中的功能
     */
    public void lorrolorCallBack(Context context,int clickId){
        // With no listener set, the click is dropped without notice.
        if (lorrolorCallBack  != null){
            lorrolorCallBack.onClickToSelect(context,clickId);
        }
    }

    /**
     * Implemented by the host to handle a click identified by an integer id.
     */
    public  interface  lorrolorCallBack{
        void onClickToSelect(Context context, int clickId);

    }
}
