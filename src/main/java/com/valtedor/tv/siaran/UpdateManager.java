/*
 * Checks a JSON metadata endpoint for a newer build of the app and, if the user agrees, downloads
 * the APK, verifies it and hands it to the system installer. checkForUpdate fetches and compares
 * on a worker thread, then posts to the main thread to show a prompt. The prompt's positive button
 * starts downloadAndInstallApk, which streams the file to cache on a second worker thread. It then
 * checks the MD5 against the advertised hash and the package name and signatures against the
 * installed app, records the hash in shared preferences and calls installApk on the main thread.
 * The static flags isChecking and hasPromptedThisSession are shared by all callers, and both HTTP
 * requests go through openConnectionWithRedirects.
 */
package com.valtedor.tv.siaran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * Bound to the main looper; every dialog, toast, progress update and reset of isChecking that
     * starts on a worker thread is posted through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Konfigurasi URL Pelayan Kemas Kini Anda
    public static final String DEFAULT_UPDATE_URL = System.getProperty("siaran.update.url", "https://updates.example/version.json");
    /**
     * True from the moment a check starts until a posted main-thread callback clears it; a second
     * call in that window returns early, showing a toast only for manual checks.
     */
    private static boolean isChecking = false;
    /**
     * Only ever set to true, once a prompt is shown; from then on automatic checks return at once
     * for as long as the class stays loaded, while manual checks still run.
     */
    private static boolean hasPromptedThisSession = false;

    private static final String PREFS_NAME = "app_update_prefs";
    /**
     * Holds the apkHash of the last download that passed both integrity and signature checks;
     * checkForUpdate uses it as the baseline when the installed APK's own MD5 cannot be read.
     */
    private static final String KEY_INSTALLED_APK_HASH = "last_installed_apk_hash";

    /**
     * Titik masuk utama untuk menyemak kemas kini
     */
    public static void checkForUpdate(final Activity activity, final boolean isManualCheck) {
        // A finishing activity cannot host the toasts or dialogs this flow shows, so nothing is
        // started for it.
        if (activity == null || activity.isFinishing()) return;
        
        if (isChecking) {
            if (isManualCheck) {
                Toast.makeText(activity, "Sedang menyemak kemas kini...", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Jika automatik dan sudah pernah diprompt dalam sesi ini, terus abaikan
        if (!isManualCheck && hasPromptedThisSession) return;

        // Set on the calling thread before the worker starts, so an immediate second call already
        // sees the check as running.
        isChecking = true;
        
        // Jalankan proses di benang latar belakang untuk elak ANR
        new Thread(() -> {
            try {
                String updateInfoJsonStr = fetchUrlString(DEFAULT_UPDATE_URL);
                
                // An empty or whitespace-only body is treated as a failure and reaches the catch,
                // which shows the connection-failure toast only for manual checks.
                if (updateInfoJsonStr == null || updateInfoJsonStr.trim().isEmpty()) {
                    throw new Exception("Respons kosong daripada pelayan kemas kini");
                }
                
                JSONObject remoteMeta = new JSONObject(updateInfoJsonStr);
                
                // Maklumat dari JSON
                String remoteHash = remoteMeta.optString("apkHash", "").trim().toLowerCase(Locale.ROOT);
                long remoteCode = remoteMeta.optLong("versionCode", 0);
                String remoteVerName = remoteMeta.optString("versionName", "");
                String apkUrl = remoteMeta.optString("apkUrl", "");
                String changelog = remoteMeta.optString("changelog", "Kemas kini fail baharu dikesan daripada pelayan Mini PC.");
                boolean forceUpdate = remoteMeta.optBoolean("forceUpdate", false);
                
                // Maklumat Tarikh, Masa dan Saiz
                String lastModifiedStr = remoteMeta.optString("lastModifiedStr", "");
                long apkSize = remoteMeta.optLong("apkSize", 0);

                // Versi semasa aplikasi tempatan
                PackageManager pm = activity.getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                
                final long currentVersionCode;
                // getLongVersionCode exists only from API 28 (P); older releases expose only the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentVersionCode = pInfo.getLongVersionCode();
                } else {
                    currentVersionCode = pInfo.versionCode;
                }
                final String currentVersionName = pInfo.versionName != null ? pInfo.versionName : "1.0.0";

                // Kira MD5 fail base.apk tempatan
                String localAppApkHash = getLocalAppApkHash(activity);
                
                // Semak fail simpanan terakhir (Memori Aplikasi)
                android.content.SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String lastInstalledHash = prefs.getString(KEY_INSTALLED_APK_HASH, "");

                Log.d(TAG, "Semakan Versi: RemoteHash=" + remoteHash + ", LocalHash=" + localAppApkHash + ", SavedHash=" + lastInstalledHash);

                // Decision order: compare the remote hash with the MD5 of the installed APK, else
                // with the saved hash, else compare version codes. For example, differing hashes
                // mean an update even if remoteCode is lower. With no remote hash, remoteCode 12
                // against current 11 is an update, while remoteCode 0 never is.
                boolean hasUpdate = false;
                
                if (!remoteHash.isEmpty()) {
                    if (localAppApkHash != null && !localAppApkHash.isEmpty()) {
                        // Bandingkan MD5 secara langsung dengan failnya yang sedang dipasang penuh
                        hasUpdate = !remoteHash.equalsIgnoreCase(localAppApkHash);
                    } else if (!lastInstalledHash.isEmpty()) {
                        // Semakan sandaran berdasarkan hash simpanan terakhir
                        hasUpdate = !remoteHash.equalsIgnoreCase(lastInstalledHash);
                    } else {
                        // Jika masih tiada rekod (kali pertama), bandingkan versionCode berangka
                        hasUpdate = remoteCode > currentVersionCode;
                    }
                } else {
                    // Sandaran: Bandingkan versionCode jika hash masih kosong
                    hasUpdate = remoteCode > 0 && remoteCode > currentVersionCode;
                }

                // A detected update without an apkUrl is handled like no update, so a manual check
                // reports the app as up to date.
                if (hasUpdate && !apkUrl.isEmpty()) {
                    // Beritahu rentetan utama untuk menunjukkan dialog
                    mainHandler.post(() -> {
                        // Cleared on the main thread before the dialog opens, so a later check is
                        // not blocked while the prompt is showing.
                        isChecking = false;
                        if (!activity.isFinishing()) {
                            hasPromptedThisSession = true;
                            showUpdatePromptDialog(activity, remoteVerName, currentVersionName, changelog, apkUrl, remoteHash, lastModifiedStr, apkSize, forceUpdate);
                        }
                    });
                } else {
                    // Tiada kemas kini
                    mainHandler.post(() -> {
                        isChecking = false;
                        if (isManualCheck && !activity.isFinishing()) {
                            Toast.makeText(activity, "Aplikasi anda sudah di versi terkini 👍", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                // Network, JSON and package lookup failures all end here, and isChecking must
                // still be cleared or every later check would return early.
                Log.e(TAG, "Gagal menyemak kemas kini: " + e.getMessage());
                mainHandler.post(() -> {
                    isChecking = false;
                    if (isManualCheck && !activity.isFinishing()) {
                        Toast.makeText(activity, "Gagal menyambung ke pelayan kemas kini Mini PC.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "update-check-worker").start();
    }

    /**
     * Kira MD5 bagi fail asas aplikasi (base.apk)
     */
    private static String getLocalAppApkHash(Context context) {
        // Hashes the file at getPackageCodePath, which is the installed base APK. It returns null
        // if the path is missing or unreadable, or if hashing fails, and null makes checkForUpdate
        // fall back to the saved hash.
        try {
            String codePath = context.getPackageCodePath();
            if (codePath != null) {
                File codeFile = new File(codePath);
                if (codeFile.exists() && codeFile.canRead()) {
                    return calculateFileMd5(codeFile);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Gagal membaca MD5 base.apk tempatan: " + e.getMessage());
        }
        return null;
    }

    /**
     * Dialog Prompt Kemas Kini Bergaya
     */
    private static void showUpdatePromptDialog(Activity activity, String remoteVerName, String currentVerName,
                                               String changelog, String apkUrl, String remoteHash, 
                                               String lastModifiedStr, long apkSize, boolean forceUpdate) {
        // Each detail line is optional: the date only if non-empty, the size only if positive, and
        // only the first characters of the hash.
        StringBuilder sb = new StringBuilder();
        sb.append("Fail binaan baharu sedia dipasang!\n\n");
        
        if (!lastModifiedStr.isEmpty()) {
            sb.append("📅 Tarikh Fail: ").append(lastModifiedStr).append("\n");
        }
        if (apkSize > 0) {
            // Bytes converted with 1024-based units, e.g. 5,242,880 bytes / 1,048,576 = 5.00 MB.
            double sizeMb = apkSize / (1024.0 * 1024.0);
            sb.append(String.format(Locale.ROOT, "📦 Saiz: %.2f MB\n", sizeMb));
        }
        if (!remoteHash.isEmpty()) {
            // Math.min keeps substring from throwing when the hash is shorter than eight
            // characters.
            sb.append("🔑 Hash: ").append(remoteHash.substring(0, Math.min(8, remoteHash.length()))).append("...\n");
        }
        
        sb.append("\nNota Kemas Kini:\n").append(changelog).append("\n\nAdakah anda ingin memasang kemas kini ini sekarang?");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("🚀 Kemas Kini Baharu Tersedia")
                .setMessage(sb.toString())
                .setPositiveButton("Kemas Kini Sekarang", (dialog, which) -> {
                    // The click arrives on the main thread, which downloadAndInstallApk needs
                    // because it shows its ProgressDialog before starting its worker.
                    downloadAndInstallApk(activity, apkUrl, remoteVerName, remoteHash);
                });

        // For a forced update there is no negative button and back cannot cancel, so the only
        // choice offered is to install.
        if (!forceUpdate) {
            builder.setNegativeButton("Nanti Sahaja", null);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * Memuat turun fail APK ke dalam direktori cache aplikasi
     */
    private static void downloadAndInstallApk(Activity activity, String apkUrl, String remoteVerName, String remoteHash) {
        // Not cancelable by the user; the final posted callback dismisses it whatever the outcome.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Memuat Turun Kemas Kini");
        progressDialog.setMessage("Sedang memuat turun fail APK terkini...\nSila tunggu sebentar.");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() -> {
            // Prefers the external cache directory and falls back to internal cache; the fixed
            // name means each download overwrites the previous file.
            File targetFile = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "Siaran_Bola_Update.apk");
            boolean downloadSuccess = false;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                HttpURLConnection conn = openConnectionWithRedirects(apkUrl);
                int responseCode = conn.getResponseCode();
                // Only 200 is accepted, so a redirect that openConnectionWithRedirects returned
                // without a Location header also fails here.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new Exception("Kod respons HTTP: " + responseCode);
                }

                // Returns -1 when the server sends no length; the progress bar then stays at zero
                // while the download proceeds.
                int fileLength = conn.getContentLength();
                is = conn.getInputStream();
                fos = new FileOutputStream(targetFile);

                byte[] buffer = new byte[8192];
                int count;
                long totalRead = 0;
                while ((count = is.read(buffer)) != -1) {
                    totalRead += count;
                    fos.write(buffer, 0, count);

                    if (fileLength > 0) {
                        // totalRead is a long so totalRead * 100 cannot overflow int for files
                        // above about 21 MB; e.g. 2,500,000 of 10,000,000 bytes gives 25.
                        int progress = (int) ((totalRead * 100) / fileLength);
                        mainHandler.post(() -> progressDialog.setProgress(progress));
                    }
                }
                fos.flush();
                
                // Sahkan integriti MD5 checksum fail APK yang baru dimuat turun
                if (remoteHash != null && !remoteHash.isEmpty()) {
                    String downloadedMd5 = calculateFileMd5(targetFile);
                    if (downloadedMd5 != null && downloadedMd5.equalsIgnoreCase(remoteHash)) {
                        downloadSuccess = true;
                    } else {
                        throw new Exception("Integriti fail tidak sepadan (MD5 checksum mismatch)");
                    }
                } else {
                    downloadSuccess = true;
                }

                // Pastikan APK ialah pakej yang sama dan ditandatangani dengan sijil yang sama
                if (!isSignedLikeInstalledApp(activity, targetFile)) {
                    downloadSuccess = false;
                    throw new Exception("Tandatangan APK tidak sepadan dengan aplikasi yang dipasang");
                }
                
                // Simpan hash fail APK ke dalam SharedPreferences sebelum dipasang
                if (remoteHash != null && !remoteHash.isEmpty()) {
                    android.content.SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(KEY_INSTALLED_APK_HASH, remoteHash).apply();
                }

            } catch (Exception e) {
                Log.e(TAG, "Gagal memuat turun fail APK: " + e.getMessage());
                mainHandler.post(() -> {
                    Toast.makeText(activity, "Gagal memuat turun fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Streams are closed on every path, and errors while closing are ignored.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception ignored) {}
            }

            // Copied into a final local so the posted lambda can capture it.
            final boolean finalDownloadSuccess = downloadSuccess;
            mainHandler.post(() -> {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The file must also exist and be non-empty; on failure the only feedback is the
                // toast posted from the catch.
                if (finalDownloadSuccess && targetFile.exists() && targetFile.length() > 0) {
                    // Beralih ke tetingkap pemasang Android
                    installApk(activity, targetFile);
                }
            });
        }, "apk-downloader-worker").start();
    }

    /**
     * Melancarkan pemasang standard Android (PackageInstaller) untuk fail APK
     */
    public static void installApk(Activity activity, File apkFile) {
        // Public entry point; returns silently on a null activity or a missing file.
        if (activity == null || apkFile == null || !apkFile.exists()) return;

        // Without permission to request installs, the user is sent to this app's unknown-sources
        // settings screen and must start the install again afterwards; nothing here retries.
        boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
        if (!canInstall) {
            // Android TV memerlukan kebenaran khas untuk 'Install unknown sources' dari aplikasi pemasang kita sendiri
            new AlertDialog.Builder(activity)
                    .setTitle("Kebenaran Diperlukan")
                    .setMessage("Untuk memasang kemas kini secara automatik, sila aktifkan pilihan 'Benarkan daripada sumber ini' dalam tetapan.")
                    .setPositiveButton("Buka Tetapan", (dialog, which) -> {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "Sila buka Tetapan Keselamatan TV anda", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Batal", null)
                    .show();
            return;
        }

        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority covers the file, which ends in the catch below.
            Uri apkUri = FileProvider.getUriForFile(activity, 
                    activity.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it as a
            // separate task.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            Log.e(TAG, "Gagal melancarkan pemasang APK: " + e.getMessage());
            Toast.makeText(activity, "Gagal memulakan pemasangan: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Semak nama pakej dan sijil tandatangan APK berbanding aplikasi yang dipasang
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeInstalledApp(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES is deprecated, hence the annotation; a null result means the file
            // could not be parsed as a package.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An archive for a different package is rejected before any certificates are compared.
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) return false;
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] apkSigs = archiveInfo.signatures;
            Signature[] appSigs = installedInfo.signatures;
            // Both arrays must be non-empty and the same length, and are then compared as sets, so
            // order does not matter; Signature equality compares the certificate bytes.
            if (apkSigs == null || appSigs == null || apkSigs.length == 0 || apkSigs.length != appSigs.length) return false;
            return new HashSet<>(Arrays.asList(apkSigs)).equals(new HashSet<>(Arrays.asList(appSigs)));
        } catch (Exception e) {
            Log.e(TAG, "Ralat menyemak tandatangan APK: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mengira string hexadecimal MD5 bagi fail
     */
    public static String calculateFileMd5(File file) {
        // Returns null for a null or missing file; callers treat null as "hash unknown" or as a
        // mismatch.
        if (file == null || !file.exists()) return null;
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[16384];
            int read;
            // read returns -1 at end of stream, and the > 0 test ends the loop there as well.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5bytes) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. -1 becomes "ff" and 10
                // becomes "a", padded to "0a", so the result is always 32 hex characters.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            Log.e(TAG, "Ralat mengira MD5 fail: " + e.getMessage());
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Membantu melintas/mengikut URL redirect (balasan kod).
     */
    private static HttpURLConnection openConnectionWithRedirects(String urlStr) throws Exception {
        // Allows at most six requests; if the sixth also answers with a redirect, the loop ends
        // and an exception is thrown.
        int redirectCount = 0;
        while (redirectCount < 6) {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android TV; SiaranBolaAddon)");
            
            // getResponseCode sends the request; only 301, 302, 307 and 308 are treated as
            // redirects, and any other status returns this connection to the caller.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == 307 || status == 308) {
                String location = conn.getHeaderField("Location");
                // A redirect without a Location header is returned as-is, so callers see a non-200
                // status.
                if (location == null || location.isEmpty()) {
                    return conn;
                }
                // Resolved against the current URL, so relative Location values work.
                URL next = new URL(url, location);
                // Redirecting from HTTPS to any other protocol is refused and the connection is
                // closed.
                if ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) {
                    conn.disconnect();
                    throw new Exception("Lencongan daripada HTTPS ke protokol lain tidak dibenarkan");
                }
                redirectCount++;
                conn.disconnect();
                urlStr = next.toString();
            } else {
                return conn;
            }
        }
        throw new Exception("Terlalu banyak lencongan URL (HTTP Redirect loop)");
    }

    /**
     * Reads the whole response body as text, decoded with the platform default charset, with a
     * newline after each line. For error statuses getInputStream throws, and the exception
     * propagates to checkForUpdate's catch; the connection is disconnected in every case.
     */
    static String fetchUrlString(String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = openConnectionWithRedirects(urlStr);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
