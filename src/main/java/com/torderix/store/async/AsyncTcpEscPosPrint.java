package com.torderix.store.async;

import android.content.Context;

/**
 * Use this class to execute a task on a TCP printer.
 */
public class AsyncTcpEscPosPrint extends AsyncEscPosPrint {
    /**
     * Uses the base behaviour only; the printer must already carry a connection.
     */
    public AsyncTcpEscPosPrint(Context context){
        super(context);
    }
}
