/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter;

public class EscPosPrinterSize {
    protected int printerDpi;
    protected float printerWidthMM;
    protected int printerNbrCharactersPerLine;
    protected int printerWidthPx;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        this.printerWidthPx = (int) (printerWidthMM * printerDpi / 25.4f);
    }

    public int getPrinterDpi() {
        return printerDpi;
    }

    public float getPrinterWidthMM() {
        return printerWidthMM;
    }

    public int getPrinterNbrCharactersPerLine() {
        return printerNbrCharactersPerLine;
    }

    /**
     * The printable width in dots: the width in mm at the printer's dpi.
     */
    public int getPrinterWidthPx() {
        return printerWidthPx;
    }
}
