/*
 * Runs the app as an Android TV host would and prints what the screen shows. run() sets the
 * Leanback feature, registers TvProviderStandIn for TvContract's authority and a proxy TV input
 * service, and launches MainActivity. It then runs act(), settle() and show() for each
 * comma-separated step in -Dsteps. settle() pumps the main looper until EpgSyncManager has stayed
 * idle for a run of checks. show() prints the subtitle, every bound card, the home channel's
 * preview programs, any top dialog, started intent and toast, and saves a PNG of the top window
 * under target/. act() and show() both use topDialog() to decide whether input and screenshots go
 * to a dialog or to the activity.
 */
package com.valtedor.tv.siaran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import stubs.TvProviderStandIn;

/**
 * The start. Robolectric plays the Android TV host: it registers the TV provider stand-in, sets the
 * Leanback feature, launches MainActivity through its lifecycle against the servers at -Dfeeds,
 * lets the startup work finish, prints the subtitle, the cards and the home channel, and writes
 * target/screen.png. -Dsteps=a,b,... then acts like a user, printing what shows after each step:
 * a view id clicks that view (on the dialog on top, else the screen), card:N clicks and long:N
 * long-presses card N, item:N picks row N of the dialog's list, button:positive or button:negative
 * presses that button of the dialog, type:TEXT types into etSearch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static {
        // Runs once when the class loads, before any test code. It points every siaran.* feed
        // property under one base, which is -Dfeeds or a local default, with a trailing slash
        // added.
        String feeds = System.getProperty("feeds", "http://127.0.0.1:8089") + "/";
        System.setProperty("siaran.epg.base", feeds);
        System.setProperty("siaran.score.url", feeds + "live.json");
        System.setProperty("siaran.standings.url", feeds + "standings.json");
        System.setProperty("siaran.update.url", feeds + "version.json");
    }

    private MainActivity activity;

    @Test
    public void run() throws Exception {
        // Marks the package manager as having the Leanback feature, which a TV device reports.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Registers TvProviderStandIn under TvContract.AUTHORITY, so queries such as the
        // PreviewPrograms one in show() resolve to it.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        // The host's TV input service, which TvContract.requestChannelBrowsable calls.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, (ITvInputManager) Proxy.newProxyInstance(
                ITvInputManager.class.getClassLoader(), new Class<?>[]{ITvInputManager.class}, (proxy, method, args) -> {
                    // The proxy answers every ITvInputManager call. It logs browsable requests
                    // with their first argument and gives asBinder a fresh Binder. List returns
                    // get an empty ArrayList, and primitives get their zero value read from a new
                    // one-element array, so an int gives 0 and a boolean false. Void and other
                    // object returns get null.
                    if (method.getName().equals("requestChannelBrowsable")) System.out.println("Browsable requested: " + args[0]);
                    if (method.getName().equals("asBinder")) return new Binder();
                    Class<?> type = method.getReturnType();
                    if (type == java.util.List.class) return new java.util.ArrayList<>();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                }));
        // The startup work that setup() posts is run afterwards by settle().
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        show("start");
        // With -Dsteps unset or empty, no steps run. Otherwise "card:0,btnClose" gives the labels
        // "step 1 card:0" and "step 2 btnClose".
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            act(step.trim());
            settle();
            show("step " + (++n) + " " + step.trim());
        }
    }

    /**
     * The list and the top dialog are looked up before the step runs, so a dialog the step itself
     * opens is only used from the next step on.
     */
    private void act(String step) {
        RecyclerView list = activity.findViewById(R.id.rvMatches);
        Dialog dialog = topDialog();
        // Prefixes are tried in order: type: sets etSearch's text in one go, and card: and long:
        // act on a card. button: presses the negative button only for exactly "button:negative",
        // and the positive one otherwise. item:N clicks list row N with a null view and id 0. Any
        // other text is taken as a view id name.
        if (step.startsWith("type:")) {
            ((EditText) activity.findViewById(R.id.etSearch)).setText(step.substring(5));
        } else if (step.startsWith("card:") || step.startsWith("long:")) {
            // "card:" and "long:" are both five characters long, so one substring(5) serves both.
            // The number is an adapter position whose holder is already laid out.
            View card = list.findViewHolderForAdapterPosition(Integer.parseInt(step.substring(5))).itemView;
            if (step.startsWith("card:")) card.performClick(); else card.performLongClick();
        } else if (step.startsWith("button:")) {
            ((AlertDialog) dialog).getButton(step.equals("button:negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (step.startsWith("item:")) {
            ((AlertDialog) dialog).getListView().performItemClick(null, Integer.parseInt(step.substring(5)), 0);
        } else {
            // An id name is looked up in the app package's resources, so "btnClose" resolves to
            // R.id.btnClose.
            int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
            // A showing dialog is searched first, so an id present in both the dialog and the
            // screen acts on the dialog.
            View view = dialog != null && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
            view.performClick();
        }
    }

    private static Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a dialog that is showing counts as on
        // top; otherwise this returns null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until the sync and the other startup posts are done, at most 30 s. */
    private static void settle() throws InterruptedException {
        // A 30-second cap, so a sync that never ends cannot hang the run.
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        // Each round idles the looper, sleeps 250 ms, then counts a quiet round if no sync is
        // running. A running sync resets the count, so the loop needs eight quiet rounds in a row,
        // about two seconds.
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
            quiet = EpgSyncManager.isSyncing() ? 0 : quiet + 1;
        }
        // One more idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String label) throws Exception {
        System.out.println("=== " + label + " ===");
        System.out.println(((TextView) activity.findViewById(R.id.tvSubtitle)).getText());
        RecyclerView list = activity.findViewById(R.id.rvMatches);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Each item is bound into a fresh view-type-0 holder instead of being read off the screen,
        // so items beyond the visible area print too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            System.out.println("  [" + i + "] " + texts(holder.itemView));
        }
        // Lists the preview programs held by the registered provider, printing each title.
        try (Cursor programs = activity.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            System.out.println("TV home channel: " + programs.getCount() + " programs");
            while (programs.moveToNext()) {
                System.out.println("  " + programs.getString(programs.getColumnIndexOrThrow("title")));
            }
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started + " " + started.getExtras());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Width and height are held at 1 or more because createBitmap rejects a zero size, as a
        // window not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The label's second word is the step number, so "step 2 btnClose" saves
        // target/screen-2.png.
        String file = label.equals("start") ? "target/screen.png" : "target/screen-" + label.split(" ")[1] + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The visible texts of a view tree, in order, joined by " | ". */
    private static String texts(View view) {
        // A view that is not VISIBLE hides its whole subtree, since its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) return "";
        // TextView subclasses, such as buttons and edit fields, also return their own text here,
        // and their children are not walked.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                // Empty results are skipped, so no separator is doubled or leading.
                if (!child.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(child);
            }
        }
        return out.toString();
    }
}
