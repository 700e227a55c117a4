/*
 * Contract for a text input offering a fallback initial value, error display and focus.
 */
package com.dalteria.common.widgets.text;

public interface IInputLayout {

    String getValue();
    void setInitValue(String initValue);
    void setError(CharSequence error);
    void setErrorEnabled(boolean enabled);
    CharSequence getHint();
    int getVisibility();
    void setFocus();
}
