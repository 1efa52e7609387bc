/*
 * Shows idioms from AppUtils.database, filters them by title and lets the user bookmark entries
 * and remember one position. onAttach stores the host activity. onCreateView opens the database,
 * loads idioms according to the "bookmarks" argument and wraps them in an IdiomAdapter through
 * showList, then restores the remembered id and scrolls to it. Typing in the toolbar search
 * rebuilds the adapter over a filtered list. The row buttons write straight to the database
 * through shared click listeners. adapter, listView, idioms and rememberedPos are shared by these
 * paths, so the view must be built before any search or button event.
 */
package app.idioms;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;

import model.Idiom;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import app.idioms2.AppUtils;

/**
 * List screen for proverbs read from AppUtils.database, with live title search, bookmark toggles
 * and one remembered entry stored under the "PROVERB" key.
 */
public class ProverbsFragment extends Fragment implements View.OnClickListener {
    public interface Callback {
    }

    private Callback listener;
    /**
     * Set in onAttach and used as the Context for adapters, inflation, toasts and the ad; it is
     * null before attach.
     */
    private FragmentActivity activity;
    /**
     * Assigned in onCreateView; showList, scrollToRemembered and the go-to-top item all act on it.
     */
    private ListView listView;
    /**
     * Created in loadAd; the ad listener callbacks read this field, not a local.
     */
    private AdView adView;

    /**
     * Loaded once per view. Searches filter from it and never change it, so clearing the search
     * brings every entry back.
     */
    private ArrayList<Idiom> idioms;
    /**
     * The last toast shown, kept so that the next toast or onDetach can cancel it.
     */
    private Toast toast;
    /**
     * Holds an Idiom id, not a list index; -1 means nothing is remembered.
     */
    private int rememberedPos = -1;
    /**
     * Replaced on every showList call; scrollToRemembered and the remember listener use whichever
     * adapter is current.
     */
    private IdiomAdapter adapter;
    private Menu menu;
    /**
     * Set to true whenever the view is built, so the first go-to-top press after that scrolls to
     * the top.
     */
    private boolean atTop;

