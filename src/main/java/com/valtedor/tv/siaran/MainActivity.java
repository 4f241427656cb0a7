/*
 * Shows the broadcast schedule in a list and lets the user narrow it by search text, date buttons
 * and category tabs; each control calls a filter on the adapter and then rewrites the subtitle
 * from the adapter's current filters and item count. The list starts from MatchData.getMatches and
 * is replaced when an EPG sync finishes or when the provider URI reports a change, and the sync
 * path also republishes the list to the TV home screen. While the screen is resumed, a runnable on
 * the main-thread handler repeats every 30 seconds to prune ended matches and refresh live scores.
 * onDestroy removes the runnable, stops goal monitoring, clears the static sync listener and
 * unregisters the content observer.
 */
package com.valtedor.tv.siaran;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MainActivity extends Activity {

    private RecyclerView rvMatches;
    private MatchAdapter adapter;
    private TextView tvSubtitle;
    private TextView btnRefresh;
    private EditText etSearch;
    private View btnClearSearch;
    /**
     * Kept as a field so onDestroy can unregister this same instance; it is set to null afterwards
     * so a second unregister is not attempted.
     */
    private ContentObserver providerObserver;

    /**
     * Bound to the main looper, so the repeating runnable and the content observer's onChange both
     * run on the UI thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself on each run, so the chain continues until removeCallbacks in onPause or
     * onDestroy; onResume starts it with a first 30-second delay.
     */
    private final Runnable autoPruneRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.pruneFinishedMatches();
                updateSubtitleCount(adapter.getItemCount());
            }
            // The live-score callback only rebinds the list rows; it does not recount the
            // subtitle.
            LiveScoreManager.fetchLiveScores(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
            // Ulang setiap 30 saat
            mainHandler.postDelayed(this, 30_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvSubtitle = findViewById(R.id.tvSubtitle);
        View btnOpenOtt = findViewById(R.id.btnOpenOtt);
        btnRefresh = findViewById(R.id.btnRefresh);
        etSearch = findViewById(R.id.etSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);

        btnOpenOtt.setOnClickListener(v -> MatchAdapter.launchOttNavigator(MainActivity.this));

        btnRefresh.setOnClickListener(v -> {
            // Prevents a second sync from starting while one is running; the toast is the only
            // feedback in that case.
            if (EpgSyncManager.isSyncing()) {
                Toast.makeText(MainActivity.this, "Penyegerakan sedang berjalan...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "Memulakan penyegerakan 5 suapan EPG...", Toast.LENGTH_SHORT).show();
                EpgSyncManager.startSync(getApplicationContext());
            }
        });

        // Butang jadual mengikut saluran
        View btnChannelSchedule = findViewById(R.id.btnChannelSchedule);
        // The buttons from here on are optional in the layout: a missing id returns null and the
        // button is skipped, whereas btnOpenOtt and btnRefresh are used without this check.
        if (btnChannelSchedule != null) {
            btnChannelSchedule.setOnClickListener(v -> ChannelScheduleDialog.show(MainActivity.this));
            setupButtonFocusAnimation(btnChannelSchedule);
        }

        View btnMultiScore = findViewById(R.id.btnMultiScore);
        if (btnMultiScore != null) {
            btnMultiScore.setOnClickListener(v -> MultiScoreDialog.show(MainActivity.this));
            setupButtonFocusAnimation(btnMultiScore);
        }

        // Butang papar Kedudukan Liga & Piala
        View btnStandings = findViewById(R.id.btnStandings);
        if (btnStandings != null) {
            btnStandings.setOnClickListener(v -> LeagueStandingsDialog.show(MainActivity.this));
            setupButtonFocusAnimation(btnStandings);
        }

        // Butang Semak Kemaskini APK Secara Manual
        View btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        if (btnCheckUpdate != null) {
            btnCheckUpdate.setOnClickListener(v -> 
                    UpdateManager.checkForUpdate(MainActivity.this, true));
            setupButtonFocusAnimation(btnCheckUpdate);
        }

        setupButtonFocusAnimation(btnOpenOtt);
        setupButtonFocusAnimation(btnRefresh);

        // Pengoptimuman storan di latar belakang
        StorageOptimizer.cleanAsync(getApplicationContext());

        // Semak Kemaskini Aplikasi secara diam-diam di latar belakang
        UpdateManager.checkForUpdate(MainActivity.this, false);

        rvMatches = findViewById(R.id.rvMatches);
        rvMatches.setLayoutManager(new LinearLayoutManager(this));

        // Muatkan senarai siaran awal
        List<MatchItem> fallbackMatches = MatchData.getMatches(MainActivity.this);
        // The adapter must exist before the search, date, tab and sync listeners are installed,
        // because the sync listener uses it without a null check.
        adapter = new MatchAdapter(MainActivity.this, fallbackMatches);
        rvMatches.setAdapter(adapter);
        updateSubtitleCount(adapter.getItemCount());

        // Pasang penapis carian langsung
        setupSearchBar();

        // Pasang penapis tarikh pantas
        setupDateFilters();

        // Pasang tab kategori
        setupCategoryTabs();

        // Jadualkan kerja sinkronisasi berkala di latar belakang
        EpgSyncJobService.schedulePeriodicJob(getApplicationContext());

        // Terbitkan siaran ke Laman Utama Android TV
        TvHomeChannelManager.updateTvChannels(getApplicationContext(), fallbackMatches);

        // Mulakan pemantauan goal/keputusan di latar belakang
        GoalAlertManager.startMonitoring(MainActivity.this, () -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });

        // Dapatkan markah bola terbaharu secara langsung sebaik aplikasi dibuka
        LiveScoreManager.fetchLiveScores(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });

        // Pasang pemancar kemajuan & penyegerakan EPG berbilang suapan
        EpgSyncManager.setSyncListener(new EpgSyncManager.SyncListener() {
            @Override
            public void onSyncStarted() {
                tvSubtitle.setText("Sedang memuat turun & memproses 5 suapan XMLTV EPG...");
                btnRefresh.setText("⏳ MENGEMAS KINI...");
            }

            @Override
            public void onSyncCompleted(List<MatchItem> matches, boolean isSuccess) {
                btnRefresh.setText("🔄 KEMAS KINI JADUAL");
                // A failed or empty sync does not blank the list: it reloads through
                // MatchData.getMatches, which falls back to in-memory, cached, bundled or built-in
                // data.
                if (isSuccess && matches != null && !matches.isEmpty()) {
                    adapter.updateData(matches);
                    updateSubtitleCount(adapter.getItemCount());

                    // Terbit saluran ke halaman utama Android TV sebaik sahaja sinkronisasi berjaya
                    TvHomeChannelManager.updateTvChannels(getApplicationContext(), matches);
                } else {
                    List<MatchItem> defaultData = MatchData.getMatches(MainActivity.this);
                    adapter.updateData(defaultData);
                    updateSubtitleCount(adapter.getItemCount());
                    
                    // Terbit saluran ke halaman utama Android TV dengan jadual sedia ada sekiranya sinkronisasi gagal atau kosong
                    TvHomeChannelManager.updateTvChannels(getApplicationContext(), defaultData);
                }
            }
        });

        // Daftarkan pemerhati pembekal jadual dinamik
        providerObserver = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                List<MatchItem> dynamicData = MatchData.getMatches(MainActivity.this);
                if (adapter != null) {
                    adapter.updateData(dynamicData);
                    updateSubtitleCount(adapter.getItemCount());
                }
            }
        };
        try {
            // notifyForDescendants is true, so changes to URIs below CONTENT_URI also trigger
            // onChange; if registration throws, it is ignored and the list updates only through
            // the sync listener and the filters.
            getContentResolver().registerContentObserver(
                    MatchProvider.CONTENT_URI,
                    true,
                    providerObserver
            );
        } catch (Exception ignored) {
        }

        // Mulakan penyegerakan EPG berbilang suapan latar belakang secara langsung semasa aplikasi dibuka
        EpgSyncManager.startSync(getApplicationContext());

        // Minta fokus awal pada butang OTT
        btnOpenOtt.requestFocus();
    }

    private void setupSearchBar() {
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed, so whitespace-only input counts as an empty query and resets the
                    // search.
                    String query = s != null ? s.toString().trim() : "";
                    if (adapter != null) {
                        adapter.search(query);
                        updateSubtitleCount(adapter.getItemCount());
                    }
                    // Tunjuk / sembunyikan butang silang padam carian
                    if (btnClearSearch != null) {
                        btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                if (etSearch != null) {
                    // Setting empty text fires onTextChanged with an empty query, which clears the
                    // adapter search and hides this button.
                    etSearch.setText("");
                    etSearch.requestFocus();
                }
            });
        }
    }

    /**
     * Shows count as given; callers pass adapter.getItemCount() right after filtering. Precedence
     * is search text, then any category other than SEMUA, then a date suffix, then the default
     * line; e.g. query "pl", count 3 and date TODAY give: Hasil carian "pl": 3 siaran • Hari Ini.
     */
    private void updateSubtitleCount(int count) {
        if (tvSubtitle == null) return;
        if (adapter != null) {
            String query = adapter.getCurrentSearchQuery();
            String category = adapter.getCurrentCategoryFilter();
            String date = adapter.getCurrentDateFilter();
            
            // Only TODAY, TOMORROW and WEEKEND produce a suffix, compared case-insensitively; ALL
            // or any other value leaves it empty.
            String dateDesc = "";
            if ("TODAY".equalsIgnoreCase(date)) {
                dateDesc = " • Hari Ini";
            } else if ("TOMORROW".equalsIgnoreCase(date)) {
                dateDesc = " • Esok";
            } else if ("WEEKEND".equalsIgnoreCase(date)) {
                dateDesc = " • Hujung Minggu";
            }

            if (query != null && !query.isEmpty()) {
                tvSubtitle.setText("Hasil carian \"" + query + "\": " + count + " siaran" + dateDesc);
                return;
            } else if (category != null && !category.equalsIgnoreCase("SEMUA")) {
                tvSubtitle.setText("Kategori: " + category + " (" + count + " siaran)" + dateDesc);
                return;
            } else if (!dateDesc.isEmpty()) {
                tvSubtitle.setText("Siaran: " + count + " siaran" + dateDesc);
                return;
            }
        }
        // Reached when the adapter is null or when no search, category or date filter is active.
        tvSubtitle.setText("Dikemas kini: " + count + " siaran (L) LIVE (5 Suapan PenggunaDemo)");
    }

    private void setupDateFilters() {
        // These strings must match the values updateSubtitleCount recognises; ALL adds no date
        // suffix.
        bindDateButton(R.id.btnDateAll, "ALL");
        bindDateButton(R.id.btnDateToday, "TODAY");
        bindDateButton(R.id.btnDateTomorrow, "TOMORROW");
        bindDateButton(R.id.btnDateWeekend, "WEEKEND");
    }

    /**
     * A layout without the given id is skipped silently.
     */
    private void bindDateButton(int viewId, final String date) {
        View btn = findViewById(viewId);
        if (btn != null) {
            btn.setOnClickListener(v -> {
                if (adapter != null) {
                    adapter.filterDate(date);
                    updateSubtitleCount(adapter.getItemCount());
                }
            });
        }
    }

    private void setupCategoryTabs() {
        // Each label is passed to the adapter and also shown in the subtitle; SEMUA is the only
        // value that updateSubtitleCount treats as no category filter.
        bindTab(R.id.tabAll, "SEMUA");
        bindTab(R.id.tabFavorites, "KEGEMARAN");
        bindTab(R.id.tabLiveTv, "ACARA LIVE TV");
        bindTab(R.id.tabMalaysia, "🇲🇾 SUKAN MALAYSIA");
        bindTab(R.id.tabFootball, "BOLA SEPAK");
        bindTab(R.id.tabTakraw, "SEPAK TAKRAW");
        bindTab(R.id.tabMotorsport, "MOTORSPORT");
        bindTab(R.id.tabBadminton, "BADMINTON");
        bindTab(R.id.tabMMA, "MMA");
        bindTab(R.id.tabHockey, "HOKI");
        bindTab(R.id.tabTennis, "TENIS / PADEL");
        bindTab(R.id.tabBasketball, "BOLA KERANJANG");
        bindTab(R.id.tabGolf, "GOLF");
        bindTab(R.id.tabRugby, "RUGBI");
        bindTab(R.id.tabBaseball, "BESBOL");
        bindTab(R.id.tabEsports, "E-SUKAN");
        bindTab(R.id.tabWSport, "W-SPORT");
        bindTab(R.id.tabWaterSports, "SUKAN AIR");
        bindTab(R.id.tabNews, "BERITA");
        bindTab(R.id.tabTalkShow, "BUAL BICARA");
        bindTab(R.id.tabIslamic, "ISLAMIK");
    }

    private void bindTab(int viewId, final String category) {
        View tab = findViewById(viewId);
        if (tab != null) {
            tab.setOnClickListener(v -> {
                if (adapter != null) {
                    adapter.filterCategory(category);
                    updateSubtitleCount(adapter.getItemCount());
                }
            });
        }
    }

    /**
     * Replaces any existing focus listener on the view; gaining focus animates to scale 1.04 and
     * translationZ 8 over 130 ms, and losing focus animates back to 1.0 and 0.
     */
    private void setupButtonFocusAnimation(View btn) {
        if (btn == null) return;
        btn.setOnFocusChangeListener((v, hasFocus) -> {
            float scale = hasFocus ? 1.04f : 1.0f;
            float elevation = hasFocus ? 8f : 0f;
            v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationZ(elevation)
                    .setDuration(130)
                    .start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Prunes at once, so items that ended while the screen was paused disappear before the
            // first 30-second tick.
            adapter.pruneFinishedMatches();
            updateSubtitleCount(adapter.getItemCount());
        }
        // Removing first keeps a single chain of the runnable even if onResume runs again before
        // it is removed.
        mainHandler.removeCallbacks(autoPruneRunnable);
        mainHandler.postDelayed(autoPruneRunnable, 30_000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the repeating prune and score refresh while the screen is not in the foreground.
        mainHandler.removeCallbacks(autoPruneRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(autoPruneRunnable);
        GoalAlertManager.stopMonitoring();
        // Clearing the static listener stops it from holding this activity or updating its views
        // after destruction.
        EpgSyncManager.setSyncListener(null);
        if (providerObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(providerObserver);
            } catch (Exception ignored) {
            }
            providerObserver = null;
        }
    }
}
