/*
 * Builds a new, unshown spinner progress dialog that the back key can cancel but a touch outside
 * cannot.
 */
package com.meizu.hybrid.interact;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingViewHelper {

    public static ProgressDialog getWaitDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
