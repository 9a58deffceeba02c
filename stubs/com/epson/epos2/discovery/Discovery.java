// Stand-in for com.epson.epos2.discovery.Discovery of the Epson ePOS2 SDK for Android (vendor jar
// plus native library, not served by any registry). Instead of searching the network and Bluetooth
// it reports the printers listed in Simulation.devices, or in the system property
// "epson.stub.devices" ("name|target|type;..." e.g. "TM-m30_001|BT:00:11:62:AA:BB:CC|1"), that fit
// the filter's port and device type. They are names only and never contacted.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

public class Discovery {

    public static class Simulation {
        public static final List<DeviceInfo> devices = new ArrayList<>();
    }

    private static volatile boolean running = false;

    public static synchronized void start(Context context, FilterOption filter, final DiscoveryListener listener) throws Epos2Exception {
        if (running) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        if (filter == null || listener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        running = true;
        final List<DeviceInfo> matching = new ArrayList<>();
        for (DeviceInfo info : configuredDevices()) {
            if (fits(info, filter)) matching.add(info);
        }
        new Thread(() -> {
            for (DeviceInfo info : matching) {
                if (!running) return;
                listener.onDiscovery(info);
            }
        }, "epos2-discovery").start();
    }

    public static synchronized void stop() throws Epos2Exception {
        running = false;
    }

    private static List<DeviceInfo> configuredDevices() {
        List<DeviceInfo> result = new ArrayList<>(Simulation.devices);
        String configured = System.getProperty("epson.stub.devices");
        if (configured != null) {
            for (String entry : configured.split(";")) {
                String[] parts = entry.split("\\|");
                if (parts.length < 2) continue;
                String target = parts[1].trim();
                String address = target.substring(target.indexOf(':') + 1);
                int type = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
                boolean tcp = target.startsWith("TCP");
                result.add(new DeviceInfo(type, target, parts[0].trim(), tcp ? address : "", "", tcp ? "" : address));
            }
        }
        return result;
    }

    private static boolean fits(DeviceInfo info, FilterOption filter) {
        String target = info.getTarget() == null ? "" : info.getTarget();
        switch (filter.portType) {
            case 1: if (!target.startsWith("TCP")) return false; break;
            case 2: if (!target.startsWith("BT")) return false; break;
            case 3: if (!target.startsWith("USB")) return false; break;
            default: break;
        }
        return filter.deviceType == 0 || filter.deviceType == info.getDeviceType();
    }
}
