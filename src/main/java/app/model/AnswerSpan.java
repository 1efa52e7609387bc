/*
 * Colours a clickable blank by its color field every time it is drawn. Grading changes color and
 * typed, and the next draw uses the new colour. Subclasses supply onClick.
 */
package app.model;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable blank in the quiz text. typed holds the user's answer ("" until one is given) and
 * color the colour the blank is drawn in, which grading sets to its verdict.
 */
public abstract class AnswerSpan extends ClickableSpan {
    public final BlankInfo info;
    public final int length;
    public String typed = "";
    public int color = Color.BLUE;

    public AnswerSpan(BlankInfo info, String id, int length) {
        this.info = info;
        this.length = length;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after super, so this colour replaces the link colour while the underline from super
        // stays.
        ds.setColor(color);
    }
}
