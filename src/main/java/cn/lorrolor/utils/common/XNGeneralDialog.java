/*
 * Shows a non-cancelable dialog with a message, a confirm button and an optional cancel button,
 * reporting the choice through OnCustomDialogListener. builder stores the texts and listener, and
 * onCreate binds the views and calls initData, which fills and wires them.
 */
package cn.lorrolor.utils.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 自定义Dialog
 */

public class XNGeneralDialog extends AlertDialog {
    private TextView tv_etName;
    private TextView tv_toconfirm;
    private TextView tv_tocancel;
    private String cancelString;
    private String confirmString;
    private String content;
    private OnCustomDialogListener _customDialogListener ;

    public XNGeneralDialog(Context context) {
        super(context);
    }
    public XNGeneralDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Texts and listener are stored on this instance while the cancel flags go to the dialog
     * argument, which is returned, so the shown dialog uses these texts only if it is this same
     * object.
     */
    public XNGeneralDialog builder(XNGeneralDialog dialog, String content, String confirmString,String cancelString, OnCustomDialogListener customDialogListener) {
        _customDialogListener = customDialogListener;
        dialog.setCancelable(false);
        dialog. setCanceledOnTouchOutside(false);
        this.content=content;
        this.confirmString=confirmString;
        this.cancelString=cancelString;
        return  dialog;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_general_dialog);

        tv_etName = (TextView) findViewById(R.id.tv_contents);
        tv_toconfirm = (TextView) findViewById(R.id.tv_toconfirm);
        tv_tocancel = (TextView) findViewById(R.id.tv_tocancel);
        initData();
    }

    private void initData() {
        // The cancel button is hidden when there is no listener or no cancel text.
        if (_customDialogListener == null || TextUtils.isEmpty(cancelString)) {
            tv_tocancel.setVisibility(View.GONE);
        } else {
            tv_tocancel.setVisibility(View.VISIBLE);
            tv_tocancel.setText(cancelString);
            tv_tocancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_customDialogListener != null){
                        // Both callbacks receive an empty string.
                        _customDialogListener.back("");
                    }
                    dismiss();
                }
            });
        }

        if (tv_etName != null && !TextUtils.isEmpty(content)) {
            tv_etName.setText(content);
        }

        // Confirm is wired only when confirmString is non-empty; with both texts empty no button
        // closes the dialog, and back and outside touches are already disabled.
        if (tv_toconfirm != null && !TextUtils.isEmpty(confirmString)) {
            tv_toconfirm.setText(confirmString);
            tv_toconfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_customDialogListener != null){
                        _customDialogListener.confirm("");
                    }
                    dismiss();
                }
            });
        }
    }

    public interface OnCustomDialogListener {

        void confirm(String text);
        void back(String text);
    }
}
