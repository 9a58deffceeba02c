// Stand-in for com.epson.epos2.printer.ReceiveListener of the Epson ePOS2 SDK for Android (vendor
// jar, not served by any registry).
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
