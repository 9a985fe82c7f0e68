package com.velviria.merchant_2017.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velviria.merchant_2017.R;

/**
 * Builds the modal "loading" dialog: a spinner with a message. Callers keep the returned dialog,
 * show it and dismiss it when the request is done.
 */
public class LoadingDialog {

    /**
     * Static, so it can be called both as LoadingDialog.createLoadingDialog(..) and through an
     * instance.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tipTv = v.findViewById(R.id.loading_tip_tv);
        tipTv.setText(msg);

        Dialog loadingDialog = new Dialog(context, R.style.LoadingDialogStyle);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(v);
        return loadingDialog;
    }
}
