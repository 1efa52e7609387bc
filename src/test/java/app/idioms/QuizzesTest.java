/*
 * Robolectric tests cover the quizzes section: the quiz list and its search, the idiom and
 * phrasal-verb multiple-choice quizzes with score and saved best, and category quizzes built from
 * text with fill-in blanks, radio and tick questions, and tables. Each test launches MainActivity
 * into the activity field, which the helpers use to reach the fragment in R.id.frame and the
 * toolbar menu. Expected data is read separately, from the app's idioms.db or the
 * phrasal_verbs.lst asset, so answers can be checked against their source. Blanks are AnswerSpans:
 * fill clicks one and answers its dialog, submit confirms grading, and describe flattens a view
 * tree into one string for whole-layout assertions.
 */
package app.idioms;

import static com.ixtebex.englishidioms.AppLauncher.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixtebex.englishidioms.AppLauncher;
import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.idioms2.AppUtils;
import app.model.AnswerSpan;
import model.Category;

@RunWith(RobolectricTestRunner.class)
public class QuizzesTest {
    /**
     * The four answer buttons of a multiple-choice question; the right one is tagged "1".
     */
    private static final int[] ANSWERS = {R.id.cmdAnswer1, R.id.cmdAnswer2, R.id.cmdAnswer3, R.id.cmdAnswer4};
    /**
     * Colour of spans graded right; wrong or empty blanks are Color.RED.
     */
    private static final int GREEN = Color.rgb(14, 153, 28);
    private MainActivity activity;

    @Test
    public void quizListFromHomeFiltersAndOpensCategoryQuiz() throws Exception {
        activity = AppLauncher.launch();
        activity.findViewById(R.id.relLeftPanel2).performClick();
        idle();
        assertEquals("Quizzes", title());
        // Two fixed quizzes come first, then one per category under menus 6 and 7 in CatID order.
        // query keys rows by CatName, so its key set is that name list.
        List<String> expected = new ArrayList<>(List.of("Find Phrasal Verb from definition", "Find Idiom from definition"));
        expected.addAll(query("SELECT CatName, CatID FROM Categories WHERE MenuID IN (6, 7) ORDER BY CatID").keySet());
        assertEquals(expected, names());
        ((SearchView) menuItem(R.id.menu_search).getActionView()).setQuery("CONTEXT", false);
        assertEquals(List.of("Idioms in Context"), names());
        // Search ignores case, as "CONTEXT" keeps "Idioms in Context". Picking that entry opens a
        // QuizFragment for category 501 and puts its name in the title.
        assertEquals(501, ((QuizFragment) pick(0)).getArguments().getInt("category_id"));
        assertEquals("Idioms in Context", title());
    }

