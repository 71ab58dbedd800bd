/*
 * Robolectric tests of the tables screen: the menu entry from orders, the web page's logout
 * callback back to orders, the return and exit menu items, and the double back press. The tests go
 * through MainActivity and TablesActivity, read the URLs each WebView loaded, and call the page's
 * JavaScript interface directly to stand in for the page.
 */
package com.torderix.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TablesActivityTest extends AppTestBase {

    @Test
    public void storeWithoutTablesGetsMessage() {
        // Tables mode 0 marks a store without the tables service.
        storeLogin(0, 0);
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_mesas);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Sua loja não possui este serviço"));
        // The dialog only informs: it has no confirm button and no screen is opened.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tablesModeAndBackKeepTheKeystoreForPolling() throws Exception {
        storeLogin(1, 0);
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_mesas);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the confirm click, so the mode change and the new activity can
        // be checked.
        later(0);
        assertEquals(2, stored().getStoreTables());
        TablesActivity tables = (TablesActivity) next(main);
        WebView wv = web(tables, R.id.wv_tables);
        // The tables page is authenticated with the login password, unlike the orders page below,
        // which uses the key store.
        assertEquals("https://app.example/api/wvtables?store=7&authKey=senha7", shadowOf(wv).getLastLoadedUrl());
        TablesActivity.JavaScriptInterface page = (TablesActivity.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("AndroidFunction");

        // A logout for store 8 while store 7 is logged in is refused: the toast names both ids and
        // the screen stays.
        page.tablesLogout("8");
        assertEquals("Não foi possível sair do sistema de mesas 8 - 7", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tables).getNextStartedActivity());

        // Queues a new order, so the polling that resumes on the orders screen has something to
        // deliver.
        serviceData("invoice.1001.state=new");
        page.tablesLogout("7");
        // Leaving tables sets the mode back to 1 and keeps the key store that the orders polling
        // needs.
        assertEquals(1, stored().getStoreTables());
        assertEquals("chave7", stored().getKeyStore());
        main = (MainActivity) next(tables);
        WebView orders = web(main, R.id.wv_invoices);
        assertEquals("https://api.store-service.example/api/wvinvoices?store=7&authKey=chave7&version=6&strict=1", shadowOf(orders).getLastLoadedUrl());
        await(() -> shadowOf(orders).getLastEvaluatedJavascript() != null);
        // The pending order reaches the page through newInvoices, keyed by its id.
        assertTrue(shadowOf(orders).getLastEvaluatedJavascript().startsWith("newInvoices({\"1001\""));
    }

    @Test
    public void tablesMenuAndBackButton() {
        storeLogin(2, 0);
        TablesActivity tables = start(TablesActivity.class);
        shadowOf(tables).clickMenuItem(R.id.delivery_return);
        // The return menu item asks the page to log out, passing the store id and password.
        assertEquals("javascript:tables_logout(7,'senha7')", shadowOf((WebView) web(tables, R.id.wv_tables)).getLastLoadedUrl());

        tables.onBackPressed();
        assertEquals("Pressione voltar novamente para fechar o App", ShadowToast.getTextOfLatestToast());
        later(2000);
        // This press comes 2 s after the first and doesn't close, yet the next one, 1 s later,
        // does. Counted from the first press, 3 s would also be too late, so the press at 2 s must
        // start a new window of more than 1 s and less than 2 s.
        tables.onBackPressed();
        assertFalse(tables.isFinishing());
        later(1000);
        tables.onBackPressed();
        assertTrue(tables.isFinishing());

        shadowOf(tables).clickMenuItem(R.id.table_exit);
        assertEquals("Saindo...", ShadowToast.getTextOfLatestToast());
        // The exit comes between 0.9 s and 1 s after the toast.
        assertFalse(exitsWithin(900));
        assertTrue(exitsWithin(100));
    }
}
