/*
 * Shows a searchable list of phrasal verbs, each row with a play button and a button that marks it
 * as the remembered position. It can also download a zip of audio clips, unpack it into the app's
 * external files folder and play a clip for a row. The host activity, stored in onAttach, is used
 * for views, services, the database and messages. onCreateView loads the verbs, builds the
 * adapter, registers the download-complete receiver and scrolls to the saved position. Download
 * progress is polled on a worker thread and posted back to the UI thread.
 */
package app.idioms;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;

import model.Idiom;
import app.idioms2.AppUtils;

public class PhrasalVerbsFragment extends Fragment implements View.OnClickListener {

    /**
     * Id returned by the last enqueue; the progress thread and DownloadReceiver both filter
     * queries by it.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    private DownloadReceiver downloadReceiver;
    private TextView statusText;
    private String downloadUrl;
    private Button slowButton;
    private ArrayList<Idiom> verbs;
    /**
     * Written by the polling thread and read inside the runnable it posts to the UI thread.
     */
    private int progress;
    private String fileName;
    private ListView listView;
    /**
     * Lets only one clip play at a time: set when playback starts, cleared on completion or on any
     * exception.
     */
    private boolean isPlaying = false;
    private ListCallback callback;
    private FragmentActivity activity;
    private VerbAdapter adapter;
    private Menu menu;
    /**
     * Starts true in onCreateView; each press of the go-to-top menu item flips it and changes what
     * the next press does.
     */
    private boolean atTop;
    private AdView adView;
    /**
     * Id of the remembered verb, or -1 for none; getView compares each row's id to this to decide
     * which remember button is highlighted.
     */
    private int rememberedPosition = -1;
    /**
     * Kept so a new message can cancel the one still showing instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Toggles the remembered state of the row's Idiom, taken from the button tag that getView
     * sets, and stores or removes it under the "PVERB" key.
     */
    private View.OnClickListener rememberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Idiom item = (Idiom) view.getTag();

            if (!item.remembered) {
                item.remembered = true;
                AppUtils.database.saveLastVisit("PVERB", item.id);
                view.setBackgroundResource(R.drawable.rememberpos_enabled);
                // Only one id is held here, so marking a second row moves the highlight to it once
                // the list redraws.
                rememberedPosition = item.id;

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(activity, "Position Remembered", Toast.LENGTH_LONG);
                toast.show();
            } else {
                item.remembered = false;
                AppUtils.database.removeLastVisit("PVERB", item.id);
                view.setBackgroundResource(R.drawable.rememberpos);
                rememberedPosition = -1;

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(activity, "Position Removed", Toast.LENGTH_LONG);
                toast.show();
            }

