/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns formatted text into ESC/POS commands and sends them on the connection. Each line is laid
 * out in the printer's characters per line from its [L], [C] and [R] parts; inside a part,
 * &lt;b&gt;, &lt;font size='big'&gt; (twice as wide and high) and their closing tags set the style,
 * and a part that holds only &lt;img&gt;hex&lt;/img&gt; prints that raster image.
 */
public class EscPosPrinter extends EscPosPrinterSize {
    private static final byte[] RESET = {0x1B, 0x40};
    private static final Pattern ALIGN = Pattern.compile("\\[([LCR])]");
    private static final Pattern TAG = Pattern.compile("<(/?b|font size=['\"]big['\"]|/font)>");
    private static final Pattern UNKNOWN_TAG = Pattern.compile("</?[A-Za-z][^>]*>");
    private static final Pattern IMAGE = Pattern.compile("\\s*<img>([0-9A-Fa-f]*)</img>\\s*");

    private final DeviceConnection printerConnection;
    private final EscPosCharsetEncoding charsetEncoding;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding) throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.printerConnection = printerConnection.connect();
        this.charsetEncoding = charsetEncoding;
    }

    /**
     * Prints the text, feeds the paper by mmFeedPaper, and closes the connection.
     */
    public EscPosPrinter printFormattedText(String text, float mmFeedPaper) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        Charset charset;
        try {
            charset = Charset.forName(charsetEncoding.getName());
        } catch (IllegalArgumentException e) {
            throw new EscPosEncodingException("Charset " + charsetEncoding.getName() + " can't be encoded");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, RESET);
        put(out, charsetEncoding.getCommand());
        for (String line : text.split("\n")) {
            printLine(line, charset, out);
        }
        for (int dots = Math.round(mmFeedPaper * printerDpi / 25.4f); dots > 0; dots -= 255) {
            put(out, new byte[]{0x1B, 0x4A, (byte) Math.min(dots, 255)});
        }
        printerConnection.send(out.toByteArray());
        printerConnection.disconnect();
        return this;
    }

    private void printLine(String line, Charset charset, ByteArrayOutputStream out) throws EscPosParserException {
        int column = 0;
        for (String part : line.split("(?=\\[[LCR]])")) {
            char align = 'L';
            if (ALIGN.matcher(part).lookingAt()) {
                align = part.charAt(1);
                part = part.substring(3);
            }
            column = printPart(align, part, column, charset, out);
        }
        out.write('\n');
    }

    /**
     * Prints one aligned part from the given column and returns the column after it. A part that
     * doesn't fit where its alignment puts it follows the one before.
     */
    private int printPart(char align, String part, int column, Charset charset, ByteArrayOutputStream out) throws EscPosParserException {
        Matcher image = IMAGE.matcher(part);
        if (image.matches()) {
            put(out, new byte[]{0x1B, 0x61, (byte) "LCR".indexOf(align)});
            put(out, raster(image.group(1)));
            put(out, new byte[]{0x1B, 0x61, 0});
            return column;
        }
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        boolean bold = false;
        boolean big = false;
        int width = 0;
        int from = 0;
        Matcher tag = TAG.matcher(part);
        while (true) {
            boolean found = tag.find();
            String text = part.substring(from, found ? tag.start() : part.length());
            if (UNKNOWN_TAG.matcher(text).find()) {
                throw new EscPosParserException("Unknown tag in: " + text);
            }
            if (!text.isEmpty()) {
                style(runs, bold, big);
                put(runs, text.getBytes(charset));
                width += text.length() * (big ? 2 : 1);
            }
            if (!found) {
                break;
            }
            String name = tag.group(1);
            if (name.endsWith("b")) {
                bold = name.equals("b");
            } else {
                big = !name.equals("/font");
            }
            from = tag.end();
        }
        if (width == 0) {
            return column;
        }
        int cpl = printerNbrCharactersPerLine;
        int at = Math.max(column, align == 'L' ? column : align == 'C' ? (cpl - width) / 2 : cpl - width);
        style(out, false, false);
        for (int i = column; i < at; i++) {
            out.write(' ');
        }
        put(out, runs.toByteArray());
        style(out, false, false);
        return at + width;
    }

    /**
     * The GS v 0 command that the img tag holds, checked against the size in its header.
     */
    private static byte[] raster(String hex) throws EscPosParserException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (hex.length() % 2 != 0 || bytes.length < 8 || bytes[0] != 0x1D || bytes[1] != 0x76 || bytes[2] != 0x30
                || bytes.length != 8 + ((bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8) * ((bytes[6] & 0xFF) | (bytes[7] & 0xFF) << 8)) {
            throw new EscPosParserException("Invalid image");
        }
        return bytes;
    }

    /**
     * ESC E n (bold) and GS ! n (character size).
     */
    private static void style(ByteArrayOutputStream out, boolean bold, boolean big) {
        put(out, new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0), 0x1D, 0x21, (byte) (big ? 0x11 : 0)});
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
