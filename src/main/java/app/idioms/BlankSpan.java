/*
 * Defines the clickable blank placed over each answer range by QuizFragment. A tap opens a dialog
 * with a single-line text field, whose OK and Cancel buttons are wired to BlankOkListener and
 * BlankCancelListener. The dialog is built on the fragment's activity, so the fragment must be
 * attached before a blank can be tapped.
 */
package app.idioms;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.model.AnswerSpan;
import app.model.BlankInfo;

import com.ixtebex.englishidioms.R;

// Clickable blank that asks the user for an answer
class BlankSpan extends AnswerSpan {
    /**
     * Supplies the activity for the dialog and the padAnswer method that BlankOkListener uses.
     */
    final QuizFragment fragment;

    BlankSpan(QuizFragment fragment, BlankInfo info, String id, int length) {
        super(info, id, length);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // A locked blank ignores taps, so no dialog opens and its answer cannot change.
        if (!this.info.locked) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this.fragment.activity, R.style.MyAlertDialogStyle);
            alert.setTitle("Fill in the blank");
            EditText input = new EditText(this.fragment.activity); input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setTextColor(Color.WHITE);
            alert.setView(input);
            // The tapped view is passed along so the OK handler can rewrite that view's text in
            // place.
            alert.setPositiveButton("OK", new BlankOkListener(this, input, view));
            alert.setNegativeButton("Cancel", new BlankCancelListener(this));
            alert.show();
        }
    }
}
