/*
 * Builds and grades a quiz screen from line-based markup stored per category. onCreateView loads
 * the category's quiz entries, and renderQuiz turns each markup line into a view in a flow layout:
 * labels, fill-in-the-blank text, check-box groups, radio groups, images, tables and spacers.
 * Blanks become BlankSpan ranges made by makeBlanks, and questionCount totals every gradable item
 * as the views are built. When the user confirms submit, grade walks the flow layout's children,
 * marks each answer right, wrong or missing, and the score is shown against questionCount;
 * submitted then blocks a second grading. A banner ad is loaded under the quiz and hidden if it
 * fails.
 */
package app.idioms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import app.idioms2.AppUtils;
import app.model.AnswerSpan;
import app.model.BlankInfo;
import model.Quiz;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

/**
 * A simple {@link Fragment} subclass.
 */
public class QuizFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; used as the Context for every view and dialog here, and by BlankSpan to
     * build its dialog.
     */
    FragmentActivity activity;
    private FlowLayout flowContainer;
    private TextView scoreView;

    private int questionCount;
    /**
     * Quiz entries for the category from the fragment arguments; their texts are joined to form
     * the markup that renderQuiz parses.
     */
    private ArrayList<Quiz> entries;
    private QuizListener listener;
    /**
     * Holds the builder from the most recent makeBlanks call; each call replaces it.
     */
    private SpannableStringBuilder text = null;
    /**
     * Set by grade and cleared by renderQuiz; while true, the submit button only shows a message.
     */
    private boolean submitted = false;
    private AdView adView;


    public QuizFragment() {
        // Required empty public constructor
    }

    // ------------------------------------------------------------------------
    // makeBlanks()
    // ------------------------------------------------------------------------

    private SpannableStringBuilder makeBlanks(String html) {
        // Bold tags are removed before any index is taken, so positions found in the original
        // string, less shift, refer to the same characters in the builder. Each blank is written
        // as {id^answer}.
        String in = html.replace("<b>", "").replace("</b>", "");
        this.text = new SpannableStringBuilder(in);
        int start = in.indexOf("{");
        // How far the builder has fallen behind `in`: a shown answer can be shorter than its token.
        int shift = 0;

        while (start != -1) {
            // end is one past the closing brace, so substring(start, end) takes the whole token.
            // Each "{" needs a later "}" and a "^" inside the token.
            int end = in.indexOf("}", start) + 1;

            // grab the original raw token from the ORIGINAL string
            String rawToken = in.substring(start, end);
            // Example: "{3^kick the bucket}" splits on "^" into "{3" and "kick the bucket}", which
            // gives id "3" and answer "kick the bucket".
            String answer = rawToken.split("\\^")[1].trim().replace("}", "");
            String id = rawToken.split("\\^")[0].trim().replace("{", "");

            // build display string with '_' by default, or answer if passed
            String showText = !getArguments().getBoolean("PassedTest")
                    ? underscores(rawToken)
                    : answer.replace("{", " ").replace("}", " ");

            // Without the PassedTest flag, the token is swapped for the same number of
            // underscores. Example: "{3^kick the bucket}" is 19 characters and becomes 19
            // underscores. With it, the shorter answer moves every later blank back, by shift.
            this.text = this.text.replace(start - shift, end - shift, showText);

            // BlankSpan start/end match the replaced range
            BlankInfo info = new BlankInfo(answer, start - shift, start - shift + showText.length());
            // Each blank counts as one question; renderQuiz resets the count before any blanks are
            // made.
            this.questionCount++;
            // The span keeps the shown text's length, so a typed answer later replaces exactly as
            // many characters as the blank occupies.
            this.text.setSpan(new BlankSpan(this, info, id, showText.length()),
                    info.start, info.end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Example with PassedTest: the 19-character token is shown as the 15-character answer,
            // so shift grows by 4, and a token at index 40 of `in` starts at 36 in the builder.
            shift += rawToken.length() - showText.length();

            // find next token AFTER this one (based on original string)
            start = in.indexOf("{", end);
        }

        // The returned builder is the one setBlankText shows, so the spans set above are the ones
        // grade later reads.
        return this.text;
    }

    // ------------------------------------------------------------------------
    // renderQuiz()
    // ------------------------------------------------------------------------

    private class CheckGroup {
        /**
         * One group is made per checks: line. view is the label from the last checks_q: line,
         * count is how many boxes must be ticked, and boxes collects the chk:/chkx: lines that
         * follow.
         */
        public TextView view;
        public String answer;
        public int count;
        public ArrayList<CheckBox> boxes;
    }

    /**
     * Parses the markup one line at a time and adds one or more views per line to flowContainer in
     * order. State such as the current table, radio group or check group carries from an opening
     * line to its closing line, so the markup must keep that order.
     */
    private void renderQuiz() {
        String str = "";
        // Entries are joined with no separator, so an entry's text must end in a newline or its
        // last line merges with the next entry's first line.
        for (Quiz item : entries) { str += item.getText(); }
        String[] tokens = str.split("\n");
        // qv and optionsView hold the most recent checks_q: and options_q: labels, so a question
        // label must come before its checks: or options: line.
        TextView qv = null; // question view of a check group
        TableLayout tableView = null;
        float[] tableColWeights = null;

        flowContainer.setGravity(Gravity.CENTER_VERTICAL);
        TextView optionsView = null;
        // The count and the score label restart on each render; options groups, check groups and
        // blanks add to the count below.
        this.questionCount = 0;
        this.scoreView.setText("");

        this.submitted = false;
        RadioGroup options = null;
        CheckGroup checkGroup = null;

        for (String token : tokens) {
            // Lines starting with "//" or "audio:" produce no view.
            if (token.startsWith("//") || token.startsWith("audio:")) {
                continue;
            }

            // A chkx: box is a correct choice, tagged 1 under key_value1; a chk: box is tagged 0.
            // key_value2 keeps the raw text after the prefix.
            if (token.startsWith("chkx:")) {
                CheckBox chk = new CheckBox(activity);
                chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                chk.setText(Html.fromHtml(token.substring(5)));
                chk.setTag(R.string.key_value1, 1);
                chk.setTag(R.string.key_value2, token.substring(5));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setNewLine(true);
                this.flowContainer.addView(chk, lp);
                // The box joins the group opened by the last checks: line, so chk:/chkx: lines
                // must follow a checks: line.
                checkGroup.boxes.add(chk);
                continue;
            }
            if (token.startsWith("chk:")) {
                CheckBox chk = new CheckBox(activity);
                chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                chk.setText(Html.fromHtml(token.substring(4)));
                chk.setTag(R.string.key_value1, 0);
                chk.setTag(R.string.key_value2, token.substring(4));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setNewLine(true);
                this.flowContainer.addView(chk, lp);
                checkGroup.boxes.add(chk);
                continue;
            }
            // Format is "checks:answer|count", e.g. "checks: x|2" gives answer "x" and count 2 and
            // adds 2 to questionCount.
            if (token.startsWith("checks:")) {
                checkGroup = new CheckGroup();
                checkGroup.answer = token.substring(7).trim().split("\\|")[0];
                checkGroup.count = Integer.parseInt(token.substring(7).trim().split("\\|")[1]);
                checkGroup.view = qv;
                checkGroup.boxes = new ArrayList<>();
                this.questionCount += checkGroup.count;
                continue;
            }
            // Adds a zero-size view tagged with the group; grade finds the group through this tag,
            // because the boxes are added to the flow layout one by one.
            if (token.startsWith("checks_end")) {
                View view = new View(activity);
                view.setTag(checkGroup);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(0, 0);
                this.flowContainer.addView(view, lp);
                continue;
            }
            // Format is "image:name|ratio"; the name is looked up as a drawable of this package,
            // and getIdentifier returns 0 when no drawable has that name.
            if (token.startsWith("image:")) {
                String image = token.substring(6).split("\\|")[0].trim();
                float ratio = Float.parseFloat( token.substring(6).split("\\|")[1].trim() );
                int resId = activity.getResources().getIdentifier(image, "drawable", activity.getPackageName());
                ImageView imgView = new ImageView(activity);
                imgView.setBackgroundResource(resId);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setNewLine(true);
                lp.width = screenWidth() - AppUtils.dpToPx(20, activity);
                // Width is the screen width less a 20dp margin, and height keeps the ratio: a
                // 1000-pixel width with ratio 2.0 gives 500 pixels.
                lp.height = (int)((float)lp.width / ratio);
                this.flowContainer.addView(imgView, lp);
                continue;
            }
            // Starts a radio group that is added to the layout only at options_end; its number is
            // stored as a tag and the whole group counts as one question.
            if (token.startsWith("options:")) {
                options = new RadioGroup(activity);
                options.setOrientation(LinearLayout.VERTICAL);
                options.setTag(R.string.question_number, token.substring(8).trim());
                // Links the group to the last options_q: label so grade can write CORRECT, WRONG
                // or MISSING after that question.
                options.setTag(R.string.options_question_view, optionsView);
                this.questionCount++;
                continue;
            }
            // An opt: choice is wrong and is tagged 0; grade reads the tag as text and checks for
            // "1".
            if (token.startsWith("opt:")) {
                String text = token.substring(4);
                RadioButton rb = new RadioButton(activity);
                rb.setText(text);
                rb.setTag(0);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Unchecked buttons are tinted dark grey and checked ones a slightly different
                // dark grey.
                CompoundButtonCompat.setButtonTintList(rb, new ColorStateList(
                        new int[][] {
                                new int[] { -android.R.attr.state_checked }, // unchecked
                                new int[] { android.R.attr.state_checked }  // checked
                        },
                        new int[] {
                                Color.DKGRAY,
                                Color.rgb(61, 63, 62)
                        }
                ));
                options.addView(rb, new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                continue;
            }
            // An optx: choice is the correct answer and is tagged 1.
            if (token.startsWith("optx:")) {
                String text = token.substring(5);
                RadioButton rb = new RadioButton(activity);
                rb.setText(text);
                rb.setTag(1);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                CompoundButtonCompat.setButtonTintList(rb, new ColorStateList(
                        new int[][] {
                                new int[] { -android.R.attr.state_checked }, // unchecked
                                new int[] { android.R.attr.state_checked }  // checked
                        },
                        new int[] {
                                Color.DKGRAY,
                                Color.rgb(61, 63, 62)
                        }
                ));
                options.addView(rb, new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                continue;
            }
            // The group is placed here, after all its opt:/optx: lines, on a new line at full
            // width.
            if (token.startsWith("options_end")) {
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setNewLine(true);
                this.flowContainer.addView(options, lp);
                continue;
            }
            // Format is "table:w1|w2|...": one weight per column, used in order by each row's
            // cells.
            if (token.startsWith("table:")) {
                tableView = new TableLayout(activity);
                tableView.setBackgroundColor(Color.rgb(224, 233, 232));
                // table width ratios
                String data = token.substring(6);
                String[] ratios = data.split("\\|");
                tableColWeights = new float[ratios.length];
                for (int i = 0; i < ratios.length; i++) {
                    tableColWeights[i] = Float.valueOf(ratios[i]);
                }
                continue;
            }
            // A "tr:" line is either a divider ("tr:-----") or cells separated by "|".
            if (token.startsWith("tr:")) {
                String rowText = token.substring(3);
                // A divider is a 1dp grey line with 5dp space above and below.
                if (rowText.startsWith("-----")) {
                    View row = new View(activity);

                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                            FlowLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1, activity));

                    lp.setMargins(0, AppUtils.dpToPx(5, activity), 0,
                            AppUtils.dpToPx(5, activity));
                    row.setBackgroundColor(Color.rgb(204, 212, 212));
                    tableView.addView(row, lp);
                } else {
                    TableRow row = new TableRow(activity);
                    row.setLayoutParams(new TableLayout.LayoutParams(
                            FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT));
                    // With a weight sum of 1.0 and zero-width cells, each cell gets its weight's
                    // share of the row, e.g. weights 0.3|0.7 give 30% and 70%.
                    row.setWeightSum(1.0f);

                    int cellCount = 0;

                    for (String rowChunk : rowText.split("\\|")) {
                        TextView txtView = null;
                        TableRow.LayoutParams lp = null;
                        // A cell with both braces becomes blank text through makeBlanks, so its
                        // blanks count toward questionCount and are graded with the table.
                        if (rowChunk.contains("{") && rowChunk.contains("}")) {
                            txtView = new TextView(activity);
                            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            txtView.setTextColor(Color.BLACK);
                            txtView.setHighlightColor(Color.TRANSPARENT);
                            txtView.setLineSpacing(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 5,
                                    this.getResources().getDisplayMetrics()), 1f);
                            txtView.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
                            setBlankText(txtView, rowChunk);
                            // cellCount picks the column weight by position, so a row needs no
                            // more cells than the table: line has weights.
                            lp = new TableRow.LayoutParams
                                    (0, FlowLayout.LayoutParams.WRAP_CONTENT, tableColWeights[cellCount++]);
                        } else {
                            txtView = new TextView(activity); txtView.setText(Html.fromHtml(rowChunk));
                            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            // Black is applied only when the row carries no font colour tag.
                            if (!rowText.contains("<font color=")) { txtView.setTextColor(Color.BLACK); }
                            lp = new TableRow.LayoutParams
                                    (0, FlowLayout.LayoutParams.WRAP_CONTENT, tableColWeights[cellCount++]);
                        }
                        txtView.setLayoutParams(lp);
                        row.addView(txtView);
                    }

                    tableView.addView(row);
                }

                continue;
            }
            // The table is added to the layout only here, after all its rows.
            if (token.startsWith("table_end")) {
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setNewLine(true);
                this.flowContainer.addView(tableView, lp);
                continue;
            }
            // A line with both braces becomes a blank text view; a line with only one brace is
            // dropped without any view.
            if (token.contains("{") || token.contains("}")) {
                if (token.contains("{") && token.contains("}")) {
                    // fill in the blank type question
                    TextView txtView = new TextView(activity);
                    FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                    lp.setNewLine(true);
                    lp.setMargins(8, 8, 8, 8);
                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    txtView.setTextColor(Color.BLACK);
                    txtView.setHighlightColor(Color.TRANSPARENT);
                    txtView.setLineSpacing(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics()), 1f);
                    txtView.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
                    setBlankText(txtView, token);
                    this.flowContainer.addView(txtView, lp);
                }
                continue;
            }
            // A "<br>" line, in any letter case, adds a 10dp empty spacer on its own line.
            if (token.equalsIgnoreCase("<br>")) {
                View view = new View(activity);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(10, activity));
                lp.setNewLine(true);
                this.flowContainer.addView(view, lp);

                continue;
            }
            // If we reach here, we have a label
            // which needs to be added to the flowContainer
            TextView lblView = new TextView(activity); lblView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (!token.contains("<font color=")) { lblView.setTextColor(Color.BLACK); }
            FlowLayout.LayoutParams lp = null;
            // The raw HTML after the prefix is kept as the tag so grade can rebuild the label with
            // a result word appended.
            if (token.startsWith("checks_q:")) {
                lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lblView.setTag(token.substring(9)); // stripping prefix
                lblView.setText(Html.fromHtml(token.substring(9))); qv = lblView;
            }
            else if (token.startsWith("options_q:")) {
                lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lblView.setTag(token.substring(10)); // stripping prefix
                lblView.setText(Html.fromHtml(token.substring(10))); optionsView = lblView;
            }
            else if (token.startsWith("center:")) {
                lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lblView.setGravity(Gravity.CENTER_HORIZONTAL);
                // A center: label spans the full width with its text centred.
                lblView.setText(Html.fromHtml(token.substring(token.indexOf("center:")+7)));
            }
            else {
                lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lblView.setText(Html.fromHtml(token));
            }
            lp.setNewLine(true);
            this.flowContainer.addView(lblView, lp);
        }

        // Shows the total before submission, e.g. "5 Questions"; grade's result uses the same
        // count.
        this.scoreView.setText(String.valueOf(questionCount) + " Questions");
    }

    // ------------------------------------------------------------------------
    // padAnswer()
    // ------------------------------------------------------------------------

    final String padAnswer(String answer, int blankLength) {
        // Makes a typed answer exactly blankLength characters long. Example: "kick" with length 7
        // gives "kick___", and "kick the bucket" with length 7 gives "kick th".
        answer = answer.trim();
        String expandedAnswer = answer;
        if (answer.length() >= blankLength) {
            return answer.substring(0, blankLength);
        }

        for (int i = 0; i < blankLength - answer.length(); i++) expandedAnswer += "_";
        return expandedAnswer;
    }

    // ------------------------------------------------------------------------
    // underscores()
    // ------------------------------------------------------------------------

    private String underscores(String answer) {
        // The count is the full token length, including braces, id and caret, so the underscores
        // cover the same characters as the token.
        String s = "";

        for (int i = 0; i < answer.length(); i++) s += "_";
        return s;
    }

    private int screenWidth() {
        // Reads the display width in pixels, used to size images to the screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    // ------------------------------------------------------------------------
    // matchesAnswer()
    // ------------------------------------------------------------------------

    private boolean matchesAnswer(String userAnswer, String correctAnswer) {
        // Compares ignoring case and surrounding spaces; a "/" in the correct answer lists
        // accepted variants.
        userAnswer = userAnswer.trim();
        correctAnswer = correctAnswer.trim();

        // If the correct answer doesn't contain a slash (/), just compare the two

        if (!correctAnswer.contains("/")) return userAnswer.equalsIgnoreCase(correctAnswer);

        // Example: "kick the bucket/die" accepts "Die" or "kick the bucket", each variant trimmed
        // before comparing.
        String[] variations = correctAnswer.split("\\/");

        for (String a : variations) {
            if (a.trim().equalsIgnoreCase(userAnswer)) return true;
        }

        return false; // Didn't match any variation
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; onCreateView also casts it to MainActivity to set
        // the title.
        this.activity = (FragmentActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments "category_name", "category_id" and "PassedTest", the last one read
        // by makeBlanks.
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        ((MainActivity)activity).setToolbarTitle(getArguments().getString("category_name"));
        // initialize database
        AppUtils.initDatabase(activity);
        int category_id = getArguments().getInt("category_id");
        // The database is opened first, because AppUtils.database is used here.
        this.entries = AppUtils.database.getQuizzes(category_id);

        this.flowContainer = view.findViewById(R.id.flowContainer);
        this.scoreView = view.findViewById(R.id.txtScore); this.scoreView.setText("");

        view.findViewById(R.id.submit_btn).setOnClickListener(this);
        // flowContainer and scoreView must be assigned before renderQuiz, which writes into both.
        renderQuiz();
        loadAd(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View v) {
        // Before grading, the submit button asks for confirmation; "No" only closes the dialog.
        if (v.getId() == R.id.submit_btn) {
            if (!this.submitted) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setTitle("Quiz")
                        .setMessage("Do you want to submit?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // grade marks the answers and sets submitted, so the next press
                                // shows the message instead.
                                int score = grade();
                                scoreView.setText("Result: " + String.valueOf(score) + "/" + String.valueOf(questionCount));
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                AppUtils.showMessage(activity, "You've submitted your quiz.");
            }
        }
    }

    private void setBlankText(TextView txtView, String text) {
        // The movement method lets taps reach the clickable blank spans in the text.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText(makeBlanks(text), TextView.BufferType.SPANNABLE);
    }

    /**
     * Marks every answer on screen and returns the number correct. Blanks and checked correct
     * boxes each score one, a radio group scores one when its chosen option is the correct one,
     * and a check group scores only when exactly count boxes are ticked.
     */
    private int grade() {
        int score = 0;

        // Only the flow layout's direct children are visited; boxes inside a check group are
        // reached through its tagged marker view, and blank cells through their table.
        for (int i = 0; i < this.flowContainer.getChildCount(); i++) {
            View v = this.flowContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView txtView = (TextView) v;
                // grading text views having blanks
                if (txtView.getText() instanceof Spannable) {
                    SpannableString spannable = (SpannableString) txtView.getText();
                    AnswerSpan[] spans = spannable.getSpans(0,
                            spannable.length(), AnswerSpan.class);

                    for (AnswerSpan span : spans) {
                        if (matchesAnswer(span.typed, span.info.answer)) {
                            span.color = Color.rgb(14, 153, 28);
                            score++;
                        } else {
                            span.color = Color.RED;
                        }
                    }
                    // Setting a fresh copy of the text makes the view draw the spans again with
                    // their new colours.
                    txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
                }
            } else if (v instanceof View && v.getTag() instanceof CheckGroup) {
                if (v.getTag() instanceof CheckGroup) {
                    // Counts the ticked boxes before scoring, so an incomplete or excessive
                    // selection is reported without scoring any box.
                    CheckGroup checkGroup = (CheckGroup)v.getTag();

                    int total = 0;
                    for (CheckBox cb : checkGroup.boxes) {
                        if (cb.isChecked()) {
                            total++;
                        }
                    }

                    // Example: with count 2, one tick shows MISSING and three ticks show WRONG;
                    // both score 0. The label is rebuilt from its raw-HTML tag.
                    if (total < checkGroup.count) {
                        checkGroup.view.setText(Html.fromHtml(
                            checkGroup.view.getTag().toString() +
                                    "<b><font color='#D4981B'>MISSING</font></b>"));
                        continue;
                    }
                    if (total > checkGroup.count) {
                        checkGroup.view.setText(Html.fromHtml(
                            checkGroup.view.getTag().toString() +
                                    " <b><font color='#D40B13'>WRONG</font></b>"));
                        continue;
                    }

                    // With exactly count ticks, each ticked correct box scores one and gets a
                    // green tick mark, and each ticked wrong box gets a red cross.
                    for (CheckBox cb : checkGroup.boxes) {
                        if (cb.isChecked()) {
                            if (cb.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
                                score++;
                                cb.setText(Html.fromHtml(
                                        cb.getText().toString() +
                                        "&nbsp;<font color='#328D42'>" +
                                        "<b>&#10003;</b></font>"));
                            } else {
                                cb.setText(Html.fromHtml(
                                        cb.getText().toString() +
                                                "&nbsp;<font color='#C20E10'>" +
                                                "<b>&#10007;</b></font>"));
                            }
                        }
                    }
                }
            } else if (v instanceof EditText) {
                // grading EditText views
                String soln = v.getTag(R.string.question_solution).toString().replace("}", "");
                // The expected text is the question_solution tag with closing braces removed,
                // compared after trimming and ignoring case.
                EditText editText = (EditText) v;
                String studentAnswer = editText.getText().toString();

                if (studentAnswer.trim().length() <= 0) {
                    v.setBackgroundResource(R.drawable.missing_textview);
                    break;
                }
                else if (soln.trim().equalsIgnoreCase(studentAnswer.trim())) {
                    score++;
                    v.setBackgroundResource(R.drawable.correct_textview);
                }
                else {
                    v.setBackgroundResource(R.drawable.wrong_textview);
                }
            }
            else if (v instanceof RadioGroup) {
                // grading multiple choice questions
                TextView questionView = (TextView) v.getTag(R.string.options_question_view);
                // get selected radio button from radioGroup
                RadioGroup optionsGroup = (RadioGroup) v;
                // Nothing checked yields no button here, and the question is then marked MISSING.
                RadioButton selectedRadioButton = optionsGroup.findViewById
                        (optionsGroup.getCheckedRadioButtonId());

                if (selectedRadioButton != null) {
                    if (selectedRadioButton.getTag().toString().equalsIgnoreCase("1")) {
                        score++;
                        questionView.setText(Html.fromHtml(
                                questionView.getTag().toString() +
                                        " <b><font color='#4DA844'>CORRECT</font></b>"));
                    } else {
                        questionView.setText(Html.fromHtml(
                                questionView.getTag().toString() +
                                        " <b><font color='#D40B13'>WRONG</font></b>"));
                    }
                } else {
                    questionView.setText(Html.fromHtml(
                            questionView.getTag().toString() +
                                    " <b><font color='#B18735'>MISSING</font></b>"));
                }

                // Every correct option gets a green tick mark whether chosen or not, and a chosen
                // wrong option gets a red cross.
                for (int k = 0; k < optionsGroup.getChildCount(); k++) {
                    if (optionsGroup.getChildAt(k) instanceof RadioButton) {
                        RadioButton radioButton = (RadioButton) optionsGroup.getChildAt(k);
                        if (radioButton.getTag().toString().equalsIgnoreCase("1")) {
                            radioButton.setText(Html.fromHtml(
                                    radioButton.getText().toString() +
                                            "&nbsp;<font color='#328D42'>" +
                                            "<b>&#10003;</b></font>"));
                        }
                        else if (radioButton.isChecked()) {
                            radioButton.setText(Html.fromHtml(
                                    radioButton.getText().toString() +
                                            "&nbsp;<font color='#C20E10'>" +
                                            "<b>&#10007;</b></font>"));
                        }
                    }
                }
            }
            else if (v instanceof TableLayout) {
                // Grades blank cells the same way as blank text views, row by row; divider rows
                // are plain views and are skipped.
                TableLayout tableView = (TableLayout)v;
                for (int row = 0; row < tableView.getChildCount(); row++) {
                    View rowView = tableView.getChildAt(row);
                    if (rowView instanceof TableRow) {
                        TableRow tableRow = (TableRow) rowView;
                        for (int colIndex = 0; colIndex < tableRow.getChildCount(); colIndex++) {
                            View cell = tableRow.getChildAt(colIndex);
                            if (cell instanceof TextView) {
                                TextView txtView = (TextView) cell;
                                if (txtView.getText() instanceof Spannable) {
                                    SpannableString spannable = (SpannableString) txtView.getText();
                                    AnswerSpan[] spans = spannable.getSpans(0,
                                            spannable.length(), AnswerSpan.class);

                                    for (AnswerSpan span : spans) {
                                        if (matchesAnswer(span.typed, span.info.answer)) {
                                            score++;
                                            span.color = Color.rgb(14, 153, 28);
                                        } else {
                                            span.color = Color.RED;
                                            if (span.typed.trim().length() <= 0) continue;
                                        }
                                    }
                                    txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
                                }
                            }

                        } // for column
                    } // if TableRow
                } // for row
            }
        }
        // Any later press of submit shows a message instead of grading again.
        this.submitted = true;
        return score;
    }

    /**
     * Adds a banner ad to the ad container, sized by AppUtils.getScreenInfo. It is hidden when
     * loading fails and shown once an ad arrives.
     */
    private void loadAd(View v) {
        try {
            // add banner ad
            LinearLayout layout = v.findViewById(R.id.adViewContainer);
            // admob ad
            AdRequest adRequest = null;
            this.adView = new AdView(activity);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // Visibility follows the load result: GONE on failure, VISIBLE on success.
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            this.adView.setVisibility(View.VISIBLE);
            layout.addView(this.adView);
            adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getScreenInfo(activity);
            this.adView.setAdSize(adSize);
            this.adView.loadAd(adRequest);

        } catch (NoClassDefFoundError noClassDefFoundError) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Has no methods; the listener field of this type is cleared in onDetach.
     */
    public interface QuizListener { }

}
