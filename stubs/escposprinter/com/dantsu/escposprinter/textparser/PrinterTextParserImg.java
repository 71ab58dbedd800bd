/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinterSize;

public class PrinterTextParserImg {

    /**
     * The drawable as a black-and-white raster image no wider than the printer: the ESC/POS
     * command GS v 0 (header and rows of dots, 8 to a byte, set bits printed) in hexadecimal,
     * the text that the formatted text's img tag takes.
     */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > printerSize.getPrinterWidthPx()) {
            height = height * printerSize.getPrinterWidthPx() / width;
            width = printerSize.getPrinterWidthPx();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));

        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder(String.format("1D763000%02X%02X%02X%02X",
                bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8));
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x, y))) {
                        dots |= 0x80 >> bit;
                    }
                }
                hex.append(String.format("%02X", dots));
            }
        }
        return hex.toString();
    }

    private static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }
}