    @Test
    public void idiomQuizScoresLocksAnswersStartsNewRoundAndKeepsBest() throws Exception {
        activity = AppLauncher.launch();
        // Expected pool: idioms in categories up to 160, minus those whose definition contains the
        // idiom itself, compared without case. The quiz must ask exactly this set.
        Map<String, String> idioms = query("SELECT Idiom, Define FROM Idioms WHERE CatID <= 160");
        idioms.entrySet().removeIf(e -> e.getValue().toLowerCase().contains(e.getKey().toLowerCase()));
        AppLauncher.openSection(activity, R.id.nav_quizzes);
        View root = pick(1).getView(), next = root.findViewById(R.id.cmdNextQuestion);
        assertEquals("Score: 0", title());
        assertEquals("Best: 0", best());
        int n = idioms.size();
        List<Set<String>> rounds = List.of(new HashSet<>(), new HashSet<>());
        // Two full rounds: q / n puts questions 0 to n-1 in round 0 and n to 2n-1 in round 1, and
        // each round must ask every idiom.
        for (int q = 0; q < 2 * n; q++) {
            Button right = checkQuestion(root, idioms);
            rounds.get(q / n).add(text(right));
            if (q == 0) {
                // On the first question a wrong button is chosen: the second button if the first
                // is right, otherwise the first.
                View wrong = root.findViewById(ANSWERS[right.getId() == R.id.cmdAnswer1 ? 1 : 0]);
                wrong.performClick();
                assertEquals(R.drawable.wrongbutton, background(wrong));
                // One answer locks all four buttons and shows Next, and the right button still
                // shows correctbutton.
                for (int id : ANSWERS) assertFalse(root.findViewById(id).isEnabled());
                assertEquals(View.VISIBLE, next.getVisibility());
            } else {
                right.performClick();
            }
            assertEquals(R.drawable.correctbutton, background(right));
            // Only the first answer was wrong, so the score after question q is q: 0 after the
            // first question, 1 after the second.
            assertEquals("Score: " + q, title());
            next.performClick();
            // Next resets the button backgrounds for the new question.
            assertEquals(R.drawable.bluebutton, background(right));
        }
        assertEquals(List.of(idioms.keySet(), idioms.keySet()), rounds);
        // With 2n questions and one miss the best is 2n - 1, shown in the menu and saved under
        // idiomsquiz.
        int best = 2 * n - 1;
        assertEquals("Best: " + best, best());
        assertEquals(best, prefs("idiomsquiz"));

        // Going back and reopening the quiz resets the score to 0 but keeps the best; a new score
        // of 1, below the best, must not overwrite the saved value.
        activity.onBackPressed();
        idle();
        root = pick(1).getView();
        assertEquals("Score: 0", title());
        assertEquals("Best: " + best, best());
        checkQuestion(root, idioms).performClick();
        assertEquals("Score: 1", title());
        assertEquals(best, prefs("idiomsquiz"));
    }

    @Test
    public void phrasalVerbQuizAsksAllEntriesAndSavesItsOwnBest() throws Exception {
        activity = AppLauncher.launch();
        Map<String, String> verbs = new HashMap<>();
        // Expected verbs come from the asset: blank and "//" lines are skipped, and each line is
        // split on "|" into a trimmed verb and meaning.
        new BufferedReader(new InputStreamReader(activity.getAssets().open("database/phrasal_verbs.lst"))).lines()
                .filter(l -> !l.isBlank() && !l.trim().startsWith("//")).map(l -> l.split("\\|"))
                .forEach(f -> verbs.put(f[0].trim(), f[1].trim()));
        AppLauncher.openSection(activity, R.id.nav_quizzes);
        View root = pick(0).getView();
        Set<String> asked = new HashSet<>();
        // All answers are right over as many questions as there are verbs, and every verb must
        // come up, so none repeats within the pass.
        for (int q = 1; q <= verbs.size(); q++) {
            Button right = checkQuestion(root, verbs);
            asked.add(text(right));
            right.performClick();
            assertEquals("Score: " + q, title());
            root.findViewById(R.id.cmdNextQuestion).performClick();
        }
        assertEquals(verbs.keySet(), asked);
        // The best is saved only under pverbquiz; idiomsquiz stays at its default 0.
        assertEquals(verbs.size(), prefs("pverbquiz"));
        assertEquals("Best: " + verbs.size(), best());
        assertEquals(0, prefs("idiomsquiz"));
    }

