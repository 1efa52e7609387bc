/*
 * Lists idiom categories or quiz choices, selected by the list_type argument, with live search and
 * a banner ad. onCreateView reads list_type, loads the matching categories from AppUtils.database
 * into items, wraps them in an ItemAdapter, and attaches a click handler and the ad. Each search
 * keystroke rebuilds the adapter from a filtered selection of items. A row tap stores the Category
 * in selectedItem and sends it through openSelectedItem to a list, quiz or definition quiz
 * fragment. The host activity captured in onAttach supplies contexts and is cast to MainActivity
 * for navigation and the toolbar title.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import model.Category;
import app.idioms2.AppUtils;

public class IdiomCategoriesFragment extends Fragment implements View.OnClickListener {

    private ListView listView;
    /**
     * The row last tapped; the item click handler sets it right before openSelectedItem reads it.
     */
    private Category selectedItem;
    /**
     * 0 for the category list, 1 for quizzes; read from the arguments in onCreateView.
     */
    private int listType;
    private ItemAdapter adapter;
    /**
     * Full unfiltered list from loadItems; filterItems only reads it.
     */
    private ArrayList<Category> items;
    private AdView adView;

    private FragmentActivity activity;

    private CategoryListener listener;

    /**
     * For a blank or whitespace query, returns items itself rather than a copy; otherwise returns
     * a new list of categories whose name contains the query, ignoring case, so the query AN
     * matches Animals and Banking.
     */
    private ArrayList<Category> filterItems(String str){
        if (str.trim().isEmpty())
            return items;
        ArrayList<Category> newItems = new ArrayList<>();


        // The loop variable is local and hides the selectedItem field, so filtering never changes
        // the tapped row.
        for (Category selectedItem : items) {
            if (selectedItem.name.toLowerCase().contains(str.toLowerCase())) {
                newItems.add(selectedItem);
            }
        }
        return newItems;



    }
    private void loadItems(){
        // listType 1 puts two extra entries ahead of the database rows; because both are inserted
        // at index 0, id 201 ends up first and id 200 second, and openSelectedItem recognises
        // these ids.
        if (listType==0){
            items = AppUtils.database.getMainCategories();
        } else if (listType==1){
            items = AppUtils.database.getSecondaryCategories();
            items.add(0, new Category(200, "Find Idiom from definition"));
            items.add(0, new Category(201, "Find Phrasal Verb from definition"));

        }
    }

    /**
     * Builds the banner in code and adds it to adViewContainer; the listener shows it on load and
     * hides it on failure. The size and unit id are set before loadAd, as the ads library
     * requires.
     */
    private void setUpAd(View v){
        try {
            LinearLayout adViewContainer = (LinearLayout)v.findViewById(R.id.adViewContainer);
            adView = new AdView(this.activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    adView.setVisibility(View.GONE);

                }
            };
            adView.setAdListener(adListener);
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            AdSize adSize = AppUtils.getScreenInfo(this.activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e){
            if (adView!=null)
                adView.setVisibility(View.GONE);
        }
        catch (Exception e){
            if (adView!=null)
                adView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new ItemAdapter on each call; search mode shows the filterItems result, otherwise
     * the full items list.
     */
    private void updateAdapter(boolean searchMode, String text){
        if (searchMode) {
            ArrayList<Category> filteredList = filterItems(text);
            adapter = new ItemAdapter(this.activity, R.layout.row_idiom_category, filteredList);
            listView.setAdapter(adapter);
        } else {
            adapter = new ItemAdapter(this.activity, R.layout.row_idiom_category, items);
            listView.setAdapter(adapter);
        }
    }


    /**
     * Raises AppUtils.reloadNeeded, then routes by list type: categories open IdiomListFragment
     * with the name under cat_name, while quizzes send ids 200 and 201 to the definition quizzes
     * and any other id to QuizFragment with the name under category_name.
     */
    private void openSelectedItem(){
        AppUtils.reloadNeeded = true;
        Bundle b1;
        switch(listType){
            case 0:
                b1 = new Bundle();
                b1.putInt("category_id", selectedItem.id);
                b1.putString("cat_name", selectedItem.name);
                ((MainActivity)activity).openFragment(IdiomListFragment.class, "", b1);
                break;
            case 1:
                if (selectedItem.id==200) { // Idiom Quiz
                    (( MainActivity)activity).openFragment(IdiomQuizFragment.class, "", null);
                }
                else if (selectedItem.id==201) { // Phrasal Verb Quiz
                    (( MainActivity)activity).openFragment(PhrasalVerbQuizFragment.class, "", null);
                } else {
                    b1 = new Bundle();
                    b1.putInt("category_id", selectedItem.id);
                    b1.putString("category_name", selectedItem.name);
                    ((MainActivity)activity).openFragment(QuizFragment.class, "", b1);
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Created in code from the action bar's themed context so it matches the toolbar, then
        // installed as the search item's action view.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());


        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                updateAdapter(true, s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        // Keeps the query field expanded inside the action view instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_idiom_categories, container, false);

        // The fragment needs arguments; Bundle.getInt yields 0 when list_type is absent, and 0
        // selects the category list.
        Bundle args = getArguments();
        listType = args.getInt("list_type");
        if (listType==0) {
            ((MainActivity) activity).setToolbarTitle("Idiom Categories");
        } else  if (listType==1) {
            ((MainActivity) activity).setToolbarTitle("Quizzes");
        }
        // Runs before loadItems, which reads AppUtils.database.
        AppUtils.initDatabase(this.activity);


        listView = (ListView)view.findViewById(R.id.lstList);

        // items must be loaded before updateAdapter wraps it.
        loadItems();
        updateAdapter(false, "");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads through the current adapter, so during a search the position refers to the
                // filtered list, not to items.
                selectedItem = (Category) listView.getItemAtPosition(position);
                openSelectedItem();
            }
        });
        setUpAd(view);
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
    }

    public interface CategoryListener {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    /**
     * Keeps its own reference to the list it was built with, and getView indexes that list by
     * position.
     */
    private class ItemAdapter extends ArrayAdapter<Category> {
        private ArrayList<Category> items;

        public ItemAdapter(Context context, int textViewResourceId,
                           ArrayList<Category> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row for every position and ignores convertView, so rows are never
            // recycled.
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.row_idiom_category, null);

            Category item = items.get(position);
            if (item != null) {
                TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                txtTitle.setText(item.name);

            }
            return v;
        }
    }

}
