/*
 * Plain holder of a blank's answer and text range; locked starts false and is a public flag that
 * callers may set.
 */
package app.model;

/**
 * A fill-in blank: its answer and the [start, end) range it occupies in the quiz text.
 */
public class BlankInfo {
    public String answer;
    public int start;
    public int end;
    public boolean locked = false;

    public BlankInfo(String answer, int start, int end) {
        this.answer = answer;
        this.start = start;
        this.end = end;
    }
}
