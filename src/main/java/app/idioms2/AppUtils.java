/*
 * Static helpers and app-wide flags shared across screens: conversions from display metrics,
 * opening the idioms database into the static database field, reading the phrasal-verb list from
 * assets, a network check, a random integer, a one-button dialog, a shuffle that pins one slot,
 * and zip extraction into the app's external files folder. initDatabase must run before anything
 * reads database, which starts as null.
 */
package app.idioms2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.ixtebex.englishidioms.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import model.Idiom;
import com.google.android.gms.ads.AdSize;

public class AppUtils {

    public static boolean phrasalVerbsEnabled;
    public static boolean phrasalVerbsLoaded = false;
    public static boolean reloadNeeded = false;
    public static boolean fragmentOpened = false;
    public static boolean permissionGranted = false;
    public static String phrasalVerbsKey = "phverbs";
    public static float slowPlaybackSpeed = 0.61f;
    public static IdiomDatabaseHelper database = null;

    public static int dpToPx(float dp, Context context){
        // applyDimension scales dp by the display density and the cast truncates: 10 dp at density
        // 2.625 gives 26.25, returned as 26.
        int values = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return values;
    }

    public static void initDatabase(Context context) {
        // The helper is given an absolute path inside the app's internal files folder rather than
        // a bare database name.
        String strDBPath = context.getFilesDir().getPath() + File.separator + "idioms.db";
        AppUtils.database = new IdiomDatabaseHelper(context, strDBPath, null, 1);
    }

    public static AdSize getScreenInfo(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Screen width in density-independent units, truncated: 1080 px at density 2.625 gives
        // 411.4, so the adaptive banner is requested 411 wide.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public static String getFileName(String filePath) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned; "a/b/c.mp3" gives
        // "c.mp3", and a trailing slash gives an empty string.
        return filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
    }

    /**
     * Builds Idiom objects from an asset text file with one value|definition|example|flag entry
     * per line; each entry gets category 0 and favorite "0".
     */
    public static ArrayList<Idiom> loadPhrasalVerbs(Context context, boolean loadRareUsed) {
        try {
            ArrayList<Idiom> listPhrasalVerbs = new ArrayList<Idiom>();
            InputStream inputStream = context.getAssets().open("database/phrasal_verbs.lst");
            BufferedReader reader= new BufferedReader(new InputStreamReader(inputStream));
            String strLine = reader.readLine();
            int i = 0;
            while (strLine != null) {
                // Comment lines and the blank lines below are skipped without advancing the id
                // counter.
                if (strLine.trim().startsWith("//") == true) {
                    strLine = reader.readLine();
                    continue;
                }

                if (strLine.trim().length() == 0) {
                    strLine = reader.readLine();
                    continue;
                }

                // The id counts data lines from 1 and rises before the flag filter, so an entry
                // keeps the same id whether or not the other entries are loaded.
                i += 1;
                // The pipe is escaped because split takes a regular expression, where a bare |
                // means alternation.
                String[] arrData = strLine.split("\\|");
                String strValue = arrData[0].trim();
                String strDefine = arrData[1].trim();
                String strExample = arrData[2].trim().toLowerCase();
                String strRare = arrData[3].trim().toLowerCase();

                Idiom objIdiom = null;
                // When loadRareUsed is false, only entries whose fourth field is "1" are kept;
                // when it is true, every entry is kept.
                if (loadRareUsed == false) {
                    if (strRare.equalsIgnoreCase("1")) {
                        objIdiom = new Idiom(i, 0, strValue, strDefine, strExample, "0");
                    }
                } else
                    objIdiom = new Idiom(i, 0, strValue, strDefine, strExample, "0");

                if (objIdiom != null)
                    listPhrasalVerbs.add(objIdiom);

                strLine = reader.readLine();
            }
            reader.close();
            inputStream.close();
            return listPhrasalVerbs;
        } catch (Exception ex) {
            // A missing asset or a line with fewer than four fields ends here with null, never a
            // partial list.
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static int randomInt(int min, int max) {
        // Both ends are inclusive: min 3 and max 5 give nextInt(3), so 0 to 2 plus 3 yields 3 to
        // 5; max below min makes the bound non-positive and nextInt throws.
        return new Random().nextInt((max - min) + 1) + min;
    }

    public static void showMessage(Context context, String strMessage) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("")
                .setMessage(strMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shuffles arr in place while the value at index ends where it started; arr must be non-empty
     * and index in range, since arr[index] is read first.
     */
    public static void shuffleKeepingIndex(int[] arr, int index)
    {
        Random rand = new Random();
        // Saved because a swap below can still draw index as ranIndex and move this value away.
        int value = arr[index];
        for (int i = arr.length - 1; i > 0; i--) {
            if (i == index)
                continue;

            int ranIndex = rand.nextInt(i + 1);
            int a = arr[ranIndex];
            arr[ranIndex] = arr[i];
            arr[i] = a;
        }

        // Swaps the first copy of the saved value back to index: for [10, 20, 30] with index 0, a
        // 10 moved to slot 2 returns to slot 0.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                arr[i] = arr[index];
                arr[index] = value;
                break;
            }
        }
    }

    /**
     * zipFile is read from, and dest is written under, the app's external files folder; true means
     * every entry was read, even if some were skipped.
     */
    public static boolean unzipToExternal(Context context, String zipFile, String dest) {
        // try-with-resources closes the archive and each output file on any IOException too.
        try (FileInputStream fis = new FileInputStream(new File(context.getExternalFilesDir(null), zipFile));
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (filename.contains("__MACOSX/")) continue;

                // Directory entries are created under dest, not written
                if (ze.isDirectory()) {
                    File fmd = new File(context.getExternalFilesDir(null), dest + "/" + filename);
                    // Entries whose name resolves outside dest, such as ../x, are skipped without
                    // stopping the extraction.
                    if (!isInsideDir(new File(context.getExternalFilesDir(null), dest), fmd)) continue;
                    fmd.mkdirs();
                    continue;
                }

                // Parent folders come only from directory entries, so a file listed before its
                // folder makes FileOutputStream throw and the method return false.
                File outFile = new File(context.getExternalFilesDir(null), dest + "/" + filename);
                if (!isInsideDir(new File(context.getExternalFilesDir(null), dest), outFile)) continue;
                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }

            zis.close();
            return true;
        } catch(IOException e) {
            // Files written before the error stay on disk; an IOException from the canonical-path
            // check also ends here.
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The appended separator keeps sibling folders out: base /x/dest and target /x/dest2/a
        // share a text prefix but fail the check.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
}
