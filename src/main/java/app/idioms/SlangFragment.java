/*
 * Shows a searchable list of idioms, either the bookmarked ones or the set from
 * getCategory201Idioms, with per-row bookmark and remember-position toggles and a banner ad.
 * onAttach stores the host activity, then onCreateView loads the items from AppUtils.database,
 * builds a SlangAdapter through showList, reads the remembered idiom id stored under the "SLANG"
 * key and scrolls to it. Each search keystroke builds a fresh adapter from filterSlang, so the
 * adapter field tracks the list on screen. The rememberedPos field is shared by the adapter, which
 * highlights the matching row, by the remember listener, which changes it and the database, and by
 * the go-to-top menu item, which alternates between the top and the remembered row.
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

public class SlangFragment extends Fragment implements View.OnClickListener {
    public interface Callback {

    }

    private Callback listener;
    private FragmentActivity activity;
    private ListView listView;
    private AdView adView;

    /**
     * Full list from loadSlang; filterSlang hands back this same list for a blank key, and any
     * filtered list holds the same Idiom objects, so flag changes made through one are seen in the
     * other.
     */
    private ArrayList<Idiom> items;
    /**
     * Kept so a new remember message cancels the previous one instead of waiting behind it, and so
     * onDetach can cancel it.
     */
    private Toast toast;
    /**
     * Idiom id, not a list index; -1 means nothing is remembered, which scrollToRemembered and the
     * remember listener both rely on.
     */
    private int rememberedPos = -1;
    private SlangAdapter adapter;
    private Menu menu;
    /**
     * Chooses what the go-to-top item does next: true jumps to the top, false returns to the
     * remembered row. Reset to true each time the view is created.
     */
    private boolean atTop;

    /**
     * Case-insensitive substring match on the title. Only the blank check trims the key, so "
     * ball" with a leading space matches titles containing " ball" but not "ballpark". For
     * example, key "Ball" keeps "on the ball" because both sides are lowercased.
     */
    private ArrayList<Idiom> filterSlang(String key) {
        if (key.trim().isEmpty())
            return items;

        ArrayList<Idiom> result = new ArrayList<Idiom>();
        for (Idiom index : items) {
            if (index.getTitle().toLowerCase().contains(key.toLowerCase()))
                result.add(index);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.ixtebex.englishidioms.R.menu.menu_lessonlookup_idiom, menu);
        // Kept because onOptionsItemSelected changes the icon of menu.getItem(1), which relies on
        // the item order in this menu resource.
        this.menu = menu;

        MenuItem searchMenuItem = menu.findItem(com.ixtebex.englishidioms.R.id.menu_search);
        // The action bar's themed context gives the SearchView the toolbar's styling; the cast
        // requires the host to be a MainActivity.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);
        // Each text passed to onQueryTextChange rebuilds the adapter, so filtering happens while
        // the user types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                showList(true, newText);
                // Returning false marks the change as not handled, leaving the SearchView's
                // default behaviour in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Nothing extra happens on submit because the list is already filtered on every
                // keystroke.
                return false;
            }
        });

        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Both callbacks return true, so the search item is allowed to expand and collapse.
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
        View v = inflater.inflate(com.ixtebex.englishidioms.R.layout.fragment_slang_list, container, false);
        atTop = true;

        // The bookmarks argument wins; a category_id of 99999 sets the Slang title, and any other
        // value leaves the title unchanged. getArguments() must not be null here.
        if (getArguments().getInt("bookmarks") == 1)
            ((MainActivity) activity).setToolbarTitle("Bookmarks");

        else if (getArguments().getInt("category_id") == 99999)
            ((MainActivity) activity).setToolbarTitle("Slang");

        // Runs before loadSlang and loadRememberedPos, which read AppUtils.database.
        AppUtils.initDatabase(activity);

        listView = (ListView) v.findViewById(com.ixtebex.englishidioms.R.id.lstList);
        // Items must be loaded before showList builds the adapter, and the adapter must exist
        // before scrollToRemembered searches it.
        loadSlang();
        showList(false, "");

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
            }
        });

        loadRememberedPos();
        scrollToRemembered();
        loadAd(v);

        return v;
    }

    /**
     * Matches by id in the list shown, which a search may have narrowed, and selects that index.
     * For example, id 42 shown at index 7 gives setSelection(7). An id of -1 or an id not in the
     * list shown leaves the scroll position unchanged.
     */
    private void scrollToRemembered() {
        if (this.rememberedPos >= 0) {
            int count = 0;
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i).id == rememberedPos) {
                    count = i > 0 ? i : 0;
                    listView.setSelection(count);
                    break;
                }
        }
    }

    private void loadRememberedPos() {
        // Reads the id that rememberClickListener saved under the same "SLANG" key through
        // saveLastVisit.
        this.rememberedPos = AppUtils.database.getLastLesson("SLANG");
    }

    /**
     * Replaces items on each onCreateView, so the list reflects the database at the time the view
     * is built.
     */
    private void loadSlang() {
        // 99999 selects the bookmarked idioms
        if (getArguments().getInt("bookmarks") == 1)
            this.items = AppUtils.database.getIdiomsByFilter(99999);
        else
            this.items = AppUtils.database.getCategory201Idioms();
    }

    /**
     * Builds the banner in code inside adViewContainer; the listener hides it when loading fails
     * and shows it when an ad arrives. Any Exception or NoClassDefFoundError during setup hides
     * the view if it was already created, so the list still appears without an ad.
     */
    private void loadAd(View v) {
        try {
            LinearLayout layout = (LinearLayout) v.findViewById(com.ixtebex.englishidioms.R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.setVisibility(View.VISIBLE);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The size is set before loadAd, since an AdView needs a size before it can request an
            // ad.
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
     * Both branches replace the adapter rather than updating it, so scrollToRemembered and the row
     * highlight work on the new list. With filter false the key is ignored and the full items list
     * is shown.
     */
    private void showList(boolean filter, String key) {
        // Slang
        if (filter) {
            ArrayList<Idiom> items = filterSlang(key);
            adapter = new SlangAdapter(activity, com.ixtebex.englishidioms.R.layout.row_idiom, items);
            listView.setAdapter(adapter);
        } else {
            adapter = new SlangAdapter(activity, com.ixtebex.englishidioms.R.layout.row_idiom, items);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Caches the two buttons of a row so a recycled row needs no new lookup for them; the text
     * views are still looked up on every bind.
     */
    private static class ViewHolder {
        public ImageButton bookmarkButton;
        public ImageButton rememberButton;
    }

    private class SlangAdapter extends ArrayAdapter<Idiom> {
        private ArrayList<Idiom> items;

        public SlangAdapter(Context context, int textViewResourceId, ArrayList<Idiom> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Listeners are attached once per inflated row; the idiom they act on comes from the
            // button tags set on each bind.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(com.ixtebex.englishidioms.R.layout.row_idiom, null);
                holder = new ViewHolder();
                holder.bookmarkButton = (ImageButton) v.findViewById(com.ixtebex.englishidioms.R.id.btn_bookmark);
                holder.bookmarkButton.setOnClickListener(bookmarkClickListener);
                holder.rememberButton = (ImageButton) v.findViewById(com.ixtebex.englishidioms.R.id.btn_remember);
                holder.rememberButton.setOnClickListener(rememberClickListener);
                v.setTag(holder);

            } else
                holder = (ViewHolder) v.getTag();

            Idiom o = items.get(position);
            if (o != null) {
                // Reset on every bind because the click listeners read the tag; otherwise a
                // recycled row would act on the idiom it showed before.
                holder.bookmarkButton.setTag(o);
                holder.rememberButton.setTag(o);
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtTitle)).setText(o.getTitle());
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtDefinition)).setText(Html.fromHtml(o.getDefinition()));
                ((TextView) v.findViewById(com.ixtebex.englishidioms.R.id.txtExample)).setText(Html.fromHtml(o.getExample()));
                // Set first so a recycled row that last showed a bookmarked idiom does not keep
                // the filled icon.
                holder.bookmarkButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.infavorite);

                if (o.bookmarked.equalsIgnoreCase("1"))
                    holder.bookmarkButton.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.favorite);

                // Recomputed from rememberedPos on every bind; with rememberedPos 42, only the row
                // for id 42 gets the enabled icon and remembered true, and an idiom remembered
                // before loses both when its row is drawn.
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
     * Toggles the tagged idiom's bookmark in the object, the database and the icon; only the
     * string "1", in any case, counts as bookmarked.
     */
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Idiom o = (Idiom) v.getTag();
            if (o.bookmarked.equalsIgnoreCase("1")) {
                o.bookmarked = "0";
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
     * Only one id is held in rememberedPos, so remembering id 42 while 17 was remembered saves 42
     * under "SLANG", and the redraw at the end clears 17's icon and flag. Pressing the enabled
     * button removes the entry and sets rememberedPos to -1.
     */
    private View.OnClickListener rememberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Idiom o = (Idiom) v.getTag();
            if (o.remembered == false) {
                o.remembered = true;
                AppUtils.database.saveLastVisit("SLANG", o.id);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos_enabled);
                rememberedPos = o.id;
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Remembered", Toast.LENGTH_LONG);
                toast.show();
            } else {
                o.remembered = false;
                AppUtils.database.removeLastVisit("SLANG", o.id);
                v.setBackgroundResource(com.ixtebex.englishidioms.R.drawable.rememberpos);
                rememberedPos = -1;
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(activity, "Position Removed", Toast.LENGTH_LONG);
                toast.show();
            }
            // Redraws every visible row so getView recomputes each remembered flag from the new
            // rememberedPos.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancels a pending toast so it is not shown after the fragment leaves its activity.
        if (toast != null)
            toast.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.ixtebex.englishidioms.R.id.menu_gototop) {
            // The first press jumps to the top and switches the icon to rememberpos_white for the
            // way back; the next press restores arrowup and calls scrollToRemembered, which does
            // nothing when no id is remembered.
            if (atTop) {
                atTop = false;
                menu.getItem(1).setIcon(com.ixtebex.englishidioms.R.drawable.rememberpos_white);
                listView.setSelectionAfterHeaderView();
            } else {
                atTop = true;
                menu.getItem(1).setIcon(com.ixtebex.englishidioms.R.drawable.arrowup);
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
