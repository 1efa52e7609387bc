/*
 * Runs a multiple-choice quiz in which the player sees a phrasal verb's definition and picks its
 * title from four buttons. onCreateView loads and shuffles the entries, builds the index array
 * used for decoys, shows the first question and requests a banner ad. Each question shows the
 * entry at questionIndex on a random button, with three decoy titles on the others; button tags
 * mark "1" for correct and "0" for wrong. onAnswerClicked scores the choice, colours the buttons,
 * stores a new best score in shared preferences and reshuffles once the last entry is answered.
 * onNextClicked then moves to the next question.
 */
package app.idioms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import app.idioms2.AppUtils;
import model.Idiom;

import java.util.ArrayList;
import java.util.Collections;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class PhrasalVerbQuizFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private int bestScore = 0;
    /**
     * Starts at -1 because showNextQuestion increments before reading, so the first question shown
     * is entry 0.
     */
    private int questionIndex = -1;
    private int score = 0;
    /**
     * Holds one slot per entry (0 to size-1) and is reordered to pick decoys; initOrder rebuilds
     * it whenever entries is reshuffled.
     */
    private int[] order;
    private AdView adView;
    private Button answerButton1;
    private Button answerButton2;
    private Button answerButton3;
    private Button answerButton4;
    private FragmentActivity activity;
    private TextView bestScoreView;
    private QuizCallback callback;
    private Idiom currentEntry;
    /**
     * The three wrong answers for the current question, refilled by pickDecoys before each
     * question is shown.
     */
    private Idiom decoyEntry1;
    private Idiom decoyEntry2;
    private Idiom decoyEntry3;
    private ArrayList<Idiom> entries;
    private TextView meaningView;
    private Button nextButton;

    public interface QuizCallback {
    }

    private void disableAnswers() {
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }

    private void enableAnswers() {
        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);
    }

    private void shuffleEntries() {
        Collections.shuffle(entries);
    }

    // Picks three entries other than the current question as wrong answers.
    private void pickDecoys() {
        // order is reordered by AppUtils.shuffleKeepingIndex with questionIndex passed in, before
        // the scan below reads it from the front.
        AppUtils.shuffleKeepingIndex(order, questionIndex);
        int decoysPicked = 0;
        int i = 0;
        // Takes the first three indices in order that differ from questionIndex, so a decoy never
        // repeats the correct entry. With fewer than four entries the scan runs past the end of
        // order and throws, and the exception reaches showNextQuestion's catch.
        while (true) {
            int shuffledIndex = order[i];
            if (shuffledIndex != questionIndex) {
                if (decoysPicked == 0) {
                    decoyEntry1 = entries.get(shuffledIndex);
                } else if (decoysPicked == 1) {
                    decoyEntry2 = entries.get(shuffledIndex);
                } else if (decoysPicked == 2) {
                    decoyEntry3 = entries.get(shuffledIndex);
                    // Returning on the third decoy is the loop's only exit.
                    return;
                }
                decoysPicked++;
            }
            i++;
        }
    }

    private void loadBestScore() {
        // Returns 0 until a best score has been saved.
        bestScore = activity.getSharedPreferences("pverbquiz", Context.MODE_PRIVATE).getInt("pverbquiz_bestscore", 0);
    }

    private void initOrder() {
        // Fills order with 0..size-1, e.g. 5 entries gives {0,1,2,3,4}, so each slot names a valid
        // position in entries.
        order = new int[entries.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Adds a banner to the layout's ad container and requests an ad, showing it on load and hiding
     * it on failure.
     */
    private void loadAd(View view) {
        try {
            ViewGroup adLayout = (LinearLayout) view.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getScreenInfo(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so later calls can reach preferences, views and MainActivity's toolbar title.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the best-score item is added to the action
        // bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Built in code and set as the menu item's action view, so the best score shows as text
        // instead of an icon.
        bestScoreView = new TextView(activity);
        bestScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        bestScoreView.setOnClickListener(this);
        bestScoreView.setPadding(5, 0, 5, 0);
        bestScoreView.setTypeface(null, Typeface.NORMAL);
        // Item id 100, shown always in the action bar.
        menu.add(Menu.NONE, 100, Menu.FIRST, "").setActionView(bestScoreView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Loaded here so the label shows the stored value as soon as the menu exists.
        loadBestScore();
        showBestScore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrasalverbquiz, container, false);
        ((MainActivity) activity).setToolbarTitle("Score: 0");
        meaningView = (TextView) view.findViewById(R.id.txtQuizMeaning);
        answerButton1 = (Button) view.findViewById(R.id.cmdAnswer1);
        answerButton2 = (Button) view.findViewById(R.id.cmdAnswer2);
        answerButton3 = (Button) view.findViewById(R.id.cmdAnswer3);
        answerButton4 = (Button) view.findViewById(R.id.cmdAnswer4);
        nextButton = (Button) view.findViewById(R.id.cmdNextQuestion);
        answerButton1.setOnClickListener(this);
        answerButton2.setOnClickListener(this);
        answerButton3.setOnClickListener(this);
        answerButton4.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The database is initialised before loadPhrasalVerbs reads from it.
        AppUtils.initDatabase(activity);
        entries = AppUtils.loadPhrasalVerbs(activity, true);
        Collections.shuffle(entries);
        shuffleEntries();
        // Must follow the shuffles, since order's length has to match entries before pickDecoys
        // runs in showNextQuestion.
        initOrder();
        showNextQuestion();
        loadAd(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cmdAnswer1:
            case R.id.cmdAnswer2:
            case R.id.cmdAnswer3:
            case R.id.cmdAnswer4:
                onAnswerClicked(view);
                return;
            case R.id.cmdNextQuestion:
                onNextClicked(view);
                return;
            default:
                return;
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void resetButtonBackgrounds() {
        answerButton1.setBackgroundResource(R.drawable.bluebutton);
        answerButton2.setBackgroundResource(R.drawable.bluebutton);
        answerButton3.setBackgroundResource(R.drawable.bluebutton);
        answerButton4.setBackgroundResource(R.drawable.bluebutton);
    }

    // The button tagged "1" holds the correct answer.
    private void showNextQuestion() {
        try {
            // Incremented before the bounds check, so a value of -1 (start or after a reset) shows
            // entry 0.
            questionIndex++;
            resetButtonBackgrounds();
            enableAnswers();
            // INVISIBLE keeps the button's layout space until an answer is picked.
            nextButton.setVisibility(View.INVISIBLE);
            // onAnswerClicked resets the index after the last entry, so Next never moves past the
            // end of the list.
            if (questionIndex < entries.size()) {
                currentEntry = entries.get(questionIndex);
                pickDecoys();
                meaningView.setText(Html.fromHtml(currentEntry.getDefinition()));
                // The random value chooses which button holds the correct title; for example 3
                // puts the answer on button 3, decoy 2 on button 1, decoy 1 on button 2 and decoy
                // 3 on button 4.
                switch (AppUtils.randomInt(1, 4)) {
                    case 1:
                        answerButton1.setText(currentEntry.getTitle());
                        answerButton2.setText(decoyEntry1.getTitle());
                        answerButton3.setText(decoyEntry2.getTitle());
                        answerButton4.setText(decoyEntry3.getTitle());
                        answerButton1.setTag("1");
                        answerButton2.setTag("0");
                        answerButton3.setTag("0");
                        break;
                    case 2:
                        answerButton2.setText(currentEntry.getTitle());
                        answerButton1.setText(decoyEntry1.getTitle());
                        answerButton3.setText(decoyEntry2.getTitle());
                        answerButton4.setText(decoyEntry3.getTitle());
                        answerButton1.setTag("0");
                        answerButton2.setTag("1");
                        answerButton3.setTag("0");
                        break;
                    case 3:
                        answerButton3.setText(currentEntry.getTitle());
                        answerButton2.setText(decoyEntry1.getTitle());
                        answerButton1.setText(decoyEntry2.getTitle());
                        answerButton4.setText(decoyEntry3.getTitle());
                        answerButton1.setTag("0");
                        answerButton2.setTag("0");
                        answerButton3.setTag("1");
                        break;
                    case 4:
                        answerButton4.setText(currentEntry.getTitle());
                        answerButton2.setText(decoyEntry1.getTitle());
                        answerButton3.setText(decoyEntry2.getTitle());
                        answerButton1.setText(decoyEntry3.getTitle());
                        answerButton1.setTag("0");
                        answerButton2.setTag("0");
                        answerButton3.setTag("0");
                        answerButton4.setTag("1");
                        // Case 4 tags all four buttons itself and returns, while cases 1 to 3
                        // break out and reach the statement after the switch.
                        return;
                    default:
                        return;
                }
                // Sets button 4's tag for cases 1 to 3, where it always holds a decoy.
                answerButton4.setTag("0");
            }
        } catch (Exception e) {
        }
    }

    private void showBestScore() {
        if (bestScoreView != null) {
            // The label is only updated once the menu has created the view; before that the call
            // does nothing.
            bestScoreView.setText(Html.fromHtml("<font color='#FFFFFF'>Best: </font><b><font color='YELLOW'>" + bestScore + "  </font></b>"));
        }
    }

    /**
     * Used after a wrong pick to mark the button whose tag is "1", so the player sees the right
     * answer next to the red one.
     */
    private void highlightCorrectAnswer() {
        Button correctAnswer = null;
        if (answerButton1.getTag().toString() == "1") {
            correctAnswer = answerButton1;
        } else if (answerButton2.getTag().toString() == "1") {
            correctAnswer = answerButton2;
        } else if (answerButton3.getTag().toString() == "1") {
            correctAnswer = answerButton3;
        } else if (answerButton4.getTag().toString() == "1") {
            correctAnswer = answerButton4;
        }
        if (correctAnswer != null) {
            correctAnswer.setBackgroundResource(R.drawable.correctbutton);
        }
    }

    /**
     * commit writes synchronously, so the new best is stored before the method returns; lower or
     * equal scores are not written.
     */
    private void saveBestScore() {
        if (score > bestScore) {
            bestScore = score;
            SharedPreferences.Editor settingsEditor = activity.getSharedPreferences("pverbquiz", Context.MODE_PRIVATE).edit();
            settingsEditor.putInt("pverbquiz_bestscore", score);
            settingsEditor.commit();
        }
    }

    /**
     * Correct picks add a point and may raise the best score; wrong ones colour red and reveal the
     * answer. All four buttons are then disabled so only one answer counts per question.
     */
    public void onAnswerClicked(View view) {
        if (view.getTag().toString() == "1") {
            score++;
            ((MainActivity) activity).setToolbarTitle("Score: " + score);
            ((Button) view).setBackgroundResource(R.drawable.correctbutton);
            // Checked before saveBestScore so the label is only refreshed when a new best is set.
            if (score > bestScore) {
                saveBestScore();
                showBestScore();
            }
        } else {
            ((Button) view).setBackgroundResource(R.drawable.wrongbutton);
            highlightCorrectAnswer();
        }
        disableAnswers();
        // After answering the final entry, for example index 19 of 20, the quiz resets to -1 and
        // reshuffles, so the next question is a new entry 0 while the score keeps counting.
        if (questionIndex >= entries.size() - 1) {
            questionIndex = -1;
            order = null;
            shuffleEntries();
            initOrder();
        }
        // Shown only after an answer, since showNextQuestion hides it again for each new question.
        nextButton.setVisibility(View.VISIBLE);
    }

    public void onNextClicked(View view) {
        // Moves to the next question and restores the answer buttons' colour and enabled state.
        showNextQuestion();
    }
}
