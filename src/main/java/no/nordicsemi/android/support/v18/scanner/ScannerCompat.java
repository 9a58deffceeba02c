/*
 * Picks one BLE scanner implementation by Android SDK level and keeps it as a lazily created
 * singleton; startScan checks its arguments and hands off to the subclass's startScanInternal. A
 * ScanSession holds per-callback state and handles results in one of three ways, depending on the
 * scan settings. It either keeps the newest result per address, reporting first sightings and
 * periodically reporting results not refreshed in time, or it collects one result per address and
 * flushes them every report delay, or it forwards each result at once. Sessions post callback work
 * to the scanner's main-looper Handler, and cancelCallbacks removes what a session scheduled.
 */
package no.nordicsemi.android.support.v18.scanner;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract compatibility helper class to the different implementation of BLE scanning.
 */
@SuppressWarnings("unused")
public abstract class ScannerCompat {

    /**
     * Session callbacks and scheduled tasks go through this Handler, so they run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static ScannerCompat instance;

    /**
     * Return the implementation specific compat helper class.
     * @see u131
     * @see u1c3
     * @see If
     */
    public static ScannerCompat getInstance() {
        // The first call fixes the implementation and later calls return that same object: M and
        // above get u1c3, Lollipop up to M gets u131, and anything older gets the third class.
        if (instance != null) return instance;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            instance = new u1c3();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance = new u131();
        } else {
            instance = new If();
        }

