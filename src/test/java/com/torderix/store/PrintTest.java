package com.torderix.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.torderix.store.async.AsyncEscPosPrinter;
import com.torderix.store.async.AsyncTcpEscPosPrint;
import com.torderix.store.async.AsyncUsbEscPosPrint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintTest extends AppTestBase {
    private static final String FOOTER = "\u001Ba\u0001\u001Dv0\u0000\u0018\u0000\u0020\u0000" + "\u00FF".repeat(24 * 32) + "\u001Ba\u0000";

    /** A caller's own connection, here to memory. */
    static class Captured extends DeviceConnection {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public DeviceConnection connect() {
            outputStream = bytes;
            return this;
        }

        @Override
        public DeviceConnection disconnect() {
            outputStream = null;
            return this;
        }
    }

    /** The bytes received, one char each. */
    static String received(ByteArrayOutputStream bytes) {
        synchronized (bytes) {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** What was printed, without the reset, code page, style and feed commands. */
    static String text(String received) {
        return received.replaceAll("\u001B@|\u001B[EtJ].|\u001D!.", "");
    }

    private MainActivity main;

    private MainActivity.JavaScriptInterface page() {
        main = start(MainActivity.class);
        return (MainActivity.JavaScriptInterface) shadowOf(web(main, R.id.wv_invoices)).getJavascriptInterface("AndroidFunction");
    }

    @Test
    public void testPrintReachesPairedPrinter() throws Exception {
        storeLogin(1, 0);
        ByteArrayOutputStream bytes = printed(pairPrinters("Caixa")[0]);
        page();
        shadowOf(main).clickMenuItem(R.id.menu_test_printer);
        later(500);
        await(() -> ShadowToast.showedToast("Impresso com sucesso") && received(bytes).endsWith("\u001BJ("));
        String sent = received(bytes);
        assertTrue(sent.startsWith("\u001B@\u001Bt\u0002"));
        assertTrue(sent.contains("      \u001BE\u0001\u001D!\u0011Pede Facil\u001BE\u0000\u001D!\u0000\n"));
        assertTrue(text(sent).startsWith("      Pede Facil\n\nMargem Esquerda   Margem Direita\n\n\n"));
        assertTrue(sent.contains(FOOTER));
        assertTrue(text(sent).endsWith(FOOTER + "\n \n \n"));
    }

    @Test
    public void orderTicketIsPrintedForStoredWidthAndFinished() throws Exception {
        storeLogin(1, 0);
        ByteArrayOutputStream bytes = printed(pairPrinters("Caixa")[0]);
        page().printInvoice("1001", "1");
        await(() -> ShadowToast.showedToast("Pedido finalizado com sucesso"));
        String dashes = "-".repeat(32);
        assertTrue(text(received(bytes)).startsWith("        Pizzaria Exemplo\n          Pedido 1001\nCliente: Maria\n" + dashes
                + "\n2 x Pizza Grande Calabresa 90,00\n1 x Suco" + " ".repeat(20) + "8,00\n" + dashes + "\nTotal" + " ".repeat(22) + "98,00\n"));
        assertTrue(Files.readString(DATA).contains("invoice.1001.state=finished"));
    }

    @Test
    public void newOrderIsAutoPrintedOnceWhenAutoPrintIsOn() throws Exception {
        storeLogin(1, 1);
        ByteArrayOutputStream bytes = printed(pairPrinters("Caixa")[0]);
        serviceData("invoice.1001.state=new");
        page();
        await(() -> ShadowToast.showedToast("Aguarde... Preparando Impressora"));
        later(4000);
        await(() -> ShadowToast.showedToast("Pedido finalizado com sucesso"));
        assertTrue(text(received(bytes)).contains("Pedido 1001"));
        main.CheckInvoices();
        await(() -> "noInvoices();".equals(shadowOf(web(main, R.id.wv_invoices)).getLastEvaluatedJavascript()));
    }

    @Test
    public void withoutPrinterFourTriesThenAutoPrintOff() throws Exception {
        storeLogin(1, 1);
        pairPrinters();
        page().printInvoice("1001", "1");
        for (int attempt = 1; attempt <= 4; attempt++) {
            int tried = attempt;
            await(() -> ShadowToast.showedToast("Tentando Conectar à Impressora (" + tried + "/4)"));
            await(() -> MainActivity.invoicePrintTry == tried % 4 + 1);
            assertEquals("A impressora não foi localizada", ShadowToast.getTextOfLatestToast());
            assertEquals(attempt < 4 ? 1 : 0, (int) main.autoPrint);
            later(3000);
        }
        assertEquals("Verifique a Impressora", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(Files.readString(DATA).contains("invoice.1001.state=sent"));
    }

    @Test
    public void bluetoothOffTurnsAutoPrintOff() {
        storeLogin(1, 1);
        page().printInvoice("1001", "1");
        assertEquals("Imprimindo Comanda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, (int) main.autoPrint);
    }

    @Test
    public void chosenPrinterGetsLaterPrints() throws Exception {
        storeLogin(1, 0);
        BluetoothDevice[] printers = pairPrinters("Caixa", "Cozinha");
        ByteArrayOutputStream bytes = printed(printers[1]);
        page();
        shadowOf(main).clickMenuItem(R.id.menu_set_printer);
        later(500);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[]{"Impressora Padrão", "Caixa", "Cozinha"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(2);
        assertSame(printers[1], main.selectedDevice.getDevice());
        assertEquals(" Alterar Cozinha", main.menu.findItem(R.id.menu_set_printer).getTitle());
        shadowOf(main).clickMenuItem(R.id.menu_test_printer);
        later(500);
        await(() -> ShadowToast.showedToast("Impresso com sucesso") && text(received(bytes)).contains("Pede Facil"));

        shadowOf(main).clickMenuItem(R.id.menu_set_printer);
        later(500);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(main.selectedDevice);
        assertEquals("Impressora Impressora Padrão selecionada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tcpAndUsbTasksPrintOnCallersConnection() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Captured tcp = new Captured();
        Captured usb = new Captured();
        new AsyncTcpEscPosPrint(activity).execute(new AsyncEscPosPrinter(tcp, 203, 48f, 10).addTextToPrint("[L]Mesa 4[R]<b>9</b>\n"));
        new AsyncUsbEscPosPrint(activity).execute(new AsyncEscPosPrinter(usb, 203, 48f, 10).addTextToPrint("[C]Caixa\n"));
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Impresso com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("Mesa 4   9\n", text(received(tcp.bytes)));
        assertEquals("  Caixa\n", text(received(usb.bytes)));
    }

    @Test
    public void unreadableTextEndsInParserError() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        for (String bad : new String[]{"[L]<qr>123</qr>\n", "[C]<img>1D76300001000200FF</img>\n", "[L]x <img>1D763000010001FF</img>\n"}) {
            Captured printer = new Captured();
            int toasts = ShadowToast.shownToastCount();
            new AsyncTcpEscPosPrint(activity).execute(new AsyncEscPosPrinter(printer, 203, 48f, 32).addTextToPrint(bad));
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Formato de texto inválido", ShadowToast.getTextOfLatestToast());
            assertEquals(0, printer.bytes.size());
        }
    }

    @Test
    public void layoutRules() throws Exception {
        Captured printer = new Captured();
        new EscPosPrinter(printer, 203, 48f, 12, new EscPosCharsetEncoding("CP860", 3))
                .printFormattedText("[L]a[C]b[R]c\n[R]<font size='big'>ab</font>\n[L]0123456789[R]xyz\nsem[C]ação\n", 0);
        byte[] bytes = printer.bytes.toByteArray();
        assertEquals("a    b     c\n        ab\n0123456789xyz\nsem ação\n", text(new String(bytes, "CP860")));
        assertEquals(3, bytes[4]);
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("\u001D!\u0011ab"));
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("a\u0087\u0084o"));
        assertThrows(EscPosEncodingException.class, () -> new EscPosPrinter(new Captured(), 203, 48f, 32,
                new EscPosCharsetEncoding("sem-codificacao", 0)).printFormattedText("[L]x\n", 0));
    }

    @Test
    public void footerImageIsScaledToPrinterWidth() {
        storeLogin(1, 0);
        page().appConfigPrinter("203", "10", "8", "0");
        String text = main.getAsyncEscPosPrinter(null, "").getTextsToPrint()[0];
        // 10 mm at 203 dpi is 79 dots: 10 bytes a row, the last with 7 dots, and 32 * 79 / 192 rows.
        assertTrue(text, text.contains("<img>1D7630000A000D00" + "FFFFFFFFFFFFFFFFFFFE".repeat(13) + "</img>"));
    }
}
