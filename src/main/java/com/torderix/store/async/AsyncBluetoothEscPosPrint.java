package com.torderix.store.async;

import android.content.Context;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * Use this class to execute a task on a Bluetooth printer.
 */
public class AsyncBluetoothEscPosPrint extends AsyncEscPosPrint {
    public AsyncBluetoothEscPosPrint(Context context){
        super(context);
    }

    public AsyncBluetoothEscPosPrint(Context context, AsyncEscPosPrint.OnPrintFinished onPrintFinished){
        super(context, onPrintFinished);
    }

    /**
     * Get the Bluetooth printer connection and print the texts on it.
     * @param printerData The printer data.
     * @return The PrinterStatus object containing the printer data and the finish status code.
     */
    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printerData) {
        // No arguments yields FINISH_NO_PRINTER with a null printer, so callbacks receive null.
        if (printerData.length == 0) {
            return new PrinterStatus(null, FINISH_NO_PRINTER);
        }

        AsyncEscPosPrinter asyncEscPosPrinter = printerData[0];
        DeviceConnection bluetoothConnection = asyncEscPosPrinter.getPrinterConnection();

        // The base class publishes PROGRESS_CONNECTING again, which only resets the same message.
        this.publishProgress(PROGRESS_CONNECTING);

        // Without a connection, the first paired Bluetooth printer is chosen, keeping the size
        // settings. Texts are copied because a new printer starts with an empty list. The base
        // class reads printerData[0], so it prints on the replacement.
        if (bluetoothConnection == null) {
            printerData[0] = new AsyncEscPosPrinter(BluetoothPrintersConnections.selectFirstPaired(), asyncEscPosPrinter.getPrinterDpi(), asyncEscPosPrinter.getPrinterWidthMM(), asyncEscPosPrinter.getPrinterNbrCharactersPerLine());
            printerData[0].setTextsToPrint(asyncEscPosPrinter.getTextsToPrint());
        } else {
            try {
                bluetoothConnection.connect();
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
            }
        }
        return super.doInBackground(printerData);
    }
}