        return instance;
    }

    /**
     * Package private.
     */
    ScannerCompat() {
    }

    /**
     * Start Scan with the given params
     *
     * @param filters to use with the scan
     * @param settings to configure the scan
     * @param callback to notify fo scan results
     * @see ScanSettings
     * @see u279
     */
    public final void startScan(List<ScanFilter> filters,
                                ScanSettings settings,
                                u279 callback) {
        // Only settings is checked here; ScanSession treats a null or empty filter list as
        // accepting every result.
        if (settings == null) {
            throw new IllegalArgumentException("settings or callback is null");
        }
        startScanInternal(filters, settings, callback);
    }

    abstract void startScanInternal(List<ScanFilter> filters,
                                    ScanSettings settings,
                                    u279 callback);

    /**
     * Stop Scan for the given callback
     *
     * @param callback used to start the scan
     */
    public abstract void stopScan(u279 callback);

    /**
     * Per callback scan session. This keeps track of all internal handler callbacks and cancels
     * them when the session is cancelled. This also handles batch callbacks and the timeout task
     * that reports lost results.
     */
    final class ScanSession implements Runnable{

        final u279 callback;
        private final ScanSettings settings;
        private final List<ScanFilter> filters;
        private final List<ScanResult> batchResults;
        private final List<String> batchAddresses;
        private final Runnable selfRunnable = this;
        private ScanResultTimeoutTask timeoutTask;
        private final Map<String, ScanResult> resultsByAddress;

        ScanSession(List<ScanFilter> filters, ScanSettings settings, u279 callback) {
            this.filters = filters;
            this.settings = settings;
            this.callback = callback;

            // The per-address map is left out when ॱ() returns exactly 1 or ʻ() is true, and
            // without it handleResult takes the batch or immediate path instead.
            if (settings.ॱ() == 1 || settings.ʻ()) {
                resultsByAddress = null;
            } else {
                resultsByAddress = new HashMap<>();
            }

            final long reportDelay = settings.ˋॱ();
            // A positive report delay starts the periodic flush: the session posts itself here and
            // run reposts it, so a delay of 5000 ms gives a batch every 5 s.
            if (reportDelay > 0) {
                batchResults = new ArrayList<>();
                batchAddresses = new ArrayList<>();
                handler.postDelayed(this, reportDelay);
            } else {
                batchResults = null;
                batchAddresses = null;
            }
        }

        /**
         * Undoes what the session scheduled; timeoutTask is set to null so that a later
         * handleResult would schedule a fresh one.
         */
        final void cancelCallbacks() {
            if (batchResults != null) {
                handler.removeCallbacks(selfRunnable);
            }
            if (resultsByAddress != null) {
                resultsByAddress.clear();
            }
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        }

        final ScanSettings getSettings() {
            return settings;
        }

        final List<ScanFilter> getFilters() {
            return filters;
        }

        final u279 getCallback() {
            return callback;
        }

        final void handleResult(final ScanResult result) {
            // Skip the result if filters were supplied and the result doesn't match them
            if (filters != null && !filters.isEmpty() &&!matchesFilters(result)) {
                return;
            }

            final String address = result.ˎ().getAddress();
            if (resultsByAddress != null) {
                // put returns null only for an address not seen before, so with bit 2 of ॱ() set,
                // only the first sighting is reported with 2. Later results replace the stored
                // one, which refreshes what the timeout task checks, and a value of 6 enables both
                // this and the timeout below.
                if (resultsByAddress.put(address, result) == null
                        && (settings.ॱ() & 2) > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.ˏॱ(2, result);
                        }
                    });
                }

                // The timeout task is created once per session and then reschedules itself.
                if ((settings.ॱ() & 4) > 0 && timeoutTask == null) {
                    timeoutTask = new ScanResultTimeoutTask();
                    handler.postDelayed(timeoutTask, settings.ʽ());
                }

                // While the map is in use, batching and immediate delivery are skipped.
                return;
            }

            // Collect results for the delayed batch report, one per address
            final long reportDelay = settings.ˋॱ();
            if (reportDelay > 0) {
                // This shares its lock with run, which copies and clears the lists; within one
                // window the first result for an address is kept and later ones are dropped until
                // the next flush.
                synchronized (batchResults) {
                    if (!batchAddresses.contains(address)) {
                        batchResults.add(result);
                        batchAddresses.add(address);
                    }
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.ˏॱ(1, result);
                    }
                });
            }
        }

        final void deliverBatch(List<ScanResult> allResults, boolean add) {
            List<ScanResult> filteredResults = new ArrayList<>();
            // Filters are applied unless both add and ˎ() are true; with no filters, the incoming
            // list is delivered unchanged.
            if (filters != null && !filters.isEmpty() && (!add || !settings.ˎ())){
                for (ScanResult result : allResults) {
                    if (matchesFilters(result)) {
                        filteredResults.add(result);
                    }
                }
            } else {
                filteredResults = allResults;
            }

            final List<ScanResult> batchResults = filteredResults;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.ˊ(batchResults);
                }
            });
        }

        private boolean matchesFilters(final ScanResult result) {
            // A result passes if any single filter accepts it.
            for (ScanFilter filter : filters) {
                if (filter.ˊ(result)) {
                    return true;
                }
            }
            return false;
        }

        final void notifyError(final int errorCode) {
            ScannerCompat.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.ˊ(errorCode);
                }
            });
        }

        @Override
        public final void run() {
            // The copy lets the callback keep its list after the clear below, and clearing the
            // addresses as well starts a fresh window.
            if (batchResults != null) {
                synchronized (batchResults) {
                    callback.ˊ(new ArrayList<>(batchResults));
                    batchResults.clear();
                    batchAddresses.clear();
                }
            }
            // Reposting unconditionally keeps the flush running until cancelCallbacks removes it.
            handler.postDelayed(this, settings.ˋॱ());
        }

        final class ScanResultTimeoutTask implements Runnable {

            private ScanSession owner = ScanSession.this;
            private final List<ScanResult> expiredResults = new ArrayList<>();

            @Override
            public final void run() {
                // A result expires when its ˏ() value lies more than ʼ() below the current
                // elapsed-realtime nanoseconds; at 10,000,000,000 with ʼ() of 4,000,000,000,
                // values under 6,000,000,000 expire.
                long currentTime = SystemClock.elapsedRealtimeNanos();

                for (ScanResult result : owner.resultsByAddress.values()) {
                    if (result.ˏ() < currentTime - settings.ʼ()) {
                        expiredResults.add(result);
                    }
                }

                // Expired results are collected first and removed from the map afterwards, because
                // removing entries while iterating values() would throw
                // ConcurrentModificationException.
                if (!expiredResults.isEmpty()) {
                    for (ScanResult expiredResult : expiredResults) {
                        owner.resultsByAddress.remove(expiredResult.ˎ().getAddress());
                        final ScanResult result = expiredResult;
                        //noinspection Convert2Lambda
                        getOuterScanner().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.callback.ˏॱ(4, result);
                            }
                        });
                    }
                    expiredResults.clear();
                }

                // Reschedules through the session's timeoutTask field every ʽ() milliseconds,
                // whether or not anything expired.
                getOuterScanner().handler.postDelayed(owner.timeoutTask, owner.settings.ʽ());
            }
        }

        final ScannerCompat getOuterScanner() {
            return ScannerCompat.this;
        }
    }
}
