/*
 * Shows a full-width payment dialog with one tappable label per pay method and reports the user's
 * choice or cancellation to a listener. Each label carries its PayMethod as its view tag, which
 * onClick reads back for the listener. Cancelling hides the QR image, passes a null method and
 * dismisses; picking a method leaves the dialog open.
 */
package com.zentanor.i3sos.mycustom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.payment.PO.PayMethod;

import java.util.ArrayList;

public class PayDialog extends Dialog implements View.OnClickListener {

    private Activity mContext;
    private OnItemClickListener mListener;
    /**
     * Public, and only hidden here on cancel; nothing in this class sets its image.
     */
    public ImageView imgQrCode;

    /**
     * Set only by the four-argument constructor; initView loops over it, so the dialog must be
     * built through that constructor before it is shown.
     */
    private ArrayList<PayMethod> payMethodArrayList = null;

    public PayDialog(Activity context) {
        super(context);
        this.mContext = context;
    }

    public PayDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    public PayDialog(Activity context, int themeResId, OnItemClickListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.mListener = listener;
    }

    public PayDialog(Activity context, ArrayList<PayMethod> payMethodArrayList, int themeResId, OnItemClickListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.mListener = listener;
        this.payMethodArrayList = payMethodArrayList;
    }

    protected PayDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_payment);

        this.setCanceledOnTouchOutside(false);

        initView();
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        WindowManager wm = mContext.getWindowManager();
        // Copies the display width into the window attributes so the dialog spans the screen; the
        // height keeps the theme's value.
        lp.width = wm.getDefaultDisplay().getWidth();
        getWindow().setAttributes(lp);
    }

    /**
     * "alipay" and "wechat" get their own icons and any other code falls back to the generic icon;
     * a null code throws, as a string switch cannot take null.
     */
    public int getDrawableImg(String payCode) {
        int value = 0;
        switch (payCode) {
            case "alipay":
                value = R.mipmap.icon_alipay;
                break;
            case "wechat":
                value = R.mipmap.icon_wxpay;
                break;

            default:
                value = R.mipmap.icon_otherpay;
                break;
        }
        return value;
    }


    private void initView() {
        findViewById(R.id.lay_cancel).setOnClickListener(this);

        imgQrCode = findViewById(R.id.img_qrCode);
        LinearLayout contentView = findViewById(R.id.btnPaymentList);

        for (PayMethod pm : payMethodArrayList) {

            TextView tv = new TextView(mContext);
            /**
             * 将图片缩放成合适大小
             */
            Drawable drawable = mContext.getResources().getDrawable(getDrawableImg(pm.getValue()));
            // Compound drawables are drawn only with explicit bounds; the minimum size shows the
            // icon at its intrinsic size above the text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(null, drawable, null, null);
            tv.setCompoundDrawablePadding(10);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Every label gets weight 1, so the container shares its spare space equally among
            // them.
            params.weight = 1;
            tv.setLayoutParams(params);
            tv.setText(pm.getName());
            tv.setGravity(Gravity.CENTER);
            tv.setTag(pm);
            tv.setOnClickListener(this);
            contentView.addView(tv);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.lay_cancel){
            imgQrCode.setVisibility(View.INVISIBLE);
            if (mListener != null) {
                mListener.onClick(this, null);
            }
            this.dismiss();
        }else{
            // Any view other than the cancel area is a generated label whose tag holds its
            // PayMethod; the dialog stays open after this callback.
            if (mListener != null) {
                PayMethod pm = (PayMethod) view.getTag();
                mListener.onClick(this, pm);
            }
        }
    }

    public interface OnItemClickListener {
        void onClick(PayDialog dialog, PayMethod payMethod);
    }
}
