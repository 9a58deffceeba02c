// Stand-in for com.epson.epos2.printer.PrinterSettingListener of the Epson ePOS2 SDK (not served by
// any registry): the answer to Printer.setPrinterSetting / getPrinterSetting.
package com.epson.epos2.printer;

public interface PrinterSettingListener {
    void onGetPrinterSetting(int code, int type, int value);

    void onSetPrinterSetting(int code);
}
