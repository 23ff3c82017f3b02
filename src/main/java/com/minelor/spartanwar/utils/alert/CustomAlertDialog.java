package com.minelor.spartanwar.utils.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * AlertDialog that carries an integer tag, so a button listener can tell which alert it belongs
 * to. The setters return the dialog so calls can be chained.
 */
public class CustomAlertDialog extends AlertDialog {
    /**
     * Stays 0 unless setAlertTag is called, so tagged alerts need distinct nonzero tags.
     */
    private int alertTag = 0;

    public CustomAlertDialog(Context context) {
        super(context);
    }

    public CustomAlertDialog setAlertTag(int tag) {
        this.alertTag = tag;
        return this;
    }

    public int getAlertTag() {
        return alertTag;
    }

    /**
     * Sets the dialog's message text.
     */
    public CustomAlertDialog setMessageTxt(String message) {
        setMessage(message);
        return this;
    }

    /**
     * Sets the positive button's label and click listener. The listener receives this dialog as
     * its DialogInterface.
     */
    public CustomAlertDialog setPositiveBtn(String text, DialogInterface.OnClickListener listener) {
        // Call before show(): the button has to be set before the dialog is first shown to appear.
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }
}
