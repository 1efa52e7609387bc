/*
 * Cancels the fill-in-the-blank dialog, leaving the blank's text and its typed answer as they
 * were.
 */
package app.idioms;

import android.content.DialogInterface;

class BlankCancelListener implements DialogInterface.OnClickListener {
    final BlankSpan span;

    BlankCancelListener(final BlankSpan span) {
        this.span = span;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
