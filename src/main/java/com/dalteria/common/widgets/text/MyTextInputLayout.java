/*
 * Extends Material's TextInputLayout so callers can read and write the inner EditText without null
 * checks. It also keeps an initial value that is both written into the hint and returned by
 * getValue when the field is empty. setInitValue should run after the hint is set, because with no
 * hint only the stored value changes.
 */
package com.dalteria.common.widgets.text;

import android.content.Context;
import com.google.android.material.textfield.TextInputLayout;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MyTextInputLayout extends TextInputLayout implements IInputLayout {

    private String initValue = "";

    public MyTextInputLayout(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyTextInputLayout(Context context) {
        this(context, (AttributeSet)null);
    }

    public MyTextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Rewrites the hint in one of three ways. A "%s" placeholder is filled in. A hint not ending
     * in a bracketed part gets " [value]" appended. A hint that does end in one has every " [...]"
     * removed before appending. Example: "Port" with "80" gives "Port [80]", and a second call
     * with "8080" gives "Port [8080]".
     */
    @Override
    public void setInitValue(String initValue) {
        this.initValue = initValue;          // can be empty value ...
        if(getHint() != null) {
            if(getHint().toString().contains("%s")) {
                this.setHint(String.format(getHint().toString(), initValue));
            } else if(!getHint().toString().matches(".*?\\[(.*?)\\]")) {
                this.setHint(getHint() + String.format(" [%s]", initValue));
            } else {
                //remove optional and then insert initValue into hint
                String getHint = getHint().toString().replaceAll(" \\[(.*?)\\]","");
                this.setHint(getHint + String.format(" [%s]", initValue));
            }
        }
    }

    public void setText(CharSequence text) {
        if(this.getEditText() != null) {
            this.getEditText().setText(text);
        }
    }

    public CharSequence getText() {
        if(this.getEditText() != null) {
            return this.getEditText().getText();
        } else {
            return "";
        }
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
    }

    @Override
    public String getValue() {
        return (this.getEditText().getText() != null && this.getEditText().getText().length() >0)
                ?this.getEditText().getText().toString():this.initValue;
    }

    public void addTextChangedListener(TextWatcher watcher) {
        if(this.getEditText() != null) {
            this.getEditText().addTextChangedListener(watcher);
        }
    }

    @Override
    public void setFocus() {
        this.requestFocus();
    }
}
