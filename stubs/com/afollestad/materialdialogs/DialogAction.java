// Stand-in for material-dialogs 0.9 (com.afollestad.materialdialogs.DialogAction): the button a
// SingleButtonCallback was called for. The library cannot run here (its support-library
// dependencies are not served); see MaterialDialog.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