            // Redraws visible rows so getView resets every other remember button from
            // rememberedPosition.
            adapter.notifyDataSetChanged();
        }
    };
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The play button's tag is the verb title, so a title such as "give up" looks for
            // "give up.mp3" in the downloaded folder.
            String fileName = view.getTag().toString() + ".mp3";

            playAudio(fileName, (ImageButton) view);
        }
    };

    /**
     * Upper-cases only the first character; needs a non-empty string, since substring(0, 1) throws
     * on "".
     */
    private static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Called from DownloadReceiver with a cursor already moved to the row of downloadId.
     */
    private void handleDownloadResult(Cursor cursor) {
        String downloadStatus = "";

        // getColumnIndex returns -1 for a missing column, so these reads assume the standard
        // DownloadManager columns.
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                downloadStatus = "STATUS_PAUSED";
                break;

            case DownloadManager.STATUS_PENDING:
                downloadStatus = "PENDING";
                break;

            case DownloadManager.STATUS_RUNNING:
                downloadStatus = "RUNNING";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                downloadStatus = "Download Complete.";
                break;

            case DownloadManager.STATUS_FAILED:
                downloadStatus = "FAILED";
                break;

            default:
                downloadStatus = "";
                break;
        }

        // Any status other than successful, including pending, running or paused, shows the
        // network error text.
        if (!downloadStatus.equalsIgnoreCase("download complete.")) {
            this.statusText.setText("Error. Please check your internet connection.");
        } else {
            File outputFile;

            // The zip is unpacked into the phrasalVerbsKey folder, the same folder playAudio reads
            // clips from.
            try {
                //Extract file.
                boolean output = AppUtils.unzipToExternal(activity, AppUtils.phrasalVerbsKey + "/" + fileName, AppUtils.phrasalVerbsKey);
                if (!output) {
                    AppUtils.showMessage(activity, "Error when generating audio files on your device. Please check device's storage and try to download again.");
                } else {
                    //Delete zip.
                    outputFile = new File(activity.getExternalFilesDir(null), AppUtils.phrasalVerbsKey + "/" + fileName);
                    // The zip is deleted only after a successful unzip, so a failed extract leaves
                    // it in place until the next startDownload.
                    outputFile.delete();

                    // A Handler created without a Looper binds to the calling thread; onReceive
                    // runs on the main thread, so the text is set there.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText("Completed.");
                        }
                    });
                }

            } catch (Exception e) {
                AppUtils.showMessage(activity, "Error when generating audio files on your device. Please check device's storage and try to download again.");
            }
        }
    }

    /**
     * Runs from the download dialog's positive button and does nothing beyond a message when no
     * network is reported.
     */
    private void startDownload() {
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showMessage(activity, "Network unavailable!");
            return;
        }

        // Removes any earlier zip so the new download is written at the exact path that
        // handleDownloadResult unzips.
        deleteDownloadedFile();

        boolean isDownloading = false;

        // Scans paused, pending and running downloads for one whose URI file name matches
        // fileName, so a second tap does not enqueue a duplicate.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

        Cursor cursor = downloadManager.query(query);
        int indexOfUri = cursor.getColumnIndex(DownloadManager.COLUMN_URI);

        // Once a match is found isDownloading stays true for the rest of the loop.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (isDownloading
                    || fileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(indexOfUri)))) {
                isDownloading = true;
            }
        }

        cursor.close();

        // Only reaches enqueue when no matching download is active; otherwise the user is told a
        // download is in progress.
        if (!isDownloading) {
            Uri downloadUri = Uri.parse(this.downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle("Phrasal Verbs");
            //Set a description of this download, to be displayed in notifications (if enabled)
            request.setDescription("Downloading data");

            //Set the local destination for the downloaded file to a path within the application's external files directory
            request.setDestinationInExternalFilesDir(activity, null, AppUtils.phrasalVerbsKey + "/" + fileName);

            //Enqueue a new download and save the reference id
            downloadId = downloadManager.enqueue(request);

            //Progress handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls the DownloadManager row for downloadId until its status is successful
                    // or failed, posting a percentage each pass.
                    boolean downloading = true;

                    while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        // A fresh query each pass reflects the latest byte counts reported by
                        // DownloadManager.
                        Cursor cursor = downloadManager.query(q);
                        // No row left: the download was cancelled, for example from its notification.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // The loop still finishes the current pass after a terminal status, so the
                        // final percentage is posted once more.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // The total size is not known at the start of a download, so no percentage
                        // is computed until it is positive.
                        if (bytes_total > 0) {
                            // The long cast avoids int overflow: 30,000,000 bytes times 100
                            // exceeds the int limit, while in long arithmetic 15,000,000 of
                            // 30,000,000 gives 1,500,000,000 / 30,000,000 = 50.
                            progress = (int) (((long) bytes_downloaded * 100L) / (long) bytes_total);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Downloading... " + String.valueOf(progress) + "%");
                                    if (progress >= 100) {
                                        statusText.setText("Saving files... Do NOT quit the app.");
                                    }
                                }
                            });
                        }
                        cursor.close();
                    }
                }
            }).start();
        } else {
            AppUtils.showMessage(activity, "The data is being downloaded.");
        }
    }

    /**
     * Returns the full list itself, not a copy, for blank text; otherwise a new list of verbs
     * whose title contains the text, case-sensitively.
     */
    private ArrayList<Idiom> filterVerbs(String query) {
        //If search text is empty.
        if (query.trim().isEmpty()) {
            return verbs;
        } else {
            ArrayList<Idiom> filteredVerbs = new ArrayList<>();
            for (Idiom phrasalVerb : verbs) {
                if (phrasalVerb.getTitle().contains(query)) {
                    filteredVerbs.add(phrasalVerb);
                }
            }

            return filteredVerbs;
        }
    }

    /**
     * Linear search of the current adapter for the remembered id; if a filter hides that verb,
     * nothing scrolls.
     */
    private void scrollToRemembered() {
        if (rememberedPosition >= 0) {
            for (int index = 0; index < adapter.getCount(); index++) {
                if (adapter.getItem(index).id == rememberedPosition) {
                    if (index > 0) {
                        listView.setSelection(index);
                    } else {
                        listView.setSelection(0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the id saved under the same "PVERB" key that rememberClickListener writes and removes.
     */
    private void loadRememberedPosition() {
        rememberedPosition = AppUtils.database.getLastLesson("PVERB");
    }

    /**
     * Builds a banner in the adViewContainer layout; any failure, including a missing ads library
     * class, hides the banner instead of ending the screen.
     */
    private void setupAdView(View view) {
        try {
            LinearLayout adViewContainer = (LinearLayout) view.findViewById(R.id.adViewContainer);

            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            // Shown before loading; the listener hides it again if the request fails.
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            // The size is set before loadAd because a banner must have its size fixed before it is
            // loaded.
            AdSize adSize = AppUtils.getScreenInfo(activity);

            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is required for onCreateOptionsMenu and onOptionsItemSelected to be
        // called for this fragment.
        super.onCreate(savedInstanceState);

        //Show Menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup_idiom, menu);

        this.menu = menu;
        MenuItem item = menu.findItem(R.id.menu_search);
        // The cast requires the host to be MainActivity, and its support action bar supplies the
        // themed context for the search field.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke rebuilds the adapter from the filtered list; returning false
                // leaves default handling in place.
                updateList(true, query);

                return false;
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Returning true from both callbacks lets the search item expand and collapse normally.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_phrasal_verbs, container, false);
        atTop = true;

        ((MainActivity) activity).setToolbarTitle("Phrasal Verbs");

        // listView and verbs must be set before updateList, which would otherwise fail inside its
        // empty catch and leave the list blank.
        listView = (ListView) view.findViewById(R.id.lstList);

        statusText = (TextView) view.findViewById(R.id.txtDownload);
        statusText.setOnClickListener(this);

        //Load data.
        verbs = AppUtils.loadPhrasalVerbs(activity, false);
        updateList(false, "");

        //Set URI
        downloadUrl = "https://downloads.example/vocab2/";
        // fileName is shared by startDownload, deleteDownloadedFile and handleDownloadResult to
        // build the same zip path.
        fileName = "pverbs.zip";
        downloadUrl = downloadUrl + fileName;

        //Find components
        slowButton = (Button) view.findViewById(R.id.btnSlow);
        slowButton.setTag("0");

        // Below API 23 the slow button gets zero width and no click listener, so its tag stays "0"
        // and playAudio never applies slow speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
            slowButton.setTag("0");
            slowButton.setOnClickListener(this);
        } else {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.getLayoutParams().width = 0;
        }

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered here and unregistered in onDestroy, so completion broadcasts are handled only
        // while the fragment exists.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadReceiver();
        activity.registerReceiver(downloadReceiver, filter);

        // The saved id is loaded before scrolling, and rows drawn later use it to highlight the
        // remembered button.
        loadRememberedPosition();
        scrollToRemembered();
        setupAdView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the callback reference and any showing toast when the fragment leaves its
        // activity.
        callback = null;

        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // First press jumps to the top and shows the remember icon; the next press returns to the
        // remembered verb and shows the up arrow.
        if (item.getItemId() == R.id.menu_gototop) {
            if (atTop) {
                atTop = false;
                // Changes the icon of the item at index 1 of the inflated menu.
                menu.getItem(1).setIcon(R.drawable.rememberpos_white);
                listView.setSelectionAfterHeaderView();
            } else {
                atTop = true;
                menu.getItem(1).setIcon(R.drawable.arrowup);
                scrollToRemembered();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles both the download text, which asks for confirmation before startDownload, and the
     * slow toggle button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtDownload:
                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                downloadDialog.setTitle("Vocabulary Listening")
                        .setMessage("Do you want to download audios?")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startDownload();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                break;

            case R.id.btnSlow:
                // The tag holds the slow mode as "0" or "1" and is read by playAudio when playback
                // starts.
                String tag = slowButton.getTag().toString();

                if (tag.equalsIgnoreCase("0")) {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_enabled);
                    slowButton.setTag("1");
                } else {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
                    slowButton.setTag("0");
                }

                break;

            default:
                break;
        }
    }

    /**
     * Returns immediately while another clip is playing; if the clip file is missing, asks the
     * user to download audios first.
     */
    public void playAudio(String audioFileName, final ImageButton button) {
        try {
            if (isPlaying) {
                return;
            } else {
                // The path is relative to getExternalFilesDir(null), the same base used by the
                // download destination and the unzip.
                String path = AppUtils.phrasalVerbsKey + "/" + audioFileName;

                File file = new File(activity.getExternalFilesDir(null), path);
                if (file.exists()) {
                    isPlaying = true;

                    if (button != null) {
                        button.setEnabled(false);
                        button.setImageResource(R.drawable.speaking);
                    }

                    // MediaPlayer.create returns null when the player cannot be created, and the
                    // resulting exception is handled by the catch below.
                    MediaPlayer player = MediaPlayer.create(activity, Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + path));
                    // Speed is applied before start so the whole clip plays slowly.
                    if (slowButton.getTag().toString().equalsIgnoreCase("1")) {
                        applySlowSpeed(player);
                    }
                    player.start();

                    // Releasing in onCompletion frees the player, since no reference to it is kept
                    // elsewhere.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            isPlaying = false;
                            mediaPlayer.release();

                            if (button != null) {
                                button.setEnabled(true);
                                button.setImageResource(R.drawable.speak);
                            }
                        }
                    });
                } else {
                    AppUtils.showMessage(activity, "Please download audios before listening.");
                }
            }
        } catch (Exception ex) {
            // Resets the playing flag and button so a failed attempt does not block later
            // playback.
            isPlaying = false;

            if (button != null) {
                button.setEnabled(true);
                button.setImageResource(R.drawable.speak);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every other method uses this reference, so it must be set before onCreateView runs, as
        // the fragment lifecycle ensures.
        activity = (FragmentActivity) context;
    }

    /**
     * Creates a new adapter each time rather than updating the old one; any exception is swallowed
     * and the list keeps its previous adapter.
     */
    private void updateList(boolean isFiltered, String filterText) {
        try {
            if (isFiltered) {
                ArrayList<Idiom> filteredVerbs = filterVerbs(filterText);
                adapter = new VerbAdapter(activity, R.layout.row_phrasal_verb, filteredVerbs);
                listView.setAdapter(adapter);
            } else {
                adapter = new VerbAdapter(activity, R.layout.row_phrasal_verb, verbs);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Trims the text and turns each "**newline**" marker into a line break, so "a**newline**b"
     * becomes two lines.
     */
    private String formatMeaning(String meaning) {
        String result = meaning.trim();
        result = result.replace("**newline**", "\n");

        return result;
    }

    /**
     * Deletes the zip at the download path if present; extracted audio files are left untouched.
     */
    private void deleteDownloadedFile() {
        File outputFile = new File(activity.getExternalFilesDir(null), AppUtils.phrasalVerbsKey + "/" + fileName);

        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * PlaybackParams only exists from API 23, hence the version check; any error is shown as a
     * message.
     */
    private void applySlowSpeed(MediaPlayer player) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The speed comes from AppUtils.slowPlaybackSpeed, applied to the player's current
                // playback params.
                PlaybackParams params = player.getPlaybackParams().setSpeed(AppUtils.slowPlaybackSpeed);
                player.setPlaybackParams(params);
            }
        } catch (Exception ex) {
            AppUtils.showMessage(activity, ex.getMessage());
        }
    }

    /**
     * Declares no methods; the fragment only clears its reference in onDetach.
     */
    public interface ListCallback {
    }

    /**
     * Caches a row's two buttons so recycled rows skip the findViewById lookups for them.
     */
    private static class ViewHolder {
        public ImageButton playButton;
        public ImageButton rememberButton;
    }

    /**
     * Keeps its own reference to the list it was built with, either the full verbs list or a
     * filtered copy.
     */
    private class VerbAdapter extends ArrayAdapter<Idiom> {
        private ArrayList<Idiom> items;

        public VerbAdapter(final Context context, final int textViewResourceId, final ArrayList<Idiom> items) {
            super(context, textViewResourceId, items);

            this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A non-null convertView is a recycled row whose tag already holds its ViewHolder.
            View view = convertView;
            ViewHolder holder = null;

            if (view == null) {
                final LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_phrasal_verb, null);

                holder = new ViewHolder();
                holder.playButton = (ImageButton) view.findViewById(R.id.imgPlay);
                // The same listeners are shared by all rows; which verb was clicked is read from
                // the button tags set below.
                holder.playButton.setOnClickListener(playClickListener);

                holder.rememberButton = (ImageButton) view.findViewById(R.id.btn_remember);
                holder.rememberButton.setOnClickListener(rememberClickListener);

                view.setTag(holder);
            } else {
                holder = (PhrasalVerbsFragment.ViewHolder) view.getTag();
            }

            // A null item leaves the recycled row showing whatever it displayed before.
            final Idiom item = items.get(position);
            if (item != null) {
                // The title tag names the audio file, while the remember tag carries the Idiom
                // object itself.
                holder.playButton.setTag(item.getTitle());
                holder.rememberButton.setTag(item);

                TextView tt;

                tt = (TextView) view.findViewById(R.id.txtVerb);
                tt.setText(item.getTitle());

                tt = (TextView) view.findViewById(R.id.txtMeaning);
                tt.setText(formatMeaning(item.getDefinition()));

                tt = (TextView) view.findViewById(R.id.txtExample);
                tt.setText(Html.fromHtml(capitalize(item.getExample())));

                // The flag is reset and then set only for the id matching rememberedPosition, so
                // at most one row appears remembered after each redraw.
                boolean isRemembered = item.id == rememberedPosition;

                holder.rememberButton.setBackgroundResource(R.drawable.rememberpos);
                ((Idiom) holder.rememberButton.getTag()).remembered = false;

                if (isRemembered) {
                    holder.rememberButton.setBackgroundResource(R.drawable.rememberpos_enabled);
                    ((Idiom) holder.rememberButton.getTag()).remembered = true;
                }
            }

            return view;
        }
    }

    /**
     * Reacts to every completion broadcast but only processes the download whose id is in
     * downloadId.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                // If the row is gone, for example after cancelling, moveToFirst fails and nothing
                // is handled.
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadResult(c);
                }
                c.close();
            }
        }
    }
}
