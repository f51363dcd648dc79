/*
 * Bottom-aligned, full-width dialog with a cancel button and a save button. The save button passes
 * sourceUrl to BitmapUtil.saveImageToSD and then closes the dialog. Layout, window placement and
 * listeners are all set up from the constructor through init.
 */
package cn.lorrolor.picture.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorrolor.utils.imageutil.BitmapUtil;

import com.lorrolor.xnchatui.R;

/**
 * 图片长按dialog
 */
public class SaveImageDialog extends Dialog {
    public SaveImageDialog(@NonNull Activity context, String sourceUrl) {
        super(context, R.style.style_dialog_width);
        init(context, sourceUrl);
    }

    private void init(final Activity context1, final String sourceUrl) {
        setContentView(R.layout.nt_dialog_save_img);
        //初始化dialog窗口位置控制
        Window window = getWindow();
        // The attributes are read, edited and then written back with setAttributes; editing wmlp
        // alone does not change the window.
        WindowManager.LayoutParams wmlp = window.getAttributes();
        //设置dialog宽度铺满屏幕，高度自适应，对齐底部
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
        // Tapping outside the content closes the dialog, just like the cancel button.
        setCanceledOnTouchOutside(true);
        TextView quxiao = findViewById(R.id.quxiao);
        TextView saveImg = findViewById(R.id.save_img);
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        saveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel runs right after saveImageToSD returns, so the dialog closes whatever the
                // save outcome.
                BitmapUtil.saveImageToSD(context1, sourceUrl);
                cancel();
            }
        });
    }
}
