// Stand-in for the Sunmi printer SDK's binder (see SunmiPrinterService.java): binding connects at
// once to the printer above.
package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * onConnected runs inside bindService itself; unBindService does nothing.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(new SunmiPrinterService());
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
    }
}
