/*
 * Runs a multiple-choice quiz: one idiom's definition is shown with four title buttons, one of
 * them correct. The idioms are loaded once and shuffled, and questionIndex walks through them. The
 * order array holds a permutation of list indices from which pickOptions draws three wrong titles.
 * Buttons carry tag "1" for the correct answer and "0" otherwise. The running score appears in the
 * toolbar title, and the best score is kept in SharedPreferences and shown in an action-bar view.
 * After the last question, the list is reshuffled and the quiz starts over.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import java.util.ArrayList;
import java.util.Collections;

import app.idioms2.AppUtils;
import model.Idiom;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class IdiomQuizFragment extends Fragment implements OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private FragmentActivity activity;
    private ArrayList<Idiom> idioms;
    /**
     * correctIdiom is the question's idiom; the three options are the wrong answers chosen by
     * pickOptions.
     */
    private Idiom correctIdiom, option2, option3, option4;
    private TextView meaningView, bestScoreView;
    private Button answerButton1, answerButton2, answerButton3, answerButton4;
    private Button nextButton;
    /**
     * Permutation of indices into idioms, rebuilt by initOrder whenever the list is reshuffled.
     */
    private int[] order;
    /**
     * questionIndex starts at -1 so the first nextQuestion moves it to 0.
     */
    private int bestScore = 0, questionIndex = -1, score = 0;
    private QuizCallback listener;
    private AdView adView;

    public interface QuizCallback {
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // A new best-score view is built each time the menu is created, and it is filled at once
        // from stored preferences.
        this.bestScoreView = new TextView(activity);
        this.bestScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        this.bestScoreView.setOnClickListener(this);
        this.bestScoreView.setPadding(5,0, 5, 0);
        this.bestScoreView.setTypeface(null, Typeface.NORMAL);
        // The title is empty because the action view supplies the visible text.
        final MenuItem item = menu.add(Menu.NONE, 100, Menu.FIRST, "");
        item.setActionView(this.bestScoreView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.loadBestScore();
        this.showBestScore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_idiomsquiz, container, false);
        ((MainActivity) this.activity).setToolbarTitle("Score: 0");
        this.meaningView = (TextView) rootView.findViewById(R.id.txtQuizMeaning);
        this.answerButton1 = (Button) rootView.findViewById(R.id.cmdAnswer1);
        this.answerButton2 = (Button) rootView.findViewById(R.id.cmdAnswer2);
        this.answerButton3 = (Button) rootView.findViewById(R.id.cmdAnswer3);
        this.answerButton4 = (Button) rootView.findViewById(R.id.cmdAnswer4);
        this.nextButton = (Button) rootView.findViewById(R.id.cmdNextQuestion);
        this.answerButton1.setOnClickListener(this);
        this.answerButton2.setOnClickListener(this);
        this.answerButton3.setOnClickListener(this);
        this.answerButton4.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        AppUtils.initDatabase(this.activity);
        // Order matters here: initOrder sizes the order array from the loaded list, and
        // nextQuestion needs that array through pickOptions.
        this.idioms = AppUtils.database.getNonSelfDefinedIdioms();
        Collections.shuffle(this.idioms);
        this.shuffleIdioms();
        this.initOrder();
        this.nextQuestion();
        this.loadAd(rootView);
        return rootView;
    }

    /**
     * The banner is destroyed, paused and resumed together with the fragment's own lifecycle.
     */
    @Override
    public void onDestroy() {
        if (this.adView != null)
            this.adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        if (this.adView != null)
            this.adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null)
            this.adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; a view whose id has no case does nothing.
        switch (v.getId()) {
            case R.id.cmdNextQuestion:
                this.onNextClicked(v);
                break;
            case R.id.cmdAnswer1:
            case R.id.cmdAnswer2:
            case R.id.cmdAnswer3:
            case R.id.cmdAnswer4:
                this.onAnswerClicked(v);
                break;

        }
    }

    /**
     * Scores the chosen button from its tag. A correct answer raises the score and may save a new
     * best. A wrong one marks the button red and highlights the correct one. All answers are then
     * disabled, so each question takes one answer until Next is pressed.
     */
    public void onAnswerClicked(View view) {
        String correct = view.getTag().toString();

        if(correct == "1"){
            // Update score
            this.score++;
            ((MainActivity) this.activity).setToolbarTitle("Score: " + this.score);
            ((Button) view).setBackgroundResource(R.drawable.correctbutton);
            if(this.score > this.bestScore) {
                this.saveBestScore();
                this.showBestScore();
            }
        } else {
            // Wrong answer
            ((Button) view).setBackgroundResource(R.drawable.wrongbutton);
            this.highlightCorrectAnswer();
        }
        this.disableAnswers();

        // With 50 idioms, answering index 49 resets questionIndex to -1 and reshuffles, so Next
        // starts again at index 0.
        if(questionIndex >= this.idioms.size() - 1){
            questionIndex = -1;
            this.order = null;
            this.shuffleIdioms();
            this.initOrder();
        }
        nextButton.setVisibility(View.VISIBLE);
    }

    public void onNextClicked(View view) {
        this.nextQuestion();
    }

    /**
     * Advances to the next idiom, clears the button colours and re-enables the answers. It hides
     * Next until an answer is given. If the index is past the list, the previous question text
     * stays. Exceptions are swallowed.
     */
    private void nextQuestion() {
        try {
            this.questionIndex++;
            this.resetButtonColors();
            this.enableAnswers();
            int answerIndex;

            nextButton.setVisibility(View.INVISIBLE);
            if(this.questionIndex < this.idioms.size()){
                this.correctIdiom = this.idioms.get(this.questionIndex);
                this.pickOptions();
                this.meaningView.setText(Html.fromHtml(this.correctIdiom.getDefinition()));

                // Each branch puts the correct title on the chosen button and the three wrong
                // titles on the others. The tags follow the same placement.
                answerIndex = AppUtils.randomInt(1, 4);
                if(answerIndex == 1){
                    answerButton1.setText(this.correctIdiom.getTitle());
                    answerButton2.setText(this.option2.getTitle());
                    answerButton3.setText(this.option3.getTitle());
                    answerButton4.setText(this.option4.getTitle());

                    answerButton1.setTag("1");
                    answerButton2.setTag("0");
                    answerButton3.setTag("0");
                    answerButton4.setTag("0");
                }else if (answerIndex == 2){
                    answerButton2.setText(this.correctIdiom.getTitle());
                    answerButton1.setText(this.option2.getTitle());
                    answerButton3.setText(this.option3.getTitle());
                    answerButton4.setText(this.option4.getTitle());

                    answerButton1.setTag("0");
                    answerButton2.setTag("1");
                    answerButton3.setTag("0");
                    answerButton4.setTag("0");
                }else if (answerIndex == 3){
                    answerButton3.setText(this.correctIdiom.getTitle());
                    answerButton2.setText(this.option2.getTitle());
                    answerButton1.setText(this.option3.getTitle());
                    answerButton4.setText(this.option4.getTitle());

                    answerButton1.setTag("0");
                    answerButton2.setTag("0");
                    answerButton3.setTag("1");
                    answerButton4.setTag("0");
                }else if (answerIndex == 4){
                    answerButton4.setText(this.correctIdiom.getTitle());
                    answerButton2.setText(this.option2.getTitle());
                    answerButton3.setText(this.option3.getTitle());
                    answerButton1.setText(this.option4.getTitle());

                    answerButton1.setTag("0");
                    answerButton2.setTag("0");
                    answerButton3.setTag("0");
                    answerButton4.setTag("1");
                }
            }
        } catch (Exception e) {

        }
    }

    private void resetButtonColors() {
        answerButton1.setBackgroundResource(R.drawable.bluebutton);
        answerButton2.setBackgroundResource(R.drawable.bluebutton);
        answerButton3.setBackgroundResource(R.drawable.bluebutton);
        answerButton4.setBackgroundResource(R.drawable.bluebutton);
    }


    /**
     * Looks for the button tagged "1"; if none matches, nothing is highlighted.
     */
    private void highlightCorrectAnswer() {
        Button correctAnswer = null;
        if(answerButton1.getTag().toString() == "1")
            correctAnswer = answerButton1;
        else if(answerButton2.getTag().toString() == "1")
            correctAnswer = answerButton2;
        else if(answerButton3.getTag().toString() == "1")
            correctAnswer = answerButton3;
        else if(answerButton4.getTag().toString() == "1")
            correctAnswer = answerButton4;
        else
            return;

        correctAnswer.setBackgroundResource(R.drawable.correctbutton);
    }

    private void disableAnswers() {
        this.answerButton1.setEnabled(false);
        this.answerButton2.setEnabled(false);
        this.answerButton3.setEnabled(false);
        this.answerButton4.setEnabled(false);
    }

    private void enableAnswers() {
        this.answerButton1.setEnabled(true);
        this.answerButton2.setEnabled(true);
        this.answerButton3.setEnabled(true);
        this.answerButton4.setEnabled(true);
    }

    private void shuffleIdioms() {
        Collections.shuffle(this.idioms);
    }

    /**
     * order is first rearranged by AppUtils.shuffleKeepingIndex. The loop then skips the entry
     * equal to questionIndex and takes the next three. For example, with order [3,0,5,1] and
     * questionIndex 0, i=1 is skipped, giving idioms 3, 5 and 1.
     */
    private void pickOptions() {
        AppUtils.shuffleKeepingIndex(this.order, this.questionIndex);

        // Takes the first three entries other than the question; runs past the end if there are fewer
        int count = 0;
        for (int i = 0; ; i++) {
            if (this.order[i] == this.questionIndex)
                continue;
            if (count == 0)
                this.option2 = this.idioms.get(this.order[i]);
            else if (count == 1)
                this.option3 = this.idioms.get(this.order[i]);
            else if (count == 2) {
                this.option4 = this.idioms.get(this.order[i]);
                break;
            }
            count++;
        }
    }

    private void loadBestScore() {
        // Uses the private "idiomsquiz" preferences file; 0 is used when no best score has been
        // saved yet.
        SharedPreferences prefs = this.activity.getSharedPreferences("idiomsquiz", Context.MODE_PRIVATE);
        this.bestScore = prefs.getInt("idiomsquiz_bestscore", 0);
    }

    private void saveBestScore() {
        // Writes only when the current score beats the stored best; commit writes synchronously.
        if(this.score > this.bestScore){
            this.bestScore = this.score;
            SharedPreferences prefs = this.activity.getSharedPreferences("idiomsquiz", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("idiomsquiz_bestscore", this.score);
            edit.commit();
        }
    }

    private void initOrder() {
        // Builds the identity permutation 0..n-1, so an empty list gives an empty array.
        this.order = new int[this.idioms.size()];
        for(int i = 0; i < this.order.length; i++)
            this.order[i] = i;
    }

    /**
     * Works the same way as the list screen's banner, but here it is always loaded.
     */
    private void loadAd(View rootView) {
        try {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
            this.adView = new AdView(activity);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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
            this.adView.setVisibility(View.VISIBLE);
            layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize= AppUtils.getScreenInfo(this.activity);
            adView.setAdSize(adSize);

            this.adView.loadAd(adRequest);
        } catch (NoClassDefFoundError er) {
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
        } catch (Exception er) {
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
        }
    }

    private void showBestScore() {
        // bestScoreView exists only after onCreateOptionsMenu; calls before that change nothing.
        if (this.bestScoreView != null) {
            // The label is white and the number bold yellow, set through HTML font tags that
            // Html.fromHtml renders.
            String bestScoreText  = "<font color='#FFFFFF'>"+"Best: "+"</font>";
            bestScoreText += "<b><font color='YELLOW'>"+this.bestScore+"  "+"</font></b>";
            this.bestScoreView.setText(Html.fromHtml(bestScoreText));
        }
    }

}
