/*
 * Carries the outcome of an operation: a continue flag, an optional result object and a list of
 * non-empty messages. Instances come from build or the two status factories and are then adjusted
 * through chained setters. getMessage joins the messages, and showSnackbar shows that text.
 */
package com.dalteria.myreader;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean isContinue;
    private Object result;
    /**
     * Created lazily on the first non-empty message, and stays null while there is none.
     */
    private List<String> messageList;

    /**
     * The empty message is filtered out, so the result carries no messages and getMessage returns
     * "".
     */
    public static OperationResult OK_STATUS() {
        return OperationResult.build(true, null, "");
    }

    public static OperationResult CANCEL_STATUS() {
        return OperationResult.build(false, null, "");
    }

    /**
     * Build a OperationResult object.
     *
     * @param isContinue boolean
     * @param result     Object
     * @param message    String
     * @return OperationResult object
     */
    public static OperationResult build(boolean isContinue, Object result, String... message) {
        OperationResult operationResult = new OperationResult();
        operationResult.isContinue(isContinue).setResult(result);
        // Null and empty entries are skipped, and a null varargs array is accepted. For example,
        // build(true, x, "a", "", null, "b") stores two messages, and getMessage gives "a\nb\n".
        if (message != null && message.length > 0) {
            for (String s : message) {
                if (s != null && !s.isEmpty()) {
                    operationResult.setMessage(s);
                }
            }
        }
        return operationResult;
    }


    /**
     * The form with an argument sets the flag and returns this for chaining. The no-argument
     * overload below reads it.
     */
    public OperationResult isContinue(boolean isContinue) {
        this.isContinue = isContinue;
        return this;
    }

    public OperationResult setResult(Object result) {
        this.result = result;
        return this;
    }

    /**
     * Put message to message list
     *
     * @param msg String
     * @return OperationResult
     */
    public OperationResult setMessage(String msg) {
        if (msg != null && !msg.isEmpty()) {
            if (this.messageList == null) {
                this.messageList = new ArrayList<>();
            }
            this.messageList.add(msg);
        }

        return this;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Get all messages.That after splicing.
     *
     * @return String
     */
    public String getMessage() {
        // Returns "" when there are no messages. Otherwise every message, the last one included,
        // is followed by a newline.
        if (messageList == null || messageList.size() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (String msg : messageList) {
            buf.append(msg);
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Operation result show.
     *
     * @param v            view
     * @param clickLisener onClicked listener
     * @return OperationResult
     */
    public OperationResult showSnackbar(View v, View.OnClickListener clickLisener) {

        // Shows the joined messages for the long duration, with a fixed "Action" button wired to
        // the given listener. The text is empty when the result has no messages.
        Snackbar.make(v, getMessage(), Snackbar.LENGTH_LONG)
                .setAction("Action", clickLisener)
                .show();

        return this;
    }
}
