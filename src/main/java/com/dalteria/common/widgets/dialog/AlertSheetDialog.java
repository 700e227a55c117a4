package com.dalteria.common.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalteria.myreader.R;

// A confirm dialog: title, a short message and/or a long scrolling text, and up to two buttons.
public class AlertSheetDialog {

    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private TextView txtText;
    private TextView btnNeg;
    private TextView btnPos;
    private View btnLine;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;

    public AlertSheetDialog(Context context) {
        this.context = context;
    }

    public AlertSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alertsheet, null);
        txtTitle = (TextView) view.findViewById(R.id.alertsheet_title);
        txtMsg = (TextView) view.findViewById(R.id.alertsheet_msg);
        txtText = (TextView) view.findViewById(R.id.alertsheet_text);
        txtText.setMovementMethod(new ScrollingMovementMethod());
        btnNeg = (TextView) view.findViewById(R.id.alertsheet_btn_neg);
        btnPos = (TextView) view.findViewById(R.id.alertsheet_btn_pos);
        btnLine = view.findViewById(R.id.alertsheet_btn_line);
        txtTitle.setVisibility(View.GONE);
        txtMsg.setVisibility(View.GONE);
        txtText.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        btnLine.setVisibility(View.GONE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setAttributes(lp);
        }
        return this;
    }

    public AlertSheetDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /** A short message, centred. */
    public AlertSheetDialog setMsg(String msg) {
        txtMsg.setText(msg);
        txtMsg.setVisibility(View.VISIBLE);
        return this;
    }

    /** A long, multi-line text (such as a change log), left-aligned and scrollable. */
    public AlertSheetDialog setText(String text) {
        txtText.setText(text);
        txtText.setVisibility(View.VISIBLE);
        return this;
    }

    /** The listener runs, then the dialog closes. */
    public AlertSheetDialog setPositiveButton(String text, final View.OnClickListener listener) {
        showPosBtn = true;
        btnPos.setText(text);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public AlertSheetDialog setNegativeButton(String text, final View.OnClickListener listener) {
        showNegBtn = true;
        btnNeg.setText(text);
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        btnPos.setVisibility(showPosBtn ? View.VISIBLE : View.GONE);
        btnNeg.setVisibility(showNegBtn ? View.VISIBLE : View.GONE);
        btnLine.setVisibility(showPosBtn && showNegBtn ? View.VISIBLE : View.GONE);
        dialog.show();
    }
}
