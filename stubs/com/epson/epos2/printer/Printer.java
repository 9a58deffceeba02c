// Stand-in for com.epson.epos2.printer.Printer of the Epson ePOS2 SDK for Android (vendor jar plus
// native library, not served by any registry). Instead of talking to a receipt printer it renders
// what would be printed: addImage turns the bitmap region into 1-bit rows (colour mode, halftone
// and brightness applied), sendData stacks the job's images into one bitmap, keeps it
// (Simulation.lastPrintedBitmap), writes it as PNG to Simulation.outputDir (system property
// "epson.stub.outputDir", else the app's cache dir) and reports the result through the
// ReceiveListener on another thread, as the SDK does. Simulation.coverOpen / paperEmpty script the
// matching printer faults. Connection targets are only checked for their form, never contacted.
// A drawer pulse (addPulse) is counted in Simulation.drawerPulses when its job is sent, a sound
// (addSound) marks the job (Simulation.lastJobSound), and the print density set through
// setPrinterSetting (percent, 70-130) is kept as the printer keeps it and darkens or lightens what
// it prints.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Printer {
    public static final int PARAM_DEFAULT = -2;

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_COVER_OPEN = 4;
    public static final int CODE_ERR_EMPTY = 7;
    public static final int SETTING_PRINTDENSITY = 1;

    private static final int MODE_MONO = 0;
    private static final int MODE_GRAY16 = 1;
    private static final int HALFTONE_DITHER = 0;
    private static final int HALFTONE_ERROR_DIFFUSION = 1;
    private static final int CUT_NO_FEED = 0;

    /**
     * What the stand-in printer did last, and the faults it is to report.
     */
    public static class Simulation {
        public static volatile boolean coverOpen = false;
        public static volatile boolean paperEmpty = false;
        public static volatile File outputDir = null;
        public static volatile Bitmap lastPrintedBitmap = null;
        public static volatile File lastPrintedFile = null;
        public static volatile boolean lastJobCut = false;
        public static volatile boolean lastJobSound = false;
        public static volatile int drawerPulses = 0;
        public static volatile int printDensity = 100;
    }

    private static final AtomicInteger jobCounter = new AtomicInteger();
    private static final int[][] BAYER_4X4 = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    private final int model;
    private final int lang;
    private final Context context;
    private ReceiveListener receiveListener;
    private ConnectionListener connectionListener;
    private String connectedTarget;
    private final List<Bitmap> commandBuffer = new ArrayList<>();
    private boolean cutAdded = false;
    private boolean soundAdded = false;
    private int pulsesAdded = 0;

    public Printer(int model, int lang, Context context) {
        this.model = model;
        this.lang = lang;
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void setConnectionEventListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || !target.matches("^(BT|BLE|TCP|TCPS|USB):.+")) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        if (connectedTarget != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        connectedTarget = target;
    }

    public synchronized void disconnect() throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        connectedTarget = null;
    }

    public synchronized void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                                      int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null || width <= 0 || height <= 0 || x < 0 || y < 0
                || x + width > data.getWidth() || y + height > data.getHeight()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        commandBuffer.add(rasterize(data, x, y, width, height, mode, halftone, brightness));
    }

    public synchronized void addCut(int type) {
        cutAdded = true;
    }

    public synchronized void addPulse(int drawer, int time) {
        pulsesAdded++;
    }

    public synchronized void addSound(int pattern, int repeat, int cycle) {
        soundAdded = true;
    }

    public synchronized void clearCommandBuffer() {
        commandBuffer.clear();
        cutAdded = false;
        soundAdded = false;
        pulsesAdded = 0;
    }

    public synchronized void setPrinterSetting(int timeout, java.util.Map<Integer, Integer> setting,
                                               final PrinterSettingListener listener) throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        Integer density = setting == null ? null : setting.get(SETTING_PRINTDENSITY);
        if (density == null || (density != PARAM_DEFAULT && (density < 70 || density > 130))) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        Simulation.printDensity = density == PARAM_DEFAULT ? 100 : density;
        if (listener != null) {
            new Thread(() -> listener.onSetPrinterSetting(CODE_SUCCESS), "epos2-setting").start();
        }
    }

    public synchronized PrinterStatusInfo getStatus() {
        PrinterStatusInfo status = new PrinterStatusInfo();
        boolean connected = connectedTarget != null;
        status.connection = connected ? PrinterStatusInfo.TRUE : PrinterStatusInfo.FALSE;
        status.online = connected && !Simulation.coverOpen && !Simulation.paperEmpty ? PrinterStatusInfo.TRUE : PrinterStatusInfo.FALSE;
        status.coverOpen = Simulation.coverOpen ? PrinterStatusInfo.TRUE : PrinterStatusInfo.FALSE;
        status.paper = Simulation.paperEmpty ? 2 : 0;
        status.errorStatus = Simulation.coverOpen ? 4 : 0;
        status.autoRecoverError = Simulation.coverOpen ? 4 : PrinterStatusInfo.UNKNOWN;
        return status;
    }

    public synchronized void sendData(int timeout) throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        if (commandBuffer.isEmpty() && pulsesAdded == 0) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        final String jobId = "job-" + jobCounter.incrementAndGet();
        final int code;
        if (Simulation.coverOpen) {
            code = CODE_ERR_COVER_OPEN;
        } else if (Simulation.paperEmpty) {
            code = CODE_ERR_EMPTY;
        } else {
            code = CODE_SUCCESS;
            Simulation.drawerPulses += pulsesAdded;
        }
        if (code == CODE_SUCCESS && !commandBuffer.isEmpty()) {
            Simulation.lastJobSound = soundAdded;
            Bitmap printed = stack(commandBuffer);
            Simulation.lastPrintedBitmap = printed;
            Simulation.lastJobCut = cutAdded;
            Simulation.lastPrintedFile = writePng(printed, jobId);
        }
        final PrinterStatusInfo status = getStatus();
        final ReceiveListener listener = receiveListener;
        if (listener != null) {
            new Thread(() -> listener.onPtrReceive(Printer.this, code, status, jobId), "epos2-receive").start();
        }
    }

    private Bitmap rasterize(Bitmap source, int x, int y, int width, int height, int mode, int halftone, double brightness) {
        float[] luminance = new float[width * height];
        double gamma = brightness <= 0 ? 1.0 : brightness;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = source.getPixel(x + col, y + row);
                float alpha = Color.alpha(pixel) / 255f;
                float lum = (0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)) / 255f;
                lum = lum * alpha + (1f - alpha);
                lum = Math.max(0f, 1f - (1f - lum) * Simulation.printDensity / 100f);
                luminance[row * width + col] = (float) Math.pow(lum, 1.0 / gamma);
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int levels = mode == MODE_GRAY16 ? 16 : 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                float value = luminance[index];
                float quantized;
                if (levels == 16) {
                    quantized = Math.round(value * 15f) / 15f;
                } else if (halftone == HALFTONE_DITHER) {
                    float threshold = (BAYER_4X4[row % 4][col % 4] + 0.5f) / 16f;
                    quantized = value >= threshold ? 1f : 0f;
                } else if (halftone == HALFTONE_ERROR_DIFFUSION) {
                    quantized = value >= 0.5f ? 1f : 0f;
                    float error = value - quantized;
                    if (col + 1 < width) luminance[index + 1] += error * 7f / 16f;
                    if (row + 1 < height) {
                        if (col > 0) luminance[index + width - 1] += error * 3f / 16f;
                        luminance[index + width] += error * 5f / 16f;
                        if (col + 1 < width) luminance[index + width + 1] += error / 16f;
                    }
                } else {
                    quantized = value >= 0.5f ? 1f : 0f;
                }
                int grey = Math.max(0, Math.min(255, Math.round(quantized * 255f)));
                out.setPixel(col, row, Color.rgb(grey, grey, grey));
            }
        }
        return out;
    }

    private static Bitmap stack(List<Bitmap> images) {
        int width = 0;
        int height = 0;
        for (Bitmap image : images) {
            width = Math.max(width, image.getWidth());
            height += image.getHeight();
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int top = 0;
        for (Bitmap image : images) {
            for (int row = 0; row < image.getHeight(); row++) {
                for (int col = 0; col < width; col++) {
                    out.setPixel(col, top + row, col < image.getWidth() ? image.getPixel(col, row) : Color.WHITE);
                }
            }
            top += image.getHeight();
        }
        return out;
    }

    private File writePng(Bitmap bitmap, String jobId) {
        try {
            File dir = Simulation.outputDir;
            if (dir == null) {
                String configured = System.getProperty("epson.stub.outputDir");
                dir = configured != null ? new File(configured) : new File(context.getCacheDir(), "epson-printer");
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            File file = new File(dir, jobId + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
