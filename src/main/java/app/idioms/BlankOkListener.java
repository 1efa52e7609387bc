/*
 * Handles the OK button of the fill-in-the-blank dialog by storing the trimmed input as the span's
 * typed answer and writing it into the tapped text view. The answer is padded or cut to the
 * blank's length, so the text keeps its length and the ranges stored for the other blanks stay
 * valid.
 */
package app.idioms;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class BlankOkListener implements DialogInterface.OnClickListener {

    final BlankSpan span;
    final EditText input;
    final View view;

    BlankOkListener(final BlankSpan span, final EditText input, final View view) {
        this.span = span;
        this.input = input;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Input that is empty after trimming does nothing, so the blank keeps its underscores and
        // its previous typed value.
        final String typed = input.getText().toString().trim();
        if (typed.length() > 0) {
            // update text right away (in the current view)
            span.typed = typed;
            // Example: typing "kick" into a 19-character blank gives "kick" plus 15 underscores,
            // replacing exactly the range from info.start to info.end.
            SpannableStringBuilder newText =
                new SpannableStringBuilder(((TextView) view).getText()).
                    replace(span.info.start, span.info.end,
                            span.fragment.padAnswer(typed, span.length));

            ((TextView) view).setText(newText, TextView.BufferType.SPANNABLE);
        }
    }
}
