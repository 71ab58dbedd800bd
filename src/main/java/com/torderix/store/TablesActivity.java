/*
 * Hosts the store's tables web page in a WebView, loaded with the stored store number and authKey
 * in the query string. onCreate copies the Auth row into fields, and tablesLogout later reuses
 * those fields to rewrite the row with storeTables 1 before switching to MainActivity. The
 * "delivery_return" menu item calls the page's tables_logout function. The page also has the
 * bridge, so it can call tablesLogout or show toasts. Leaving with back needs two presses within 2
 * seconds; the exit menu item ends the process.
 */
package com.torderix.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torderix.store.utils.Auth;
import com.torderix.store.utils.Connectivity;
import com.torderix.store.utils.DatabaseHelper;

import java.util.List;

public class TablesActivity extends AppCompatActivity {

    String url = "https://app.example/api/";
    Integer store;
    Integer storeTables;
    String authKey;
    String keystore;
    String storeTitle;

    public class JavaScriptInterface {
        Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void tablesLogout(String store) {
            // The string is parsed and compared numerically with the stored store number, the
            // Integer being unboxed, so the exchange happens only for the store loaded in
            // onCreate.
            if (Integer.parseInt(store) == TablesActivity.this.store) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.delUsers();

                Auth a = new Auth();
                a.setCod(1);
                a.setStore(TablesActivity.this.store);
                a.setAuth_key(authKey);
                a.setKeyStore(keystore);
                a.setTitle(storeTitle);
                // These fields are filled in onCreate, so the rewritten row keeps the keys and
                // printer settings unchanged.
                a.setAutoprint(autoPrint);
                // Storing 1 means SplashActivity's check, which needs 2, opens MainActivity on the
                // next launch.
                a.setStoreTables(1);
                a.setResolution(prt_resolution);
                a.setWidth(prt_width);
                a.setChars(prt_chars);
                a.setStrict(strict);
                db.addUser(a);

                Intent intent = new Intent(TablesActivity.this, MainActivity.class);
                TablesActivity.this.startActivity(intent);
                TablesActivity.this.finish();

            } else {
                showMsg("Não foi possível sair do sistema de mesas " + Integer.parseInt(store) + " - " + TablesActivity.this.store);
            }
        }

        @JavascriptInterface
        public void wvmessage(String cmd) {
            showMsg(cmd);
        }

    }

    /**
     * Set by the first back press and cleared 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tables);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);
        actionBar.setIcon(R.drawable.ic_app_icon);

        // onCreate does not return here, so the page still loads during the 10 s before the
        // process exits.
        if (!Connectivity.isOnline(TablesActivity.this)) {
            final Handler handler = new Handler();
            showMsg("Não foi possível conectar ao serviço. Verifique sua conexão com a Internet");
            handler.postDelayed(() -> {
                finish();
                System.exit(0);
            }, 10000);
        }

        // Select variaveis de Auth
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // Requires a stored row with cod 1; get(0) throws if the list is empty.
        List<Auth> chkAuth = db.getAuth("1");
        store = chkAuth.get(0).getStore();
        authKey = chkAuth.get(0).getAuth_key();
        keystore = chkAuth.get(0).getKeyStore();
        storeTitle = chkAuth.get(0).getTitle();
        autoPrint = chkAuth.get(0).getAutoprint();
        storeTables = chkAuth.get(0).getStoreTables();

        // Prt Adv Conf
        prt_resolution = chkAuth.get(0).getResolution();
        prt_width = chkAuth.get(0).getWidth();
        prt_chars = chkAuth.get(0).getChars();
        strict = chkAuth.get(0).getStrict();

        WebView wvTables = findViewById(R.id.wv_tables);
        wvTables.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // For example, store 12 and authKey "k" give url + "wvtables?store=12&authKey=k". The key
        // is appended as is.
        wvTables.loadUrl(url + "wvtables" + "?store=" + store + "&authKey=" + authKey);
        wvTables.getSettings().setJavaScriptEnabled(true);
        wvTables.addJavascriptInterface(new TablesActivity.JavaScriptInterface(this), "AndroidFunction");
        wvTables.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                Uri uri = Uri.parse(target);
                if (isAppPage(uri)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });

    }

    private boolean isAppPage(Uri uri) {
        // Same check as in LoginActivity, but against the API base, so every page on that host
        // stays inside the WebView.
        Uri base = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    // Sai somente ao pressionar voltar duas vezes em menos de 2 segundos
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {

            // Reached only on a second press inside the 2 s window; the superclass handling closes
            // the activity.
            super.onBackPressed();

            return;
        }
        this.doubleBackToExitPressedOnce = true;
        showMsg("Pressione voltar novamente para fechar o App");
        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    private void showMsg(String msg) {
        try {
            Toast.makeText(TablesActivity.this, msg, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tables_activity, menu);

        // Each title is re-set as a SpannableString with the same text.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            CharSequence menuTitleString = menuItem.getTitle();
            SpannableString menuTitle = new SpannableString(menuTitleString.toString());
            menuItem.setTitle(menuTitle);
        }

        // The inflated menu is kept in a field.
        this.menu = menu;
        return true;
    }

    Menu menu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The superclass result is returned for every item, whichever case runs.
        boolean ret = super.onOptionsItemSelected(item);
        final Handler handler = new Handler();

        switch (id) {

            case R.id.delivery_return:
                WebView wv = findViewById(R.id.wv_tables);
                // With store 12 and key "abc", the WebView runs
                // "javascript:tables_logout(12,'abc')", calling the page's own logout function.
                wv.loadUrl("javascript:tables_logout(" + store + ",'" + authKey + "')");
                break;

            case R.id.table_exit:
                showMsg("Saindo...");
                // After 1000 ms the activity finishes and System.exit ends the process.
                handler.postDelayed(() -> {
                    finish();
                    System.exit(0);
                }, 1000);
                break;
        }
        return ret;
    }

    // Prt Advanced Conf
    Integer prt_resolution;
    Integer prt_width;
    Integer prt_chars;
    Integer strict;
    Integer autoPrint;
}
