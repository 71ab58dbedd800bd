package com.torderix.store.async;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.connection.DeviceConnection;

/**
 * This class will contain the printer data and the texts to print.
 */
public class AsyncEscPosPrinter extends EscPosPrinterSize {

    /**
     * Starts empty so addTextToPrint can append without a null check.
     */
    private String[] textsToPrint = new String[]{};
    private DeviceConnection printerConnection;

    /**
     * The connection may be null; print tasks then report FINISH_NO_PRINTER, and the Bluetooth
     * task substitutes the first paired printer.
     */
    public AsyncEscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine){
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.printerConnection = connection;
    }

    /**
     * The current printer connection.
     */
    public DeviceConnection getPrinterConnection() {
        return this.printerConnection;
    }

    /**
     * Formatted texts to be printed.
     * @param textsToPrint The texts to be print.
     */
    public AsyncEscPosPrinter setTextsToPrint(String[] textsToPrint) {
        // Keeps the caller's array itself, so later changes to it change what is printed.
        this.textsToPrint = textsToPrint;
        return this;
    }

    /**
     * Formatted texts to be printed.
     * @param textToPrint The texts to be print.
     */
    public AsyncEscPosPrinter addTextToPrint(String textToPrint) {
        // Grows by one on each call: with 2 texts, the new array has length 3 and the new text
        // goes to index 2.
        String[] newTextsToPrint = new String[this.textsToPrint.length + 1];
        System.arraycopy(this.textsToPrint, 0, newTextsToPrint, 0, this.textsToPrint.length);
        newTextsToPrint[this.textsToPrint.length] = textToPrint;
        this.textsToPrint = newTextsToPrint;
        return this;
    }

    public String[] getTextsToPrint() {
        return this.textsToPrint;
    }
}
