// Stand-in for com.epson.epos2.printer.PrinterStatusInfo of the Epson ePOS2 SDK for Android (vendor
// jar, not served by any registry). Values as the app's EpsonPrinterStatus reads them: 1 true,
// 0 false, -3 unknown; paper 0 ok, 1 near end, 2 empty.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    public static final int UNKNOWN = -3;

    int connection = FALSE;
    int online = FALSE;
    int coverOpen = FALSE;
    int paper = 0;
    int paperFeed = FALSE;
    int panelSwitch = FALSE;
    int drawer = 0;
    int errorStatus = 0;
    int autoRecoverError = UNKNOWN;
    int unrecoverError = UNKNOWN;
    int buzzer = FALSE;
    int adapter = TRUE;
    int batteryLevel = UNKNOWN;
    int removalWaiting = 1;

    PrinterStatusInfo copy() {
        PrinterStatusInfo c = new PrinterStatusInfo();
        c.connection = connection;
        c.online = online;
        c.coverOpen = coverOpen;
        c.paper = paper;
        c.paperFeed = paperFeed;
        c.panelSwitch = panelSwitch;
        c.drawer = drawer;
        c.errorStatus = errorStatus;
        c.autoRecoverError = autoRecoverError;
        c.unrecoverError = unrecoverError;
        c.buzzer = buzzer;
        c.adapter = adapter;
        c.batteryLevel = batteryLevel;
        c.removalWaiting = removalWaiting;
        return c;
    }

    public int getConnection() { return connection; }
    public int getOnline() { return online; }
    public int getCoverOpen() { return coverOpen; }
    public int getPaper() { return paper; }
    public int getPaperFeed() { return paperFeed; }
    public int getPanelSwitch() { return panelSwitch; }
    public int getDrawer() { return drawer; }
    public int getErrorStatus() { return errorStatus; }
    public int getAutoRecoverError() { return autoRecoverError; }
    public int getUnrecoverError() { return unrecoverError; }
    public int getBuzzer() { return buzzer; }
    public int getAdapter() { return adapter; }
    public int getBatteryLevel() { return batteryLevel; }
    public int getRemovalWaiting() { return removalWaiting; }
}
