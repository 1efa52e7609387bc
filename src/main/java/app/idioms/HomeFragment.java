/*
 * Home screen fragment that shows one random idiom with a bookmark toggle and six navigation
 * tiles. onAttach stores the host activity, which every navigation path casts to MainActivity to
 * call openFragment or setToolbarTitle. onCreateView makes this fragment the click listener for
 * every part of each tile, and onClick maps each group of four view ids to one open method. Each
 * open method raises the shared AppUtils.reloadNeeded flag and passes a Bundle of list settings to
 * the target fragment. The random idiom is stored as the bookmark button's tag, so a tap on the
 * button can flip that same idiom's stored favorite state.
 */
package app.idioms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import model.Idiom;
import app.idioms2.AppUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {



    /**
     * Bound in onCreateView; showRandomIdiom and toggleBookmark write to these views, so they must
     * be set first.
     */
    private TextView randomIdiomText;
    private TextView randomIdiomDetailText;
    private ImageButton bookmarkButton;

    /**
     * Captured in onAttach, which the Fragment lifecycle runs before onCreateView, so it is set by
     * the time the views are built.
     */
    private FragmentActivity activity;

    private HomeListener listener;




    /**
     * Opens ProverbsFragment with bookmarks off; it passes the same category_id as openSlang, and
     * only the target class differs.
     */
    private void openProverbs() {
        AppUtils.reloadNeeded = true;
        Bundle b1 = new Bundle();
        b1.putInt("bookmarks", 0);
        b1.putInt("category_id", 99999);
        ((MainActivity) activity).openFragment(ProverbsFragment.class, "", b1);
    }

    private void openSlang() {
        AppUtils.reloadNeeded = true;
        Bundle b1 = new Bundle();
        b1.putInt("bookmarks", 0);
        b1.putInt("category_id", 99999);
        ((MainActivity) activity).openFragment(SlangFragment.class, "", b1);
    }

    /**
     * Unlike the proverbs and slang paths, this passes category_id 99990 rather than 99999, with
     * bookmarks 0; the bookmarks menu action opens the same fragment with bookmarks 1.
     */
    private void openAllIdioms() {
        AppUtils.reloadNeeded = true;
        Bundle b1 = new Bundle();
        b1.putInt("bookmarks", 0);
        b1.putInt("category_id", 99990);
        ((MainActivity) activity).openFragment(IdiomListFragment.class, "", b1);
    }

    /**
     * Categories and quizzes share IdiomCategoriesFragment; list_type 0 here selects the category
     * list, while openQuizzes passes 1 for the quiz list.
     */
    private void openIdiomCategories() {
        AppUtils.reloadNeeded = true;
        Bundle b1 = new Bundle();
        b1.putInt("list_type", 0);
        ((MainActivity) activity).openFragment(IdiomCategoriesFragment.class, "", b1);
    }

    /**
     * Passes null instead of a Bundle, so PhrasalVerbsFragment receives no arguments.
     */
    private void openPhrasalVerbs() {
        AppUtils.reloadNeeded = true;
        ((MainActivity) activity).openFragment(PhrasalVerbsFragment.class, "", null);
    }

    private void openQuizzes() {
        AppUtils.reloadNeeded = true;
        Bundle b1 = new Bundle();
        b1.putInt("list_type", 1);
        ((MainActivity) activity).openFragment(IdiomCategoriesFragment.class, "", b1);
    }

    /**
     * Leaves the layout's own text in place when the database returns null.
     */
    private void showRandomIdiom(){
        Idiom item = AppUtils.database.getRandomIdiom();
        if (item!=null) {
            randomIdiomText.setText(item.getTitle());
            randomIdiomDetailText.setText(item.getDefinition());

            // The tag carries the displayed Idiom to onClick; the icon follows its bookmarked
            // flag, where only the string 1 (case ignored) counts as bookmarked.
            bookmarkButton.setTag(item);
            if (item.bookmarked.equalsIgnoreCase("1")){
                bookmarkButton.setBackgroundResource(R.drawable.favorite);
            } else {
                bookmarkButton.setBackgroundResource(R.drawable.infavorite);
            }

        }
    }

    /**
     * Writes the new favorite state to the database first, then updates the icon and the in-memory
     * flag so a second tap on the same tagged Idiom toggles back; for example, bookmarked 1 calls
     * setFavorite(id, false) and leaves the flag at 0.
     */
    private void toggleBookmark(Idiom item){
        if (item.bookmarked.equalsIgnoreCase("1")){
            AppUtils.database.setFavorite(item.id, false);
            bookmarkButton.setBackgroundResource(R.drawable.infavorite);
            item.bookmarked = "0";
        } else {
            AppUtils.database.setFavorite(item.id, true);
            bookmarkButton.setBackgroundResource(R.drawable.favorite);
            item.bookmarked = "1";
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for
         // this fragment.
         setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Inflates the layout, sets the toolbar title and registers this fragment on the panel, child
     * panel, icon and title of each of the six tiles, so a tap on any part of a tile reaches
     * onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_home, container, false);
        ((MainActivity) activity).setToolbarTitle("Home");


        (view.findViewById(R.id.relLeftPanel1)).setOnClickListener(this);
        (view.findViewById(R.id.relLeftPanelChild1)).setOnClickListener(this);
        (view.findViewById(R.id.btnLeftIcon1)).setOnClickListener(this);
        (view.findViewById(R.id.txtLeftTitle1)).setOnClickListener(this);

        (view.findViewById(R.id.relRightPanel1)).setOnClickListener(this);
        (view.findViewById(R.id.relRightPanelChild1)).setOnClickListener(this);
        (view.findViewById(R.id.btnRightIcon1)).setOnClickListener(this);
        (view.findViewById(R.id.txtRightTitle1)).setOnClickListener(this);

        (view.findViewById(R.id.relLeftPanel2)).setOnClickListener(this);
        (view.findViewById(R.id.relLeftPanelChild2)).setOnClickListener(this);
        (view.findViewById(R.id.btnLeftIcon2)).setOnClickListener(this);
        (view.findViewById(R.id.txtLeftTitle2)).setOnClickListener(this);

        (view.findViewById(R.id.relRightPanel2)).setOnClickListener(this);
        (view.findViewById(R.id.relRightPanelChild2)).setOnClickListener(this);
        (view.findViewById(R.id.btnRightIcon2)).setOnClickListener(this);
        (view.findViewById(R.id.txtRightTitle2)).setOnClickListener(this);

        (view.findViewById(R.id.relLeftPanel4)).setOnClickListener(this);
        (view.findViewById(R.id.relLeftPanelChild4)).setOnClickListener(this);
        (view.findViewById(R.id.btnLeftIcon4)).setOnClickListener(this);
        (view.findViewById(R.id.txtLeftTitle4)).setOnClickListener(this);

        (view.findViewById(R.id.relRightPanel4)).setOnClickListener(this);
        (view.findViewById(R.id.relRightPanelChild4)).setOnClickListener(this);
        (view.findViewById(R.id.btnRightIcon4)).setOnClickListener(this);
        (view.findViewById(R.id.txtRightTitle4)).setOnClickListener(this);


        randomIdiomText = (TextView)view.findViewById(R.id.txtRandomIdiom);
        randomIdiomDetailText = (TextView)view.findViewById(R.id.txtRandomIdiomDetail);

        bookmarkButton = (ImageButton) view.findViewById(R.id.btn_bookmark_random);
        bookmarkButton.setOnClickListener(this);

        // Runs after the three views are bound because it writes to them; a new random idiom is
        // drawn each time the view is recreated.
        showRandomIdiom();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the idiom list in bookmarks mode (bookmarks 1); super still runs afterwards, and
        // its result is returned for every item, including this one.
        if (item.getItemId() == R.id.action_bookmarks) {
            AppUtils.reloadNeeded = true;
            Bundle b1 = new Bundle();
            b1.putInt("bookmarks", 1);
            b1.putInt("category_id", 99999);
            ((MainActivity) activity).openFragment(IdiomListFragment.class, "", b1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each group of four case labels covers the panel, child, icon and title of one tile and
        // falls through to a single open call.
        switch (v.getId()) {
            case R.id.relLeftPanel1:
            case R.id.btnLeftIcon1:
            case R.id.txtLeftTitle1:
            case R.id.relLeftPanelChild1:
                openIdiomCategories();
                break;
            case R.id.relRightPanel1:
            case R.id.btnRightIcon1:
            case R.id.txtRightTitle1:
            case R.id.relRightPanelChild1:
                openAllIdioms();
                break;
            case R.id.relLeftPanel2:
            case R.id.btnLeftIcon2:
            case R.id.txtLeftTitle2:
            case R.id.relLeftPanelChild2:
              openQuizzes();
                break;
            case R.id.relRightPanel2:
            case R.id.btnRightIcon2:
            case R.id.txtRightTitle2:
            case R.id.relRightPanelChild2:
                openPhrasalVerbs();
                break;

            case R.id.relLeftPanel4:
            case R.id.btnLeftIcon4:
            case R.id.txtLeftTitle4:
            case R.id.relLeftPanelChild4:
                openProverbs();
                break;
            case R.id.relRightPanel4:
            case R.id.btnRightIcon4:
            case R.id.txtRightTitle4:
            case R.id.relRightPanelChild4:
                openSlang();
                break;
            case R.id.btn_bookmark_random:
                // No tag when the database gave no random idiom.
                if (v.getTag() != null)
                    toggleBookmark((Idiom)v.getTag());
                break;
        }
    }

    public interface HomeListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is a FragmentActivity; the navigation calls narrow it further to
        // MainActivity.
        activity = (FragmentActivity) context;
    }

}
