// Stand-in for the Sunmi printer SDK's connection callback (see SunmiPrinterService.java).
// The parameter is a Java platform type, so Kotlin may override it as nullable or not.
package com.sunmi.peripheral.printer;

/**
 * No stub here ever calls onDisconnected.
 */
public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
