/*
 * Clears AgeDialog's shared reference whenever any dialog using this listener is dismissed.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.DialogInterface

object DialogRefDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        AgeDialog.dialogRef?.clear()
        AgeDialog.dialogRef = null
    }
}
