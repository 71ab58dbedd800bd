/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A link to a printer. connect() sets outputStream; disconnect() clears it.
 */
public abstract class DeviceConnection {
    protected OutputStream outputStream;

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    /**
     * Writes the bytes to the printer, connecting first when needed.
     */
    public void send(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) {
            connect();
        }
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException(e.getMessage());
        }
    }
}
