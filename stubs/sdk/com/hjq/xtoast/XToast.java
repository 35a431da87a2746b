// Stand-in for the XToast library (not served here): a layout shown in a dimmed Dialog until cancelled. Java, for its self-bounded type.
package com.hjq.xtoast;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

@SuppressWarnings("unchecked")
public class XToast<X extends XToast<?>> {
    private final Dialog dialog;
    private final Window window;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cancelTask = this::cancel;
    private int duration;
    private View contentView;

    public XToast(Activity activity) {
        // The layout is put in a Dialog here, while the XToast library adds its view straight to
        // the WindowManager.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public X setContentView(int layoutId) {
        contentView = dialog.getLayoutInflater().inflate(layoutId, null);
        dialog.setContentView(contentView);
        return (X) this;
    }

    public X setGravity(int gravity) {
        window.setGravity(gravity);
        return (X) this;
    }

    /** 0 shows until {@link #cancel()}; otherwise cancels after that many ms. */
    public X setDuration(int duration) {
        this.duration = duration;
        return (X) this;
    }

    /** Whether touches outside the toast reach the window behind it. */
    public X setOutsideTouchable(boolean touchable) {
        if (touchable) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        return (X) this;
    }

    public X setBackgroundDimAmount(float amount) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(amount);
        return (X) this;
    }

    public X setText(int viewId, CharSequence text) {
        ((TextView) contentView.findViewById(viewId)).setText(text);
        return (X) this;
    }

    public void show() {
        dialog.show();
        if (duration > 0) handler.postDelayed(cancelTask, duration);
    }

    public void cancel() {
        handler.removeCallbacks(cancelTask);
        if (dialog.isShowing()) dialog.dismiss();
    }
}
