/*
 * Builds an AlertDialog from the given texts and handlers without showing it, so the caller must
 * call show.
 */
package com.lorsadex.mobile.ui.weight.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class BaseDialogUtils {

    /** Leaves out an empty title or button; theme 0 is the default one. */
    public static Dialog AntiAddictionDialog(Context context, String title, String content,
                                             String positiveText, String negativeText,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener, int theme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme)
                .setMessage(content)
                .setCancelable(false);
        // TextUtils.isEmpty treats null and "" alike, so either one leaves out the title or the
        // button.
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(positiveText)) builder.setPositiveButton(positiveText, positiveListener);
        if (!TextUtils.isEmpty(negativeText)) builder.setNegativeButton(negativeText, negativeListener);
        return builder.create();
    }
}
