/*
 * Tests MainActivity, the orders screen. It covers the URL loaded from the stored login, the
 * offline alert and exit, and polling that delivers new orders to the page with vibration and
 * sound. It also covers the menu actions for printer settings, password, logout, version and exit,
 * and the page bridge's helpers for toasts, links and picking an image. Each test stores the login
 * row first and then opens the screen with open(), which refreshes the fields main, wv and page.
 */
package com.torderix.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private MainActivity main;
    private WebView wv;
    private MainActivity.JavaScriptInterface page;

    /**
     * Each call starts a fresh MainActivity, so a second call sees what the first one stored.
     */
    private void open() {
        main = start(MainActivity.class);
        wv = web(main, R.id.wv_invoices);
        page = (MainActivity.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("AndroidFunction");
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * later(0) runs the tasks the click posted before the test checks them.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        later(0);
    }

    @Test
    public void loadsOrdersPageForStoredStore() {
        storeLogin(1, 0);
        open();
        // The keystore, not the password, goes in authKey, and strict=1 comes from the stored row.
        assertEquals("https://api.store-service.example/api/wvinvoices?store=7&authKey=chave7&version=6&strict=1", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsAlertAndLeavesAfter10Seconds() {
        storeLogin(1, 0);
        // With no active network the screen shows its alert instead of loading the page.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        assertEquals("Conexão com a Internet", shadowOf(dialog()).getTitle());
        assertNull(shadowOf(wv).getLastLoadedUrl());
        // The exit comes at 10 s: nothing happens by 9900 ms, then it happens within the next 100
        // ms.
        assertFalse(exitsWithin(9900));
        assertTrue(exitsWithin(100));
        // The activity never finished, so it is destroyed here.
        CONTROLLERS.get(main).pause().stop().destroy();
    }

    @Test
    public void newOrdersReachPageWithVibrationAndSoundOnce() throws Exception {
        storeLogin(1, 0);
        // The later line wins, so order 1001 is new for this test.
        serviceData("invoice.1001.state=new");
        open();
        await(() -> shadowOf(wv).getLastEvaluatedJavascript() != null);
        assertEquals("newInvoices({\"1001\":{\"customer\":\"Maria\",\"total\":\"98,00\"}});", shadowOf(wv).getLastEvaluatedJavascript());
        assertEquals(400, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(DataSource.toDataSource("android.resource://com.torderix.store/" + R.raw.notification), sound);
        // This counts NetworkDispatcher threads before the second poll. Not having more afterwards
        // shows that the poll does not start another request queue.
        long dispatchers = dispatchers();
        main.CheckInvoices();
        // The second poll reports no orders, so order 1001 is announced only once.
        await(() -> "noInvoices();".equals(shadowOf(wv).getLastEvaluatedJavascript()));
        assertTrue(dispatchers() <= dispatchers);
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void printerSettingsGoToPageAndBackToStore() {
        storeLogin(1, 0);
        open();
        // Before Bluetooth is set up, the menu item shows a Bluetooth alert. After pairPrinters it
        // loads the page's printer form.
        shadowOf(main).clickMenuItem(R.id.menu_config_printer);
        assertEquals("Bluetooth", shadowOf(dialog()).getTitle());
        pairPrinters();
        shadowOf(main).clickMenuItem(R.id.menu_config_printer);
        // The arguments are the stored resolution, width, chars and auto-print.
        assertEquals("javascript:config_printer(201,48,32,0)", shadowOf(wv).getLastLoadedUrl());
        // Strings from the page are stored as numbers, and the keystore is left as it was.
        page.appConfigPrinter("203", "58", "42", "1");
        assertEquals(203, stored().getResolution());
        assertEquals(58, stored().getWidth());
        assertEquals(42, stored().getChars());
        assertEquals(1, stored().getAutoprint());
        assertEquals("chave7", stored().getKeyStore());
    }

    @Test
    public void passwordChangeKeepsKeystore() {
        storeLogin(1, 0);
        open();
        shadowOf(main).clickMenuItem(R.id.menu_password);
        // The page receives the store and the current password, and after the change it receives
        // the new one.
        assertEquals("javascript:chgPassword(7,'senha7')", shadowOf(wv).getLastLoadedUrl());
        page.appUpdatePassword("nova");
        assertEquals("nova", stored().getAuth_key());
        assertEquals("chave7", stored().getKeyStore());
        shadowOf(main).clickMenuItem(R.id.menu_password);
        assertEquals("javascript:chgPassword(7,'nova')", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void strictModeIsSentOnNextStart() {
        storeLogin(1, 0);
        open();
        page.strict("0");
        assertEquals(0, stored().getStrict());
        // A second screen reads the row that strict("0") changed.
        open();
        assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("&strict=0"));
    }

    @Test
    public void logoutThenLoginOfAnotherStorePollsThatStore() throws Exception {
        storeLogin(1, 0);
        open();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        // Confirming logout deletes the row, shows a toast with its title and starts the login
        // screen.
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getAuth("1"));
        assertEquals("Dados de Título antigo apagados!", ShadowToast.getTextOfLatestToast());
        LoginActivity login = (LoginActivity) next(main);

        serviceData("store.8.authKey=senha8\nstore.8.keystore=chave8\ninvoice.2001.store=8\ninvoice.2001.state=new\n"
                + "invoice.2001.customer=Ana\ninvoice.2001.items=1 x Suco|8,00\ninvoice.2001.total=8,00");
        ((LoginActivity.JavaScriptInterface) shadowOf(web(login, R.id.wv_login)).getJavascriptInterface("AndroidFunction"))
                .appLogin("8", "senha8", "Loja Oito", "0", "chave8");
        // Login's three-second delay passes before it starts the orders screen.
        later(3000);
        WebView orders = web(next(login), R.id.wv_invoices);
        await(() -> shadowOf(orders).getLastEvaluatedJavascript() != null);
        // The new screen polls store 8, whose new order 2001 reaches its page.
        assertTrue(shadowOf(orders).getLastEvaluatedJavascript().startsWith("newInvoices({\"2001\""));
    }

    @Test
    public void versionDialogOpensStorePage() {
        storeLogin(1, 0);
        open();
        shadowOf(main).clickMenuItem(R.id.menu_version);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Nome da Versão: 6.02.1\nCódigo da Versão: 6\n"));
        // Confirming opens the app's store page.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.torderix.store", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitMenuAndBackAskBeforeLeaving() {
        storeLogin(1, 0);
        open();
        main.onBackPressed();
        assertEquals("Sair do Aplicativo", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming exit ends the process at once, with no further app time.
        assertTrue(exitsWithin(0));
        assertTrue(main.isFinishing());

        open();
        shadowOf(main).clickMenuItem(R.id.menu_exit);
        assertEquals("Saindo...", ShadowToast.getTextOfLatestToast());
        // Exiting from the menu shows a toast and ends the process after 500 ms: nothing happens
        // in 450 ms, then the exit comes within 50 ms more.
        assertFalse(exitsWithin(450));
        assertTrue(exitsWithin(50));
    }

    @Test
    public void pageHelpersToastOpenLinksAndPickJpeg() {
        storeLogin(1, 0);
        open();
        page.wvmessage("Pedido recebido");
        assertEquals("Pedido recebido", ShadowToast.getTextOfLatestToast());
        page.openBrowser("https://mapa.example/rua");
        assertEquals("https://mapa.example/rua", shadowOf(main).getNextStartedActivity().getDataString());
        // The phone number gets the 55 prefix, and the text names the customer and the order.
        page.wppsend("11999990000", "Ana", "1001");
        assertEquals("whatsapp://send?phone=5511999990000&text=Olá, Ana, recebemos seu pedido de número 1001", shadowOf(main).getNextStartedActivity().getDataString());

        // An array is used so the lambda can set the result.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        // true tells the WebView that the app handles the choice. The callback is answered once
        // the picker returns.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/jpeg", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(main).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, picked[0]);
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, null);
        // A cancelled pick answers the callback with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        // Starts that nothing can handle now throw, so the last call passes only if the bridge
        // copes with there being no app to open the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.wppsend("11999990000", "Ana", "1001");
    }
}