    /**
     * Case-insensitive substring match on the title, lowercased with the default locale. A blank
     * or whitespace-only key returns the idioms list itself, not a copy. A null key throws.
     * Example: "cat" matches "Let the cat out of the bag" and "Raining cats and dogs".
     */
    private ArrayList<Idiom> filterIdioms(String key) {
        if (key.trim().isEmpty())
            return idioms;

        ArrayList<Idiom> result = new ArrayList<Idiom>();
        for (Idiom index : idioms) {
            // Both sides are lowercased on every pass. For example, key "BREAK" is compared as
            // "break", so "Break the ice" matches.
            if (index.getTitle().toLowerCase().contains(key.toLowerCase()))
                result.add(index);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.ixtebex.englishidioms.R.menu.menu_lessonlookup_idiom, menu);
        // Kept because onOptionsItemSelected changes the icon of menu.getItem(1), which relies on
        // the item order in this menu resource.
        this.menu = menu;

        MenuItem searchMenuItem = menu.findItem(com.ixtebex.englishidioms.R.id.menu_search);
        // Built from the action bar's themed context so it matches the toolbar; the cast requires
        // the host to be a MainActivity with a support action bar.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        // The search item collapses into its icon when closed and shows in the bar only when there
        // is room.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);
        // Each text passed to onQueryTextChange rebuilds the adapter, so the list narrows as the
        // user types rather than on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                showList(true, newText);
                // Returning false tells SearchView the listener did not fully handle the change,
                // so its default behaviour stays.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since the list already follows each change of text.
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

        // Both callbacks return true, which lets the search item expand and collapse normally.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.ixtebex.englishidioms.R.layout.fragment_proverbs_list, container, false);
        atTop = true;

        // A "bookmarks" value of 1 takes priority over "category_id". If neither check matches,
        // the toolbar title is left unchanged.
        if (getArguments().getInt("bookmarks") == 1)
            ((MainActivity) activity).setToolbarTitle("Bookmarks");

        else if (getArguments().getInt("category_id") == 99999)
            ((MainActivity) activity).setToolbarTitle("Proverbs");

        // Must run before loadIdioms and loadRememberedPos, because both read AppUtils.database.
        AppUtils.initDatabase(activity);

        listView = (ListView) v.findViewById(com.ixtebex.englishidioms.R.id.lstList);
        // The list must be loaded before showList wraps it in the adapter.
        loadIdioms();
        // Filter false skips filterIdioms, so the first adapter shows every loaded entry.
        showList(false, "");

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
            }
        });

        // Scrolling needs both the adapter and the remembered id, so it comes after both are in
        // place.
        loadRememberedPos();
        scrollToRemembered();
        // The ad is added last, once the list is usable; any failure is caught inside loadAd.
        loadAd(v);

        return v;
    }

    /**
     * Finds the remembered id in the list shown, which a search may have narrowed, and selects
     * that index. For example, id 42 shown at index 7 gives setSelection(7). Nothing happens when
     * the id is -1 or is not in the list shown.
     */
    private void scrollToRemembered() {
        if (this.rememberedPos >= 0) {
            int count = 0;
            // A linear scan over the current adapter positions; the first row whose id matches
            // wins.
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i).id == rememberedPos) {
                    count = i > 0 ? i : 0;
                    listView.setSelection(count);
                    break;
                }
        }
    }

    private void loadRememberedPos() {
        // scrollToRemembered ignores any negative value read here.
        this.rememberedPos = AppUtils.database.getLastLesson("PROVERB");
    }

    /**
     * getArguments() must be non-null or the getInt call throws; the "bookmarks" argument alone
     * picks the data set.
     */
    private void loadIdioms() {
        // 99999 selects the bookmarked idioms
        if (getArguments().getInt("bookmarks") == 1)
            this.idioms = AppUtils.database.getIdiomsByFilter(99999);
        else
            this.idioms = AppUtils.database.getCategory200Idioms();
    }

    /**
     * Any failure, including a missing ad class, hides the ad view instead of breaking the screen.
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. adView stays
     * null if construction itself failed.
     */
    private void loadAd(View v) {
        try {
            // If the container is missing, addView throws and the Exception catch hides the
            // already built ad view.
            LinearLayout layout = (LinearLayout) v.findViewById(com.ixtebex.englishidioms.R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // Hidden on a failed load; onAdLoaded makes it visible again.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            // Shown before loading; the listener hides it on failure and keeps it visible on
            // success.
            adView.setVisibility(View.VISIBLE);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The size is set before loadAd, which requires an ad size to be present.
            AdSize adSize = AppUtils.getScreenInfo(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    /**
     * Every call builds a fresh IdiomAdapter and swaps it into the ListView, so the previous
     * adapter is dropped.
     */
    private void showList(boolean filter, String key) {
        // Idioms
        if (filter) {
            ArrayList<Idiom> items = this.filterIdioms(key);
            this.adapter = new IdiomAdapter(this.activity, com.ixtebex.englishidioms.R.layout.row_idiom, items);
            listView.setAdapter(adapter);
        } else {
            this.adapter = new IdiomAdapter(this.activity, com.ixtebex.englishidioms.R.layout.row_idiom, idioms);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Stored on each inflated row with setTag, so recycled rows reach their buttons without
     * searching the view again.
     */
    private static class ViewHolder {
        public ImageButton bookmarkButton;
        public ImageButton rememberButton;
    }

    /**
     * Binds Idiom rows; getView reads from its own items reference, the same list handed to the
     * superclass.
     */
    private class IdiomAdapter extends ArrayAdapter<Idiom> {
        private ArrayList<Idiom> items;

        public IdiomAdapter(Context context, int textViewResourceId, ArrayList<Idiom> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Rows are recycled, so every icon and tag is reset on each bind. The holder and the click
         * listeners are set only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(com.ixtebex.englishidioms.R.layout.row_idiom, null);

                holder = new ViewHolder();
                holder.bookmarkButton = (ImageButton) v.findViewById(com.ixtebex.englishidioms.R.id.btn_bookmark);
                // Both buttons share the fragment's listener instances, which learn which Idiom
                // was tapped from the tags set during bind.
                holder.bookmarkButton.setOnClickListener(bookmarkClickListener);
                holder.rememberButton = (ImageButton) v.findViewById(com.ixtebex.englishidioms.R.id.btn_remember);
                holder.rememberButton.setOnClickListener(rememberClickListener);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            Idiom o = items.get(position);
            if (o != null) {
                // The tags carry the bound Idiom to the shared click listeners.
                holder.bookmarkButton.setTag(o);
                holder.rememberButton.setTag(o);
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtTitle)).setText(o.getTitle());
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtDefinition)).setText(Html.fromHtml(o.getDefinition()));
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtExample)).setVisibility(View.GONE);
                // Reset to the unbookmarked icon first, so a recycled row does not keep a previous
                // row's state. Only "1", in any case, counts as bookmarked, and a null bookmark
                // throws.
                holder.bookmarkButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.infavorite);

                if (o.bookmarked.equalsIgnoreCase("1"))
                    holder.bookmarkButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.favorite);

                // rememberedPos decides the state, and each bind rewrites the Idiom's remembered
                // flag from it. This is what clears the flag on a previously remembered row.
                boolean rememberedItem = o.id == rememberedPos;
                holder.rememberButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos);
                ((Idiom) holder.rememberButton.getTag()).remembered = false;
                if (rememberedItem) {
                    holder.rememberButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos_enabled);
                    ((Idiom) holder.rememberButton.getTag()).remembered = true;
                }
            }
            return v;
        }
    }

    /**
     * Updates the in-memory flag, the database and only the tapped button.
     */
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Idiom o = (Idiom) v.getTag();
            // Same rule as in the adapter: "1" in any case counts as bookmarked, and any other
            // value switches to bookmarked.
            if (o.bookmarked.equalsIgnoreCase("1")) {
                o.bookmarked = "0";
                // Memory and database change together, so a later rebind shows the same icon
                // without reloading.
                AppUtils.database.setFavorite(o.id, false);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.infavorite);
            } else {
                o.bookmarked = "1";
                AppUtils.database.setFavorite(o.id, true);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.favorite);
            }
        }
    };

    /**
     * Only one entry can be remembered at a time. Remembering replaces rememberedPos, and the
     * notifyDataSetChanged at the end redraws the rows so the old entry loses its enabled icon.
     */
    private View.OnClickListener rememberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Idiom o = (Idiom) v.getTag();
            // The remembered flag, rewritten on each bind from rememberedPos, decides whether this
            // tap saves or clears.
            if (o.remembered == false) {
                o.remembered = true;
                // loadRememberedPos reads this id back under the same "PROVERB" key when the view
                // is built again.
                AppUtils.database.saveLastVisit("PROVERB", o.id);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos_enabled);
                rememberedPos = o.id;
                // Cancels the previous toast so quick taps do not queue up messages.
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Remembered", Toast.LENGTH_LONG);
                toast.show();
            } else {
                o.remembered = false;
                AppUtils.database.removeLastVisit("PROVERB", o.id);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos);
                // With -1 no row id matches, so every rebind shows the plain remember icon.
                rememberedPos = -1;
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Removed", Toast.LENGTH_LONG);
                toast.show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A pending toast is cancelled so that it does not outlive the screen.
        if (toast != null)
            toast.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.ixtebex.englishidioms.R.id.menu_gototop) {
            // Alternates between the top of the list and the remembered entry. menu.getItem(1)
            // assumes this item sits at index 1 of the inflated menu.
            if (atTop) {
                atTop = false;
                menu.getItem(1).setIcon(com.ixtebex.englishidioms.R.drawable.rememberpos_white);
                // Scrolls to the first row after any header views.
                listView.setSelectionAfterHeaderView();
            } else {
                atTop = true;
                menu.getItem(1).setIcon(com.ixtebex.englishidioms.R.drawable.arrowup);
                // With nothing remembered, this press only flips atTop and the icon.
                this.scrollToRemembered();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the context is a FragmentActivity. onCreateOptionsMenu
        // and onCreateView also require it to be a MainActivity.
        this.activity = (FragmentActivity) activity;
    }
}
