// Stand-in for the Sunmi printer SDK's service (the SDK is not served by any registry): a device
// stand-in whose printer writes what it is given to standard output. Callbacks are not used.
package com.sunmi.peripheral.printer;

/**
 * Writes to standard output; empty text lines, callbacks, QR size and error level are ignored.
 */
public class SunmiPrinterService {
    private int alignment;

    public void printerInit(Object callback) {
        alignment = 0;
        System.out.println("[printer] init");
    }

    public void setAlignment(int alignment, Object callback) {
        this.alignment = alignment;
    }

    public void printText(String text, Object callback) {
        String[] names = {"LEFT", "CENTER", "RIGHT"};
        for (String line : text.split("\n", -1)) {
            if (!line.isEmpty()) System.out.println("[printer] " + names[alignment] + " " + line);
        }
    }

    public void printQRCode(String data, int moduleSize, int errorLevel, Object callback) {
        System.out.println("[printer] QR " + data);
    }

    public void lineWrap(int lines, Object callback) {
        System.out.println("[printer] feed " + lines);
    }
}
