/*
 * Because this platform progress dialog cannot be cancelled, the back button cannot dismiss it,
 * and callers must dismiss it on every outcome.
 */
package com.almebex.app.lib.helper;

import android.content.Context;

/** The modal "Please Wait" dialog that the screens show while the store answers. */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setCancelable(false);
    }
}
