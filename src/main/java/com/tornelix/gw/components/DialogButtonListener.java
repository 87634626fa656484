package com.tornelix.gw.components;

import android.content.DialogInterface;

/**
 * Click listener for the buttons of an AlertDialog, passed to setPositiveButton and
 * setNegativeButton.
 */
public interface DialogButtonListener extends DialogInterface.OnClickListener {
}
