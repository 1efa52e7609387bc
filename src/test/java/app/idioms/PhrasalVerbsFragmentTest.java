/*
 * Robolectric tests drive the phrasal-verbs section of MainActivity end to end. They cover the
 * list and its search, the remembered scroll position, the slow toggle, and the audio download
 * that fetches a zip, unpacks it and enables playback. Each test acts through real view clicks and
 * dialog buttons, and calls AppLauncher.idle after each step so that posted work runs before the
 * assertions. Download tests act for the system: askDownload confirms the prompt, the test may
 * write the zip itself, and finishDownload sets the request status, waits for the fragment's
 * polling thread to exit, then broadcasts completion.
 */
package app.idioms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ixtebex.englishidioms.AppLauncher;
import com.ixtebex.englishidioms.MainActivity;
import com.ixtebex.englishidioms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.idioms2.AppUtils;
import model.Idiom;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhrasalVerbsFragmentTest.HostDownloadManager.class)
public class PhrasalVerbsFragmentTest {

    // Robolectric's download cursor throws on isAfterLast, which startDownload calls.
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    // Past the end means the position has reached the row count: with one request,
                    // position 1 against a count of 1 reports true.
                    return getPosition() >= getCount();
                }
            };
        }
    }

    /**
     * Launches a fresh activity and switches the drawer to the phrasal-verbs section, which is
     * where most tests start.
     */
    private static MainActivity open() throws Exception {
        MainActivity activity = AppLauncher.launch();
        AppLauncher.openSection(activity, R.id.nav_phrasal_verbs);
        return activity;
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        // ListView keeps children only for visible rows, so the adapter position is shifted by the
        // first visible one. With position 5 first on screen, row 5 is child 0, and an off-screen
        // row gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int resId(Drawable drawable) {
        // Robolectric records the resource id each drawable was inflated from, so the assertions
        // compare R.drawable ids rather than drawable instances.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean receiverRegistered() {
        // True while any receiver on the application context listens for download-complete
        // broadcasts; it checks that the fragment registers on open and unregisters on leaving.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Taps the download label, confirms the prompt and returns the DownloadManager so the caller
     * can inspect the enqueued request. The prompt appears even with no network, because that test
     * reaches its own message only after this positive click.
     */
    private static DownloadManager askDownload(MainActivity activity) {
        activity.findViewById(R.id.txtDownload).performClick();
        AppLauncher.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to download audios?", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // A thread just started may not show its frames yet, so look again for up to 5 s.
    private static Thread poller() throws InterruptedException {
        for (int i = 0; ; i++) {
            // Looks for a live thread whose stack has a frame in any nested or anonymous class of
            // PhrasalVerbsFragment; the "$" in a binary class name marks such classes.
            Optional<Thread> poller = Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(PhrasalVerbsFragment.class.getName() + "$")))
                    .map(Map.Entry::getKey).findFirst();
            // Gives up after 501 looks, about 5 s; if no thread was found by then, Optional.get
            // throws NoSuchElementException and the test fails there.
            if (poller.isPresent() || i == 500) return poller.get();
            Thread.sleep(10);
        }
    }

    // The host's part: mark the download finished, check the app's polling thread stops, broadcast.
    private static void finishDownload(MainActivity activity, DownloadManager dm, int status) throws Exception {
        Thread poller = poller();
        synchronized (ShadowDownloadManager.class) {
            // Sets the status of the first enqueued request, which the polling thread sees on its
            // next query through HostDownloadManager.
            shadowOf(shadowOf(dm).getRequest(0)).setStatus(status);
        }
        // Waits at most 5 s: a terminal status alone must end the polling loop, before any
        // broadcast arrives.
        poller.join(5000);
        assertFalse(poller.isAlive());
        // Download id 0 is the same first request read through getRequest(0); the idle afterwards
        // lets the receiver run on the main looper.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppLauncher.idle();
    }

    @Test
    public void listShowsCommonVerbsAndSearchFilters() throws Exception {
        MainActivity activity = open();
        assertEquals("Phrasal Verbs", activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.lstList);
        assertEquals(10, list.getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("give up", text(first, R.id.txtVerb));
        assertEquals("to stop trying to do something\nto stop a habit, such as smoking", text(first, R.id.txtMeaning));
        assertEquals("She gave up after the third try.", text(first, R.id.txtExample));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // Of the ten entries, the query "up" matches three, "set up" being the second; false sets
        // the text without submitting it.
        search.setQuery("up", false);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("set up", ((Idiom) list.getAdapter().getItem(1)).getTitle());
        search.setQuery("", false);
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void rememberMarksOnlyThatRowAndReopenScrollsThere() throws Exception {
        MainActivity activity = AppLauncher.launch();
        // Here the section is entered through relRightPanel2 on the home screen, which covers that
        // entry point as well.
        activity.findViewById(R.id.relRightPanel2).performClick();
        AppLauncher.idle();
        ListView list = activity.findViewById(R.id.lstList);
        // Scrolls so that position 5 is on screen before its remember button is clicked.
        list.setSelection(5);
        AppLauncher.idle();
        row(activity, 5).findViewById(R.id.btn_remember).performClick();
        AppLauncher.idle();
        assertEquals("Position Remembered", ShadowToast.getTextOfLatestToast());
        // The stored lesson is one-based: remembering position 5 saves 6 under "PVERB".
        assertEquals(6, AppUtils.database.getLastLesson("PVERB"));
        // Only the remembered row may show the enabled marker, so a highlight left on a recycled
        // row view would fail here.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            assertEquals(position == 5 ? R.drawable.rememberpos_enabled : R.drawable.rememberpos,
                    resId(list.getChildAt(i).findViewById(R.id.btn_remember).getBackground()));
        }

        // Leaving and re-entering rebuilds the fragment, whose list must scroll back to the saved
        // row and mark it again.
        AppLauncher.openSection(activity, R.id.nav_home);
        AppLauncher.openSection(activity, R.id.nav_phrasal_verbs);
        list = activity.findViewById(R.id.lstList);
        assertEquals(5, list.getFirstVisiblePosition());
        assertEquals(R.drawable.rememberpos_enabled, resId(row(activity, 5).findViewById(R.id.btn_remember).getBackground()));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The go-to-top action toggles. The first press jumps to row 0 and shows
        // rememberpos_white; the second returns to the remembered row 5 and shows arrowup.
        toolbar.getMenu().performIdentifierAction(R.id.menu_gototop, 0);
        AppLauncher.idle();
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(R.drawable.rememberpos_white, resId(toolbar.getMenu().findItem(R.id.menu_gototop).getIcon()));
        toolbar.getMenu().performIdentifierAction(R.id.menu_gototop, 0);
        AppLauncher.idle();
        assertEquals(5, list.getFirstVisiblePosition());
        assertEquals(R.drawable.arrowup, resId(toolbar.getMenu().findItem(R.id.menu_gototop).getIcon()));
    }

    @Test
    public void slowButtonToggles() throws Exception {
        MainActivity activity = open();
        View slow = activity.findViewById(R.id.btnSlow);
        // The button's tag carries its state, "1" on and "0" off, alongside the background swap.
        slow.performClick();
        assertEquals("1", slow.getTag());
        assertEquals(R.drawable.slowbutton_enabled, resId(slow.getBackground()));
        slow.performClick();
        assertEquals("0", slow.getTag());
        assertEquals(R.drawable.slowbutton_disabled, resId(slow.getBackground()));
    }

    @Test
    public void downloadedAudiosAreUnzippedAndPlayed() throws Exception {
        MainActivity activity = open();
        ImageButton play = row(activity, 0).findViewById(R.id.imgPlay);
        // With no audio files yet, tapping play shows a prompt instead of playing.
        play.performClick();
        AppLauncher.idle();
        assertEquals("Please download audios before listening.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        DownloadManager dm = askDownload(activity);
        File zip = new File(activity.getExternalFilesDir(null), "phverbs/pverbs.zip");
        // The zip is requested over https into phverbs/pverbs.zip under the app's external files
        // directory.
        assertEquals(Uri.fromFile(zip), shadowOf(shadowOf(dm).getRequest(0)).getDestination());
        assertEquals("https", shadowOf(shadowOf(dm).getRequest(0)).getUri().getScheme());
        // Writes the archive the download would have produced: a top-level mp3, a directory entry
        // and an mp3 inside that directory, so extraction must handle nested paths.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("give up.mp3"));
            out.write(new byte[]{1, 2, 3});
            out.putNextEntry(new ZipEntry("more/"));
            out.putNextEntry(new ZipEntry("more/set up.mp3"));
            out.write(new byte[]{4, 5});
        }
        finishDownload(activity, dm, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Completed.", text(activity.getWindow().getDecorView(), R.id.txtDownload));
        // On success the archive is deleted and each entry lands under phverbs with its byte
        // length kept: 3 bytes and 2 bytes.
        assertFalse(zip.exists());
        File mp3 = new File(activity.getExternalFilesDir(null), "phverbs/give up.mp3");
        assertEquals(3, mp3.length());
        assertEquals(2, new File(activity.getExternalFilesDir(null), "phverbs/more/set up.mp3").length());

        // ShadowMediaPlayer needs media info for a data source before it can play it; this
        // registers a 1000 ms clip for the extracted file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(mp3.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        // During playback the button is disabled and shows the speaking icon; advancing the main
        // looper by the clip's 1000 ms ends it and restores both.
        assertFalse(play.isEnabled());
        assertEquals(R.drawable.speaking, resId(play.getDrawable()));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(play.isEnabled());
        assertEquals(R.drawable.speak, resId(play.getDrawable()));
    }

    @Test
    public void failedDownloadNoNetworkAndReceiverLifetime() throws Exception {
        MainActivity activity = open();
        // The completion receiver is registered as soon as the section opens, before any download.
        assertTrue(receiverRegistered());
        DownloadManager dm = askDownload(activity);
        finishDownload(activity, dm, DownloadManager.STATUS_FAILED);
        assertEquals("Error. Please check your internet connection.", text(activity.getWindow().getDecorView(), R.id.txtDownload));

        // With no active network, the next confirmed download stops with a message and enqueues
        // nothing, so the request count stays at 1.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        askDownload(activity);
        assertEquals("Network unavailable!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, shadowOf(dm).getRequestCount());

        // Leaving the section must unregister the receiver.
        AppLauncher.openSection(activity, R.id.nav_home);
        assertFalse(receiverRegistered());
    }

    @Test
    public void cancelledDownloadEndsPollingQuietly() throws Exception {
        DownloadManager dm = askDownload(open());
        Thread poller = poller();
        List<Throwable> crashes = new ArrayList<>();
        // Any exception from the polling thread is collected rather than crashing the runner, so
        // the last assertion can require that there are none.
        poller.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Cancelled from the notification: the download's row is gone.
        dm.remove(0);
        // The poller must notice that the row is gone and exit within 5 s.
        poller.join(5000);
        assertFalse(poller.isAlive());
        assertEquals(List.of(), crashes);
    }
}
