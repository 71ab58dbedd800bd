package com.torderix.store.async;

import android.content.Context;

/**
 * Use this class to execute a task on a USB printer.
 */
public class AsyncUsbEscPosPrint extends AsyncEscPosPrint {
    /**
     * Uses the base behaviour only; the printer must already carry a connection.
     */
    public AsyncUsbEscPosPrint(Context context){
        super(context);
    }
}
