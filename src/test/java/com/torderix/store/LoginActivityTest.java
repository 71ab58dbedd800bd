/*
 * Tests LoginActivity's WebView page. The login call from its script bridge stores the store's row
 * and opens the orders screen after three seconds, and links either stay in the page or open
 * outside it.
 */
package com.torderix.store;

import android.content.Intent;
import android.webkit.WebView;

import com.torderix.store.utils.Auth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void pageLoginStoresRowWithPrinterDefaultsAndOpensOrders() {
        // An older row with auto-print on is stored first, so the checks below show that login
        // replaces it rather than adding a second row.
        storeLogin(1, 1);
        LoginActivity login = start(LoginActivity.class);
        WebView wv = web(login, R.id.wv_login);
        assertEquals("https://app.example/api/wvlogin", shadowOf(wv).getLastLoadedUrl());
        LoginActivity.JavaScriptInterface page = (LoginActivity.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("AndroidFunction");
        // The arguments are store, password, title, tables and keystore, all passed as strings.
        page.appLogin("7", "senha7", "Pizzaria Exemplo", "1", "chave7");

        assertEquals(1, db.getAuth("1").size());
        Auth a = stored();
        assertEquals(7, a.getStore());
        assertEquals("senha7", a.getAuth_key());
        assertEquals("chave7", a.getKeyStore());
        assertEquals("Pizzaria Exemplo", a.getTitle());
        assertEquals(1, a.getStoreTables());
        // Login resets auto-print to 0, while the printer settings 201, 48 and 32 are kept.
        assertEquals(0, a.getAutoprint());
        assertEquals(201, a.getResolution());
        assertEquals(48, a.getWidth());
        assertEquals(32, a.getChars());
        assertEquals(1, a.getStrict());
        opensAfter(login, 3000, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void linksOffTheAppHostOpenOutsideAndContactLinksOpenApps() {
        LoginActivity login = start(LoginActivity.class);
        WebView wv = web(login, R.id.wv_login);
        // Host matching ignores case: the uppercase app host still loads in the WebView and starts
        // nothing.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "HTTPS://APP.EXAMPLE/cadastro"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://outro.example/"));
        assertEquals("https://outro.example/", shadowOf(login).getNextStartedActivity().getDataString());

        LoginActivity.JavaScriptInterface page = (LoginActivity.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("AndroidFunction");
        page.wppsend();
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().startsWith("whatsapp://send?phone=550000000000"));
        page.mailSend();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:cadastro@app.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // From here on, a start with no matching activity throws, so the last call passes only if
        // the bridge copes with there being no app to open the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.wppsend();
    }
}
