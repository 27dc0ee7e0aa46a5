/*
 * Callbacks that tell an owner which of an alert's two buttons was pressed, passing the dialog
 * builder.
 */
package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;

public interface IMdiAlertDialogDelegate {
    //******* EVENT METHODS *******//
    void mdiAlertDialogCancelPressed(AlertDialog.Builder alert);
    void mdiAlertDialogOkPressed(AlertDialog.Builder alert);
}
