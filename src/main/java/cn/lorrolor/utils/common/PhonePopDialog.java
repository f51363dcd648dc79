/*
 * Shows a bottom dialog for a phone number that offers dialing, copying to the clipboard or
 * cancelling. The constructor stores the number and builds the view, and onClick picks the action
 * by the clicked view's id, closing the dialog after each.
 */
package cn.lorrolor.utils.common;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 电话号码操作弹框（拨打、复制、取消）
 */

public class PhonePopDialog extends Dialog implements View.OnClickListener {
    private TextView tv_number;
    private TextView tv_numbercall;
    private TextView tv_numbercopy;
    private TextView tv_numbercancle;
    /**
     * Read by onClick when dialing or copying.
     */
    String phone = "";

    public PhonePopDialog(@NonNull Context context, String phone) {
        super(context, R.style.style_dialog_width);
        this.phone = phone;
        init(context, phone);
    }

    /**
     * Anchors the window to the bottom at full width and content height, and lets a touch outside
     * close it.
     */
    private void init(Context context, String phone) {
        setContentView(R.layout.nt_dialog_phone);
        Window window = this.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
        this.setCanceledOnTouchOutside(true);

        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_numbercall = (TextView) findViewById(R.id.tv_numbercall);
        tv_numbercopy = (TextView) findViewById(R.id.tv_numbercopy);
        tv_numbercancle = (TextView) findViewById(R.id.tv_numbercancle);

        tv_numbercancle.setOnClickListener(this);
        tv_numbercall.setOnClickListener(this);
        tv_numbercopy.setOnClickListener(this);


        // The resource text's "number" placeholder is replaced by the phone, so phone must not be
        // null.
        String desc = context.getResources().getString(R.string.xn_maybephone).replace("number", phone);
        SpannableStringBuilder richinfo = new SpannableStringBuilder(desc);
        // The color span covers characters 0 to phone.length(); for a five-digit number that is
        // indices 0 to 4, which matches the number only when the placeholder opens the string.
        richinfo.setSpan(new ForegroundColorSpan(Color.parseColor("#2489ff")), 0, phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_number.setText(richinfo);

    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.tv_numbercancle) {
            this.cancel();
        } else if (i == R.id.tv_numbercall) {
            // ACTION_DIAL opens the dialer with the number filled in without placing the call;
            // NEW_TASK lets startActivity work even when the view's context is not an Activity.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
            this.cancel();

        } else if (i == R.id.tv_numbercopy) {
            // Copies the trimmed number through the application-level clipboard service.
            ClipboardManager cmb = (ClipboardManager) view.getContext().getApplicationContext().getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(phone.trim());
            this.cancel();

        } else if (i == R.id.tv_numbercall) {
            this.cancel();
        }
    }
}
