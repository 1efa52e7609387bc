/*
 * Shows a list of idioms for one category, for all idioms or for the bookmarks, depending on the
 * fragment arguments. LoadIdiomsTask reads the idioms and the remembered idiom id on a worker
 * thread. updateList then builds an IdiomAdapter on the main thread and scrolls to that idiom.
 * Typing in the action-bar search view rebuilds the adapter from a filtered list.
 * rememberedPosition is shared by the remember buttons, the adapter's row binding and the
 * go-to-top menu toggle. The toggle switches between the list top and the remembered row.
 */
package app.idioms;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import java.util.ArrayList;

import app.idioms2.AppUtils;
import model.Idiom;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class IdiomListFragment extends Fragment implements OnClickListener{

    private FragmentActivity activity;
    private ListCallback listener;
    private ListView listView;
    private IdiomAdapter adapter;
    /**
     * Full list from the last load; filterIdioms and showIdioms(false, ...) both read it.
     */
    private ArrayList<Idiom> idioms;
    private Toast toast;
    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can swap the toggle item's icon.
     */
    private Menu menu;
    /**
     * When true, the next go-to-top press jumps to the list top; when false, it returns to the
     * remembered idiom.
     */
    private boolean atTop;
    private AdView adView;
    private TextView loadingView;

    /**
     * Holds the id of the remembered idiom, matched against Idiom.id, not a list index; -1 means
     * none is remembered.
     */
    private int rememberedPosition = -1;

    public interface ListCallback {
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The host must be a FragmentActivity; several methods further cast it to MainActivity.
        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Without this, neither onCreateOptionsMenu nor onOptionsItemSelected is called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_lessonlookup_idiom, menu);
        this.menu = menu;

        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // The action bar's themed context makes the search field match the toolbar; this needs a
        // MainActivity with a support action bar.
        SearchView mSearchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke builds a new adapter over the filtered list; an empty query
                // shows the full list again.
                showIdioms(true, query);
                return false;
            }
        });

        // Shows the text field already expanded instead of as a search icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Returning true from both callbacks lets the search item expand and collapse normally.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_idiom_list, container, false);

        // Each new view starts in top mode, so the first go-to-top press scrolls to the list top.
        this.atTop = true;

        // For bookmarks, different title; 99990 is the category id of the list of all idioms
        if(this.getArguments().getInt("bookmarks") == 1)
            ((MainActivity) this.activity).setToolbarTitle("Bookmarks");
        else if (this.getArguments().getInt("category_id")  == 99990)
            ((MainActivity) this.activity).setToolbarTitle("All Idioms");
        else
            ((MainActivity) this.activity).setToolbarTitle(this.getArguments().getString("cat_name"));

        // The database must be ready before LoadIdiomsTask uses AppUtils.database on the worker
        // thread.
        AppUtils.initDatabase(this.activity);
        this.listView = (ListView) rootView.findViewById(R.id.lstList);

        this.loadingView = (TextView) rootView.findViewById(R.id.loading);
        // loadingView is assigned first because onPreExecute makes it visible.
        new LoadIdiomsTask().execute();

        // The bookmarks screen shows no ad banner.
        if(this.getArguments().getInt("bookmarks") != 1)
            this.loadAd(rootView);

        return rootView;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // Cancels a pending remember/removed message so it does not stay on screen after the
        // fragment leaves.
        if (this.toast != null)
            this.toast.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Relies on the go-to-top item being at index 1 of the inflated menu. For example, when
        // atTop is true, a press scrolls to the top, shows the remember icon and sets atTop to
        // false. The next press calls scrollToRemembered and restores the arrow icon.
        if(item.getItemId() ==  R.id.menu_gototop){
            if(this.atTop){
                this.atTop = false;
                this.menu.getItem(1).setIcon(R.drawable.rememberpos_white);
                this.listView.setSelectionAfterHeaderView();
            }else{
                this.atTop = true;
                this.menu.getItem(1).setIcon(R.drawable.arrowup);
                this.scrollToRemembered();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The row's Idiom comes from the button tag set in getView. The bookmarked flag is the string
     * "1" or "0"; it is flipped in memory, written through setFavorite, and only this button's
     * background is updated.
     */
    private OnClickListener bookmarkListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            Idiom idiom = (Idiom) v.getTag();
            int resource;

            if(idiom.bookmarked.equalsIgnoreCase("1")){
                idiom.bookmarked = "0";
                AppUtils.database.setFavorite(idiom.id, false);
                resource = R.drawable.infavorite;
            }else{
                idiom.bookmarked = "1";
                AppUtils.database.setFavorite(idiom.id, true);
                resource = R.drawable.favorite;

            }

            v.setBackgroundResource(resource);
        }
    };



    /**
     * Only one idiom per category is remembered at a time. Setting a new one replaces
     * rememberedPosition and the stored value under the key "IDIOM_" plus the category id. For
     * category 12, that key is "IDIOM_12", the same key loadRememberedPosition reads.
     */
    private OnClickListener rememberListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            Idiom idiom = (Idiom) v.getTag();
            int resource;

            if(!idiom.remembered){
                idiom.remembered = true;
                AppUtils.database.saveLastVisit("IDIOM_" + IdiomListFragment.this.getArguments().getInt("category_id"), idiom.id);
                resource = R.drawable.rememberpos_enabled;
                rememberedPosition = idiom.id;
                // A pending toast is cancelled first, so rapid taps do not queue up messages.
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Remembered", Toast.LENGTH_LONG);
            }else{
                idiom.remembered = false;
                AppUtils.database.removeLastVisit("IDIOM_" + IdiomListFragment.this.getArguments().getInt("category_id"), idiom.id);
                resource = R.drawable.rememberpos;
                rememberedPosition = -1;
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Removed", Toast.LENGTH_LONG);
            }

            toast.show();
            v.setBackgroundResource(resource);
            // Other visible rows may still show the enabled icon for the previously remembered
            // idiom. Redrawing them lets getView recompute each row from rememberedPosition.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * An empty or all-space filter returns the full list object itself, not a copy. Otherwise
     * titles are matched as case-insensitive substrings, so "ICE" matches "break the ice". If an
     * exception occurs, such as idioms not loaded yet, the matches collected so far are returned.
     */
    private ArrayList<Idiom> filterIdioms(String filter){
        ArrayList<Idiom> filteredList = new ArrayList<Idiom>();
        try{
            if (filter.trim().isEmpty())
                return this.idioms;
            for(Idiom idiom : this.idioms)
                if(idiom.getTitle().toLowerCase().contains(filter.toLowerCase()))
                    filteredList.add(idiom);
        }catch(Exception e){

        }
        return filteredList;
    }

    /**
     * Binds each Idiom to a row_idiom view; it keeps its own reference to the list passed in,
     * which may be the full list or a filtered one.
     */
    private class IdiomAdapter extends ArrayAdapter<Idiom>{

        private ArrayList<Idiom> idioms;

        public IdiomAdapter(Context context, int textViewResourceId, ArrayList<Idiom> idioms) {
            super(context, textViewResourceId, idioms);
            this.idioms = idioms;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RowHolder holder;
            // A new row is inflated only when there is no recycled view. The holder caches its two
            // buttons and wires the shared listeners once per row view.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater)IdiomListFragment.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_idiom, null);

                holder =  new RowHolder();
                holder.bookmarkButton = (ImageButton) v.findViewById(R.id.btn_bookmark);
                holder.bookmarkButton.setOnClickListener(bookmarkListener);
                holder.rememberButton = (ImageButton) v.findViewById(R.id.btn_remember);
                holder.rememberButton.setOnClickListener(rememberListener);
                v.setTag(holder);
            }else
                holder = (RowHolder) v.getTag();

            Idiom idiom = this.idioms.get(position);
            if (idiom != null) {
                // Tags are reset on every bind because a recycled row may have shown another idiom
                // before.
                holder.bookmarkButton.setTag(idiom);
                holder.rememberButton.setTag(idiom);
                TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                txtTitle.setText(idiom.getTitle());
                TextView txtDefinition = (TextView) v.findViewById(R.id.txtDefinition);
                txtDefinition.setText(Html.fromHtml(idiom.getDefinition()));

                TextView txtExample = (TextView) v.findViewById(R.id.txtExample);
                txtExample.setText(Html.fromHtml(idiom.getExample()));

                // The default icon is set first because a recycled row keeps whatever background
                // it had.
                holder.bookmarkButton.setBackgroundResource(R.drawable.infavorite);

                if(idiom.bookmarked.equalsIgnoreCase("1"))
                    holder.bookmarkButton.setBackgroundResource(R.drawable.favorite);

                // Remembered state is recomputed from rememberedPosition on each bind and
                // overwrites Idiom.remembered, so rememberedPosition decides the icon.
                boolean rememberedFlag = (idiom.id == rememberedPosition);

                holder.rememberButton.setBackgroundResource(R.drawable.rememberpos);
                ((Idiom) holder.rememberButton.getTag()).remembered = false;

                if(rememberedFlag){
                    holder.rememberButton.setBackgroundResource(R.drawable.rememberpos_enabled);
                    ((Idiom) holder.rememberButton.getTag()).remembered = true;
                }
            }
            return v;
        }
    }

    /**
     * Stored as the row view's tag so recycled rows skip findViewById for the buttons.
     */
    private static class RowHolder{
        public ImageButton bookmarkButton;
        public ImageButton rememberButton;
    }

    /**
     * onPreExecute shows the loading text and doInBackground loads data off the main thread.
     * onPostExecute fills the list and hides the text on the main thread. Both cancellation
     * callbacks also hide the loading text.
     */
    private class LoadIdiomsTask extends AsyncTask <Void, Void, Void> {

        protected Void doInBackground(Void... v) {
            IdiomListFragment.this.loadDataInBackground();
            return null;
        }

        protected void onCancelled(Void v) {
            IdiomListFragment.this.loadingView.setVisibility(View.GONE);
            super.onCancelled(v);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled ()  {
            IdiomListFragment.this.loadingView.setVisibility(View.GONE);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            IdiomListFragment.this.loadingView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            IdiomListFragment.this.updateList();
            IdiomListFragment.this.loadingView.setVisibility(View.GONE);
            super.onPostExecute(v);
        }
    }

    /**
     * Nothing happens when no idiom is remembered or when its id is not in the list shown, which a
     * search may have narrowed.
     */
    private  void scrollToRemembered() {
        // Scans the adapter linearly for the matching id, because rememberedPosition is an id and
        // not an index.
        if (this.rememberedPosition >= 0) {
            for (int i = 0; i < this.adapter.getCount(); i++ ) {
                if (this.adapter.getItem(i).id == this.rememberedPosition) {
                    int pos = i;
                    if (pos <= 0) {
                        pos = 0;
                    }
                    listView.setSelection(pos);
                    return;
                }
            }
        }
    }

    private  void loadRememberedPosition() {
        // Reads the same "IDIOM_" plus category id key that rememberListener writes.
        this.rememberedPosition = AppUtils.database.getLastLesson("IDIOM_" + this.getArguments().getInt("category_id"));
    }

    /**
     * Any exception is swallowed and leaves an empty list.
     */
    private void loadIdioms() {
        try {
            // 99999 selects the bookmarked idioms
            if (this.getArguments().getInt("bookmarks") == 1)
                this.idioms = AppUtils.database.getIdiomsByFilter(99999);
            else {
                // Ordinary categories and the all-idioms id 99990 both go through
                // getIdiomsByFilter with the category id.
                int catId = this.getArguments().getInt("category_id");
                this.idioms = AppUtils.database.getIdiomsByFilter(catId);
            }
        } catch (Exception e) {
            this.idioms = new ArrayList<Idiom>();
        }
    }

    /**
     * Creates the banner in code and adds it to adViewContainer. The banner stays visible while
     * loading and is hidden when loading fails.
     */
    private void loadAd(View rootView) {
        try {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
            this.adView = new AdView(activity);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // onAdFailedToLoad hides the view; onAdLoaded shows it.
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

            // The size is taken from the screen and set before the request is passed to loadAd.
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

    /**
     * Each call replaces the adapter instead of updating the existing one. With filter false, the
     * unfiltered list is shown. Exceptions are swallowed and leave the previous adapter in place.
     */
    private void showIdioms(boolean filter, String filterQuery) {
        try {
            if (filter) {
                ArrayList<Idiom> filteredIdioms = this.filterIdioms(filterQuery);
                this.adapter = new IdiomAdapter(this.activity, R.layout.row_idiom, filteredIdioms);
                this.listView.setAdapter(this.adapter);
            } else {
                this.adapter = new IdiomAdapter(this.activity, R.layout.row_idiom, this.idioms);
                this.listView.setAdapter(this.adapter);
            }
        } catch (Exception e) {

        }
    }

    private void loadDataInBackground() {
        try {
            this.loadIdioms();
            // The remembered id is loaded after the list so updateList has both ready.
            this.loadRememberedPosition();
        } catch (Exception e) {
            // This runs on the worker thread, and only the main thread may touch views.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs on the main thread from onPostExecute. The adapter must be set before
     * scrollToRemembered reads it. If anything throws, the loading text is still hidden.
     */
    private void updateList() {
        try {
            this.showIdioms(false, "");
            this.scrollToRemembered();
        } catch (Exception e) {
            this.loadingView.setVisibility(View.GONE);
        }
    }
}
