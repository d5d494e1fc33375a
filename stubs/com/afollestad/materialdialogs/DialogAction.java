/*
 * Stands in for com.afollestad.materialdialogs.DialogAction of the material-dialogs 0.9.x
 * library, which cannot be carried here (see MaterialDialog.java): the button a
 * MaterialDialog.SingleButtonCallback is called for.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
