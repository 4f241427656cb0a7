/*
 * Robolectric tests of UpdateManager: the startup and manual update checks, the prompt, the
 * download and its MD5 and signature checks, the installer or settings hand-off, the HTTPS
 * redirect rule and the cache clean-up at startup. Manifests and APKs are written into TestFeeds'
 * folder and fetched from the feed server. Private statics isChecking and hasPromptedThisSession
 * are read and reset by reflection, because they outlive a single activity. Whether a new prompt
 * opened is judged by comparing ShadowDialog's latest dialog before and after a check.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.put;
import static com.valtedor.tv.siaran.TestFeeds.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14 and 15: the update check, prompt, download and install, and the storage clean-up. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Served from TestFeeds' folder, where download() writes app.apk.
     */
    private static final String APK_URL = "http://127.0.0.1:18089/app.apk";
    private MainActivity activity;

    /**
     * Makes a private static field of UpdateManager reachable; callers pass null as the instance.
     */
    private static Field field(String name) throws Exception {
        Field field = UpdateManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void setUp() throws Exception {
        TestFeeds.reset();
        // The once-per-session flag is static, so it is cleared here, or a prompt in an earlier
        // test would hide this test's prompt.
        field("hasPromptedThisSession").set(null, false);
        // Waits for a check that an earlier test's startup left running.
        waitFor(() -> !checking());
    }

    private static boolean checking() {
        try {
            return (boolean) field("isChecking").get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each call builds a fresh activity, whose startup runs a silent update check and a sync; both
     * are waited for so later assertions see their results.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !checking());
        TestFeeds.awaitSyncIdle();
    }

    /** Presses the check-update button and waits for the check. */
    private void check() {
        activity.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> !checking());
    }

    /** Serves the manifest, checks by hand and tells whether a new prompt opened. */
    private boolean offers(String versionJson) throws Exception {
        // Returns true only if a different dialog became the latest, so a prompt that was already
        // open does not count.
        put("version.json", versionJson);
        Dialog before = ShadowDialog.getLatestDialog();
        check();
        return ShadowDialog.getLatestDialog() != before;
    }

    @Test
    public void silentCheckAtStartPromptsOnlyForAnUpdateAndOnceASession() throws Exception {
        start();
        // With no manifest served, the silent check stays quiet: no dialog and no toast.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        put("version.json", "{\"versionCode\":2,\"apkUrl\":\"" + APK_URL + "\"}");
        // Code 2 is above the installed code, which the next test shows is 1.
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("🚀 Kemas Kini Baharu Tersedia", shadowOf(prompt).getTitle().toString());
        prompt.dismiss();
        start();
        // The dismissed prompt is still the latest dialog, so the third start did not prompt again
        // in the same session.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void manualCheckSaysCurrentFailedOrRunning() throws Exception {
        start();
        put("version.json", "{\"versionCode\":1,\"apkUrl\":\"" + APK_URL + "\"}");
        check();
        assertEquals("Aplikasi anda sudah di versi terkini 👍", ShadowToast.getTextOfLatestToast());
        // Malformed JSON gets the same failure toast as an unreachable server.
        put("version.json", "{versionCode");
        check();
        assertEquals("Gagal menyambung ke pelayan kemas kini Mini PC.", ShadowToast.getTextOfLatestToast());
        Files.delete(TestFeeds.DIR.resolve("version.json"));
        activity.findViewById(R.id.btnCheckUpdate).performClick();
        // The second tap lands while the first check runs, so it only toasts that a check is in
        // progress.
        activity.findViewById(R.id.btnCheckUpdate).performClick();
        assertEquals("Sedang menyemak kemas kini...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !checking());
        assertEquals("Gagal menyambung ke pelayan kemas kini Mini PC.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateIsDecidedByHashThenSavedHashThenVersionCode() throws Exception {
        start();
        String url = ",\"apkUrl\":\"" + APK_URL + "\"";
        // Code 2 with an APK URL is offered; the next two show that a missing URL and a lower code
        // (0) are not.
        assertTrue(offers("{\"versionCode\":2" + url + "}"));
        assertFalse(offers("{\"versionCode\":2}"));
        assertFalse(offers("{\"versionCode\":0" + url + "}"));
        // Robolectric gives the app a readable code path, so its MD5 decides first.
        String installed = UpdateManager.calculateFileMd5(new File(activity.getPackageCodePath()));
        // The hash equals the installed file's MD5 in upper case, so the comparison ignores case,
        // and a matching hash blocks even code 9.
        assertFalse(offers("{\"versionCode\":9,\"apkHash\":\"" + installed.toUpperCase() + "\"" + url + "}"));
        String hash = ",\"apkHash\":\"0123456789abcdef0123456789abcdef\"" + url;
        // A hash that differs from the installed file's MD5 is offered even at the same code, 1.
        assertTrue(offers("{\"versionCode\":1" + hash + "}"));

        Object loadedApk = ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo");
        // Pointing the app directory at a missing file leaves no installed MD5, so the decision
        // falls back to the version code: code 1 is not offered and code 2 is.
        ReflectionHelpers.setField(loadedApk, "mAppDir", "/nonexistent/base.apk");
        assertFalse(offers("{\"versionCode\":1" + hash + "}"));
        assertTrue(offers("{\"versionCode\":2" + hash + "}"));
        // A saved hash equal to the manifest's hash blocks even code 9, while a different hash at
        // code 1 is still offered.
        activity.getSharedPreferences("app_update_prefs", 0).edit()
                .putString("last_installed_apk_hash", "0123456789abcdef0123456789abcdef").commit();
        assertFalse(offers("{\"versionCode\":9" + hash + "}"));
        assertTrue(offers("{\"versionCode\":1" + hash.replace("0123", "ffff") + "}"));
    }

    @Test
    public void promptShowsDateSizeAndHashAndAForcedOneCannotBeCancelled() throws Exception {
        start();
        String json = "{\"versionCode\":2,\"apkUrl\":\"" + APK_URL + "\",\"lastModifiedStr\":\"16/12/2026\","
                + "\"apkSize\":15728640,\"apkHash\":\"abcdef0123456789abcdef0123456789\"";
        assertTrue(offers(json + "}"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(prompt).getMessage().toString();
        // 15,728,640 bytes is 15 × 1,048,576, shown as 15.00 MB; the hash is cut to its first 8
        // characters.
        assertTrue(message.contains("📅 Tarikh Fail: 16/12/2026\n📦 Saiz: 15.00 MB\n🔑 Hash: abcdef01...\n"));
        assertEquals("Nanti Sahaja", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(prompt).isCancelable());

        assertTrue(offers(json + ",\"forceUpdate\":true}"));
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        // A forced update hides the negative button and makes the dialog non-cancelable.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
    }

    /** Serves the APK, accepts the prompt and returns the download's failure toast, or null once the installer starts. */
    private String download(String apkHash) throws Exception {
        // Plain text is enough, because only the MD5 and the signature checks are exercised.
        put("app.apk", "not really an apk");
        assertTrue(offers("{\"versionCode\":2,\"apkUrl\":\"" + APK_URL + "\",\"apkHash\":\"" + apkHash + "\"}"));
        // Clears earlier toasts so the one returned comes from this download.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ends on whichever comes first: a failure toast or the started installer activity.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadRefusesAFileWhoseMd5DiffersFromTheHash() throws Exception {
        start();
        assertEquals("Gagal memuat turun fail: Integriti fail tidak sepadan (MD5 checksum mismatch)",
                download("0123456789abcdef0123456789abcdef"));
    }

    @Test
    public void downloadRefusesAnApkNotSignedLikeTheApp() throws Exception {
        start();
        // Robolectric gives the installed app no signature, so any downloaded APK is refused here.
        assertEquals("Gagal memuat turun fail: Tandatangan APK tidak sepadan dengan aplikasi yang dipasang",
                download(UpdateManager.calculateFileMd5(writeTemp("not really an apk"))));
        // A refused download must not save its hash.
        assertEquals("", activity.getSharedPreferences("app_update_prefs", 0).getString("last_installed_apk_hash", ""));
    }

    @Test
    public void aDownloadSignedLikeTheAppSavesItsHashAndStartsTheInstaller() throws Exception {
        start();
        // The host's part: the installed app and the downloaded archive signed alike.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        Signature[] signed = {new Signature("0a0b0c")};
        // The installed package and the archive parsed at the download path are given the same
        // signature, and install permission is granted, so both checks pass.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = signed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = signed;
        pm.setPackageArchiveInfo(new File(activity.getExternalCacheDir(), "Siaran_Bola_Update.apk").getAbsolutePath(), archive);
        pm.setCanRequestPackageInstalls(true);

        String md5 = UpdateManager.calculateFileMd5(writeTemp("not really an apk"));
        // No toast means the download passed; its MD5 is then saved as the installed hash.
        assertEquals(null, download(md5));
        assertEquals(md5, activity.getSharedPreferences("app_update_prefs", 0).getString("last_installed_apk_hash", ""));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.valtedor.tv.siaran.fileprovider", install.getData().getAuthority());
        // The installer gets a content URI from the app's FileProvider with read permission
        // granted.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private File writeTemp(String text) throws Exception {
        // Written with the same text as the served APK, so its MD5 equals the downloaded file's.
        File file = File.createTempFile("apk", ".bin");
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void withoutInstallPermissionTheInstallerSendsToSettings() throws Exception {
        start();
        File apk = new File(activity.getExternalCacheDir(), "Siaran_Bola_Update.apk");
        Files.writeString(apk.toPath(), "apk");

        // Install permission is left at its default, not granted, so installApk asks with a dialog
        // instead of starting the installer.
        UpdateManager.installApk(activity, apk);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kebenaran Diperlukan", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's package only.
        assertEquals("package:com.valtedor.tv.siaran", settings.getDataString());
    }

    @Test
    public void aRedirectFromHttpsToAnotherProtocolIsRefused() throws Exception {
        // The private method is called by reflection, and its exception arrives wrapped in
        // InvocationTargetException.
        Method open = UpdateManager.class.getDeclaredMethod("openConnectionWithRedirects", String.class);
        open.setAccessible(true);
        // The HTTPS server redirects to a plain HTTP URL.
        int port = TlsRedirect.start("http://127.0.0.1:18089/app.apk");
        try {
            open.invoke(null, "https://127.0.0.1:" + port + "/app.apk");
            // Reached only if the redirect was followed without an exception.
            throw new AssertionError("followed");
        } catch (InvocationTargetException e) {
            assertEquals("Lencongan daripada HTTPS ke protokol lain tidak dibenarkan", e.getCause().getMessage());
        }
    }

    @Test
    public void startCleansOldAndDownloadedCacheFilesAndOldTempFiles() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Twenty-five hours old; new.json, b.tmp and epg_temp_2.xml get the current time instead,
        // and are expected to survive.
        long old = System.currentTimeMillis() - 25 * TestFeeds.HOUR;
        File cache = app.getCacheDir();
        // Old files are expected to be removed in the cache, a nested cache folder, the external
        // cache and the files folder.
        File[] gone = {new File(cache, "old.json"), new File(cache, "Update.APK"), new File(cache, "x.download"),
                new File(cache, "y.tmp"), new File(cache, "sub/old.bin"), new File(app.getExternalCacheDir(), "z.apk"),
                new File(app.getFilesDir(), "a.tmp"), new File(app.getFilesDir(), "epg_temp_1.xml")};
        // team_badges/jdt.png and favourites.json are old too, yet must be kept.
        File[] kept = {new File(cache, "new.json"), new File(cache, "team_badges/jdt.png"),
                new File(app.getFilesDir(), "b.tmp"), new File(app.getFilesDir(), "favourites.json")};
        for (File file : gone) touch(file, old);
        for (File file : kept) touch(file, file.getName().equals("new.json") || file.getName().equals("b.tmp") ? System.currentTimeMillis() : old);
        touch(new File(app.getFilesDir(), "epg_temp_2.xml"), System.currentTimeMillis());

        start();
        // The clean-up runs off the main thread, so the test waits for the first and last files to
        // go and then allows 200 ms for the rest.
        waitFor(() -> !gone[gone.length - 1].exists() && !gone[0].exists());
        Thread.sleep(200);
        for (File file : gone) assertFalse(file.getPath(), file.exists());
        for (File file : kept) assertTrue(file.getPath(), file.exists());
        assertTrue(new File(app.getFilesDir(), "epg_temp_2.xml").exists());
    }

    private static void touch(File file, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "x");
        // setLastModified reports failure by returning false, which would let the age-based checks
        // pass or fail for the wrong reason.
        assertTrue(file.setLastModified(modified));
    }
}
