/*
 * Callback for dialog clicks and cancels, passing on the request code and Bundle that were
 * supplied with the dialog.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.DialogInterface;
import android.os.Bundle;

public interface DialogOnClickListener {
    /**
     * Dialog.onClickListener
     */
    void onClick(DialogInterface dialog, int which, int requestCode, Bundle data);

    /**
     * Dialog.onCancelListener
     */
    void onCancel(DialogInterface dialog, int requestCode, Bundle data);
}
