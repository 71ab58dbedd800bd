/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter;

/**
 * A Java charset name and the ESC/POS code page number that selects it on the printer.
 */
public class EscPosCharsetEncoding {
    private final String charsetName;
    private final int escPosCharsetId;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.escPosCharsetId = escPosCharsetId;
    }

    public String getName() {
        return charsetName;
    }

    /**
     * ESC t n: selects the code page.
     */
    public byte[] getCommand() {
        return new byte[]{0x1B, 0x74, (byte) escPosCharsetId};
    }
}
