// Stand-in for com.google.android.gms.nearby.messages.MessagesClient of Google Play services Nearby
// Messages (not served by any registry; Google has retired the Messages API). A subscription scans
// with Android's BluetoothLeScanner for iBeacon advertisements (company 0x004C, 0x02 0x15) that
// pass the subscription's filter and reports each as a Message: onFound on the first sighting,
// onBleSignalChanged and onDistanceChanged (log-distance estimate from tx power and RSSI) on every
// sighting, onLost once it was not seen for 10 s. PendingIntent subscriptions get the intent sent
// on each found beacon, with the message content in the extra "com.google.android.gms.nearby.messages.EXTRA_CONTENT".
package com.google.android.gms.nearby.messages;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class MessagesClient {
    public static final String EXTRA_CONTENT = "com.google.android.gms.nearby.messages.EXTRA_CONTENT";
    private static final long LOST_AFTER_MS = 10000;

    private final Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // shared by all clients: like Play services, a subscription outlives the client object it was made with
    private static final Map<Object, Subscription> subscriptions = new HashMap<>();

    public MessagesClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private class Subscription extends ScanCallback implements Runnable {
        final MessageListener listener;
        final PendingIntent pendingIntent;
        final SubscribeOptions options;
        final Map<String, Long> seen = new HashMap<>();
        final Map<String, Message> messages = new HashMap<>();

        Subscription(MessageListener listener, PendingIntent pendingIntent, SubscribeOptions options) {
            this.listener = listener;
            this.pendingIntent = pendingIntent;
            this.options = options;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return;
            ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
            UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
            final int major = buffer.getShort() & 0xFFFF;
            final int minor = buffer.getShort() & 0xFFFF;
            final int txPower = buffer.get();
            if (options.filter != null && !options.filter.matches(uuid, major, minor)) return;
            byte[] content = Arrays.copyOfRange(data, 2, 22);
            String key = Arrays.toString(content);
            Message message = new Message(content, Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_I_BEACON_ID);
            boolean found;
            synchronized (this) {
                found = seen.put(key, System.currentTimeMillis()) == null;
                messages.put(key, message);
            }
            final int rssi = result.getRssi();
            if (listener != null) {
                if (found) listener.onFound(message);
                listener.onBleSignalChanged(message, new BleSignal() {
                    @Override public int getRssi() { return rssi; }
                    @Override public int getTxPower() { return txPower; }
                });
                final double meters = Math.pow(10.0, (txPower - rssi) / 20.0);
                listener.onDistanceChanged(message, new Distance() {
                    @Override public int getAccuracy() { return Distance.ACCURACY_LOW; }
                    @Override public double getMeters() { return meters; }
                });
            } else if (found && pendingIntent != null) {
                try {
                    pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_CONTENT, content));
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }

        /** Lost check. */
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            synchronized (this) {
                Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> entry = it.next();
                    if (now - entry.getValue() > LOST_AFTER_MS) {
                        Message message = messages.remove(entry.getKey());
                        it.remove();
                        if (listener != null && message != null) listener.onLost(message);
                    }
                }
            }
            handler.postDelayed(this, LOST_AFTER_MS / 2);
        }
    }

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        return start(listener, new Subscription(listener, null, options));
    }

    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        return start(pendingIntent, new Subscription(null, pendingIntent, options));
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        return stop(listener);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        return stop(pendingIntent);
    }

    /** Hands a message that a PendingIntent subscription delivered to the listener's onFound. */
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] content = intent == null ? null : intent.getByteArrayExtra(EXTRA_CONTENT);
        if (content != null) {
            listener.onFound(new Message(content, Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_I_BEACON_ID));
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
    }

    private Task<Void> start(Object key, Subscription subscription) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return Tasks.forException(new IllegalStateException("bluetooth le scanner not available"));
        }
        stop(key);
        try {
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), subscription);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        synchronized (subscriptions) {
            subscriptions.put(key, subscription);
        }
        handler.postDelayed(subscription, LOST_AFTER_MS / 2);
        return Tasks.forResult(null);
    }

    private Task<Void> stop(Object key) {
        Subscription subscription;
        synchronized (subscriptions) {
            subscription = subscriptions.remove(key);
        }
        if (subscription != null) {
            handler.removeCallbacks(subscription);
            BluetoothLeScanner scanner = scanner();
            try {
                if (scanner != null) scanner.stopScan(subscription);
            } catch (SecurityException ignored) {
            }
        }
        return Tasks.forResult(null);
    }
}