    @Test
    public void categoryQuizRendersItsContent() throws Exception {
        activity = AppLauncher.launch();
        ViewGroup flow = openCategoryQuiz();
        assertEquals("Idioms in Context", title());
        // Before submission the score label shows the question count.
        assertEquals("6 Questions", text(activity.findViewById(R.id.txtScore)));
        // Fill-in lines show each blank token as underscores with the accepted answer in brackets.
        // Radio options show tag 1 on the right one and tick boxes show their key_value1 tag. The
        // table holds a header row, a separator, a row with a blank cell and a plain row.
        assertEquals("(" + String.join("|", "ImageView", "Idioms in Context", "Fill in the blanks with the correct idiom.",
                "1. Nobody knew about the party until Tom " + blank("{1^let the cat out of the bag}") + " at lunch.[let the cat out of the bag]",
                "2. I'm so tired that I'm going to " + blank("{2^hit the sack/hit the hay}") + " early tonight.[hit the sack/hit the hay]",
                "View", "3. Which idiom means \"to be very expensive\"?",
                "(0:break the ice", "1:cost an arm and a leg", "0:hold your horses", "0:spill the beans)",
                "View", "4. Which two idioms mean telling a secret? (tick two)",
                "1:let the cat out of the bag", "0:under the weather", "1:spill the beans", "0:piece of cake",
                "View", "View", "5. Complete the table.", "((Idiom", "Meaning)", "View",
                "(" + blank("{5^break the ice}") + "[break the ice]", "to start a conversation)",
                "(under the weather", "feeling a little ill))") + ")", describe(flow));
        ImageView image = (ImageView) flow.getChildAt(0);
        assertEquals(R.drawable.navheader, background(image));
        // The header image is a third as tall as it is wide, with integer division.
        assertEquals(image.getLayoutParams().width / 3, image.getLayoutParams().height);
        // Only the horizontal part of the title's gravity is checked.
        assertEquals(Gravity.CENTER_HORIZONTAL, ((TextView) flow.getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void categoryQuizFillsBlanksAndGradesRightAnswersOnce() throws Exception {
        activity = AppLauncher.launch();
        ViewGroup flow = openCategoryQuiz();
        // Children 3 and 4 are the fill-in lines, 6 and 9 are question texts, 7 is the radio
        // group, 10 to 13 are the tick boxes and 17 is the table.
        TextView blank1 = (TextView) flow.getChildAt(3), blank2 = (TextView) flow.getChildAt(4);
        fill(blank1, "let the cat out of the bag");
        // Input is trimmed, matched against either alternative without case, and written over the
        // start of the underscore run: "Hit The Hay" takes 11 of the token's 28 characters,
        // leaving 17 underscores.
        fill(blank2, " Hit The Hay ");
        assertEquals("2. I'm so tired that I'm going to Hit The Hay_________________ early tonight.", text(blank2));
        ((RadioGroup) flow.getChildAt(7)).getChildAt(1).performClick();
        // Ticks one right box (10) and one wrong box (11); after grading they end with a check
        // mark and a cross.
        flow.getChildAt(10).performClick();
        flow.getChildAt(11).performClick();
        fill(tableBlank(flow), "break the ice");
        submit(true);
        assertEquals("Result: 5/6", text(activity.findViewById(R.id.txtScore)));
        for (TextView v : List.of(blank1, blank2, tableBlank(flow))) assertEquals(GREEN, spans(v)[0].color);
        assertTrue(text(flow.getChildAt(6)).endsWith(" CORRECT"));
        assertTrue(text(flow.getChildAt(10)).endsWith("\u00a0\u2713"));
        assertTrue(text(flow.getChildAt(11)).endsWith("\u00a0\u2717"));

        // A second submit only shows a notice and leaves the result unchanged, so grading happens
        // once.
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals("You've submitted your quiz.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Result: 5/6", text(activity.findViewById(R.id.txtScore)));
    }

    @Test
    public void categoryQuizGradesWrongAndMissingAnswersAndItemsAfterThem() throws Exception {
        activity = AppLauncher.launch();
        ViewGroup flow = openCategoryQuiz();
        // Puts a wrong answer in the first blank; then the wrong radio option and three ticks
        // where only two are right.
        fill((TextView) flow.getChildAt(3), "spill the beans");
        RadioGroup options = (RadioGroup) flow.getChildAt(7);
        options.getChildAt(0).performClick();
        for (int i = 10; i < 13; i++) flow.getChildAt(i).performClick();
        // Declining the confirmation grades nothing, so the label still shows the question count.
        submit(false);
        assertEquals("6 Questions", text(activity.findViewById(R.id.txtScore)));
        submit(true);
        assertEquals("Result: 0/6", text(activity.findViewById(R.id.txtScore)));
        // The wrong blank and the two untouched ones all turn red.
        for (View v : List.of(flow.getChildAt(3), flow.getChildAt(4), tableBlank(flow))) assertEquals(Color.RED, spans((TextView) v)[0].color);
        assertTrue(text(flow.getChildAt(6)).endsWith(" WRONG"));
        assertTrue(text(options.getChildAt(0)).endsWith("\u2717"));
        assertTrue(text(options.getChildAt(1)).endsWith("\u2713"));
        assertTrue(text(flow.getChildAt(9)).endsWith(" WRONG"));
        // A ticked box in a question graded wrong gets no mark appended.
        assertEquals("1:let the cat out of the bag", describe(flow.getChildAt(10)));

        // Nothing picked, one box ticked (MISSING): the table after them is still graded.
        flow = openCategoryQuiz();
        // Opening the quiz again from the list gives a fresh, ungraded layout.
        flow.getChildAt(12).performClick();
        fill(tableBlank(flow), "Break The Ice");
        submit(true);
        assertTrue(text(flow.getChildAt(6)).endsWith("MISSING"));
        assertTrue(text(flow.getChildAt(9)).endsWith("MISSING"));
        // Only the table blank scores, here with different case, which gives 1/6.
        assertEquals(GREEN, spans(tableBlank(flow))[0].color);
        assertEquals("Result: 1/6", text(activity.findViewById(R.id.txtScore)));
    }

    @Test
    public void passedQuizShowsAnswersAndEveryBlankInATableCellIsGraded() throws Exception {
        activity = AppLauncher.launch();
        SQLiteDatabase db = AppUtils.database.getWritableDatabase();
        // Adds a quiz with two inline blanks, and "table:1", "tr:" and "table_end" lines that
        // build a table at child 1 whose cell holds two more blanks.
        db.execSQL("INSERT INTO Quizzes VALUES (9, 503, ?, '')",
                new Object[]{"Say {1^hello} and {2^goodbye} now.\ntable:1\ntr:{3^up} or {4^down}\ntable_end\n"});
        db.close();
        // In passed mode each blank shows its answer in place, and the span covers exactly that
        // text.
        ViewGroup flow = openQuiz(true);
        assertEquals("Say hello and goodbye now.", text(flow.getChildAt(0)));
        assertEquals(List.of("hello", "goodbye"), blanks((TextView) flow.getChildAt(0)));
        TextView cell = cell(flow, 1, 0);
        assertEquals("up or down", text(cell));
        assertEquals(List.of("up", "down"), blanks(cell));

        // The cell's first blank is left empty: its second one is still graded.
        flow = openQuiz(false);
        cell = cell(flow, 1, 0);
        // Only the cell's second span is filled.
        fill(cell, 1, "down");
        submit(true);
        // One of four blanks is right, giving 1/4, and each span in the cell is coloured on its
        // own.
        assertEquals("Result: 1/4", text(activity.findViewById(R.id.txtScore)));
        assertEquals(Color.RED, spans(cell)[0].color);
        assertEquals(GREEN, spans(cell)[1].color);
    }

    /**
     * Opens category 503 through openFragment rather than the list; PassedTest picks the mode that
     * shows answers instead of blanks.
     */
    private ViewGroup openQuiz(boolean passed) {
        Bundle b = new Bundle();
        b.putInt("category_id", 503);
        b.putBoolean("PassedTest", passed);
        activity.openFragment(QuizFragment.class, "", b);
        idle();
        return shown().getView().findViewById(R.id.flowContainer);
    }

    /**
     * Returns the text under each AnswerSpan, which is the answer itself in passed mode.
     */
    private static List<String> blanks(TextView v) {
        Spanned text = (Spanned) v.getText();
        List<String> shown = new ArrayList<>();
        for (AnswerSpan span : spans(v)) shown.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        return shown;
    }

    private ViewGroup openCategoryQuiz() {
        AppLauncher.openSection(activity, R.id.nav_quizzes);
        // The category quiz is third in the list, at position 2.
        return pick(2).getView().findViewById(R.id.flowContainer);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.lstList);
    }

    private Fragment pick(int position) {
        // Simulates a list tap with no row view and id 0, then idles so the fragment transaction
        // commits before the new fragment is read.
        list().performItemClick(null, position, 0);
        idle();
        return shown();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Calls list() on every step, so it always reads the adapter of the fragment currently
        // shown.
        for (int i = 0; i < list().getCount(); i++) names.add(((Category) list().getItemAtPosition(i)).name);
        return names;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private String best() {
        // Menu item 100 carries the best-score view; its text is trimmed before comparison.
        return text(menuItem(100).getActionView()).trim();
    }

    private int prefs(String name) {
        // Each quiz keeps its own preferences file named after it, with the key name +
        // "_bestscore"; a missing value reads 0.
        return activity.getSharedPreferences(name, 0).getInt(name + "_bestscore", 0);
    }

    private static Map<String, String> query(String sql) {
        Map<String, String> rows = new LinkedHashMap<>();
        // Reads the app's database file directly; flags 0 opens it read-write. Rows keep query
        // order and only the first two columns are used; a repeated first column overwrites the
        // earlier value, which stays in its first place.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/idioms.db", null, 0);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.put(c.getString(0), c.getString(1));
        }
        return rows;
    }

    private static Button checkQuestion(View root, Map<String, String> source) {
        Button right = null;
        Set<String> texts = new HashSet<>();
        for (int id : ANSWERS) {
            Button b = root.findViewById(id);
            // Each button must be enabled, labelled with a key of the source and distinct from the
            // other buttons.
            assertTrue(b.isEnabled() && source.containsKey(text(b)) && texts.add(text(b)));
            if ("1".equals(b.getTag())) {
                // At most one button may carry the "1" tag.
                assertNull(right);
                right = b;
            }
        }
        // The meaning shown is the right answer's source entry with its HTML markup stripped.
        assertEquals(Html.fromHtml(source.get(text(right))).toString(), text(root.findViewById(R.id.txtQuizMeaning)));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.cmdNextQuestion).getVisibility());
        return right;
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String blank(String token) {
        // A blank is one underscore per character of its raw token, braces included: "{1^let the
        // cat out of the bag}" becomes 30 underscores.
        return "_".repeat(token.length());
    }

    private static AnswerSpan[] spans(TextView v) {
        return ((Spanned) v.getText()).getSpans(0, v.length(), AnswerSpan.class);
    }

    private static TextView tableBlank(ViewGroup flow) {
        // The blank cell of the category quiz's table: child 17, row 2 below the header and
        // separator, first column.
        return cell(flow, 17, 2);
    }

    private static TextView cell(ViewGroup flow, int table, int row) {
        return (TextView) ((TableRow) ((TableLayout) flow.getChildAt(table)).getChildAt(row)).getChildAt(0);
    }

    private static String describe(View v) {
        // Tick boxes expose their score flag through the key_value1 tag, radio buttons through the
        // plain tag.
        if (v instanceof CompoundButton) return (v instanceof CheckBox ? v.getTag(R.string.key_value1) : v.getTag()) + ":" + text(v);
        if (v instanceof TextView) {
            String s = text(v);
            for (AnswerSpan span : spans((TextView) v)) s += "[" + span.info.answer + "]";
            return s;
        }
        // Other leaf views show only their class name, such as the separators that appear as
        // "View".
        if (!(v instanceof ViewGroup)) return v.getClass().getSimpleName();
        // Groups nest as "(a|b|...)", so tables and radio groups keep their structure in the
        // string.
        StringJoiner s = new StringJoiner("|", "(", ")");
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.add(describe(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private void fill(TextView blank, String typed) {
        fill(blank, 0, typed);
    }

    private void fill(TextView blank, int span, String typed) {
        // The span's own onClick opens the input dialog, just as a tap on it would.
        spans(blank)[span].onClick(blank);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fill in the blank", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The span keeps the input trimmed.
        assertEquals(typed.trim(), spans(blank)[span].typed);
    }

    private void submit(boolean yes) {
        activity.findViewById(R.id.submit_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to submit?", shadowOf(dialog).getMessage().toString());
        // Positive submits and grades; negative closes the dialog without grading.
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
