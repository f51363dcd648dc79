/*
 * Works like FunctionCallBack, but a click is identified by a string instead of an int id. One
 * shared instance holds the function list and the listener. setXNFunctions replaces both, and
 * lorrolorCallBack forwards a click only when a listener has been set.
 */
package cn.lorrolor.funcplus;

import android.content.Context;

import java.util.List;

/**
 * 描述：保存功能列表并按字符串分发功能点击回调
 */
public class NewFunctionCallBack {
    public static NewFunctionCallBack mXNCallBack = null;
    public List<FunctionSettingsBody> functionList ;
    public NewntalkerCallBack lorrolorCallBack= null;

    /**
     * Created on first use and separate from FunctionCallBack's instance, so a listener set there
     * is not reached here.
     */
    public static NewFunctionCallBack getInstance(){
        if (mXNCallBack == null){
            mXNCallBack = new NewFunctionCallBack();
        }
        return mXNCallBack;
    }

    /**
     * 设置功能列表及点击回调
     * @param functionList 功能列表
     * @param ctLorrolor 点击回调
     */
    public void setXNFunctions(List<FunctionSettingsBody> functionList, NewntalkerCallBack ctLorrolor){
        this.functionList = functionList;
        this.lorrolorCallBack = ctLorrolor;
    }

    /**
     * 分发功能点击事件
     * @param context  上下文
     * @param clickStr 选中的功能
     */
    public void lorrolorCallBack(Context context,String clickStr){
        if (lorrolorCallBack  != null){
            lorrolorCallBack.onClickToSelect(context,clickStr);
        }
    }

    /**
     * Implemented by the host to receive the clicked function's string.
     */
    public  interface  NewntalkerCallBack{
        void onClickToSelect(Context context, String clickStr);

    }
}
