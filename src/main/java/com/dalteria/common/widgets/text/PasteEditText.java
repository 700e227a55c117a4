package com.dalteria.common.widgets.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// The chat input box (R.id.et_sendmessage); a plain EditText used from layouts.
public class PasteEditText extends EditText {

    public PasteEditText(Context context) {
        super(context);
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
