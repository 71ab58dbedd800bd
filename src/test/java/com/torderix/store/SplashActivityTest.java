/*
 * Robolectric tests of the splash screen's start-up paths: no network, no saved login, an accepted
 * login opening orders or tables, a password the service rejects, and a service that fails. Each
 * test arranges the saved login and the service data through AppTestBase helpers, starts
 * SplashActivity, then checks dialogs, toasts, the saved store fields and the next activity after
 * the timed delays.
 */
package com.torderix.store;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import example.storeservice.StoreService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void offlineShowsAlertAndLeavesAfter15Seconds() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the activity sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = start(SplashActivity.class);
        assertEquals("Sem Conexão", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The two checks together place the exit between 14.9 s and 15 s after start.
        assertFalse(exitsWithin(14900));
        assertTrue(exitsWithin(100));
        assertTrue(splash.isFinishing());
        // The app closes without opening any other screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutLoginOpensLoginAfter5Seconds() {
        SplashActivity splash = start(SplashActivity.class);
        assertEquals("O dispositivo ainda não foi autenticado", ShadowToast.getTextOfLatestToast());
        opensAfter(splash, 5000, LoginActivity.class);
    }

    @Test
    public void acceptedLoginOpensOrdersAndRefreshesTitle() throws Exception {
        // The saved login starts in tables mode 2, but the service reports tables=0, so the later
        // check proves the service reply overwrites the saved mode.
        storeLogin(2, 1);
        serviceData("store.7.tables=0");
        SplashActivity splash = start(SplashActivity.class);
        // The greeting depends on the service reply, so the test waits for it instead of asserting
        // at once; the switch to orders follows 3 s later.
        await(() -> ShadowToast.showedToast("Aguarde Pizzaria Exemplo, Acessando sua loja!"));
        later(3000);
        assertTrue(next(splash) instanceof MainActivity);
        assertEquals("Pizzaria Exemplo", stored().getTitle());
        assertEquals(0, stored().getStoreTables());
        assertEquals(1, stored().getAutoprint());
        assertEquals("chave7", stored().getKeyStore());
    }

    @Test
    public void storedTablesModeOpensTables() throws Exception {
        // With no tables override in the service data, the saved mode 2 stays and sends the app to
        // the tables screen.
        storeLogin(2, 0);
        SplashActivity splash = start(SplashActivity.class);
        await(() -> ShadowToast.showedToast("Aguarde Pizzaria Exemplo, Acessando sistema de Mesas!"));
        later(3000);
        assertTrue(next(splash) instanceof TablesActivity);
        assertEquals(2, stored().getStoreTables());
    }

    @Test
    public void changedPasswordOpensLoginAfter8Seconds() throws Exception {
        storeLogin(1, 0);
        // The service now expects a different auth key than the saved one, which leads to the
        // Senha Incorreta dialog.
        serviceData("store.7.authKey=outra");
        SplashActivity splash = start(SplashActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Senha Incorreta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        opensAfter(splash, 8000, LoginActivity.class);
    }

    @Test
    public void serviceErrorIsToasted() throws Exception {
        storeLogin(1, 0);
        // Pointing the service at a data file that doesn't exist makes its request fail.
        StoreService.start(Paths.get("target/no-such-file"));
        start(SplashActivity.class);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Falha ao Conectar ao Serviço"));
    }
}
