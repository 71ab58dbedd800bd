/*
 * Shows the login web page in a WebView and gives the page a JavaScript bridge named
 * "AndroidFunction" that reports a successful login back to the app. When the page calls appLogin,
 * the single stored Auth row (cod 1) is replaced with the store, keys, title and table flag from
 * the page plus fixed printer defaults, and MainActivity opens three seconds later. The other
 * bridge methods hand off to a messaging app or an email chooser. The WebViewClient keeps links on
 * the login page's scheme and host inside the WebView and passes every other link to the system.
 */
package com.torderix.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torderix.store.utils.Auth;
import com.torderix.store.utils.DatabaseHelper;

public class LoginActivity extends AppCompatActivity {

    public class JavaScriptInterface {
        Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void appLogin(String store, String authKey, String title, String storeTables, String keyStore) {

            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            // Deleting first leaves only the row added below, which SplashActivity and
            // TablesActivity read back with getAuth("1").
            db.delUsers();

            Auth a = new Auth();
            a.setCod(1);
            // A non-numeric store or storeTables makes parseInt throw after delUsers has already
            // run, so no Auth row is left.
            a.setStore(Integer.parseInt(store));
            a.setAuth_key(authKey);
            a.setKeyStore(keyStore);
            a.setTitle(title);
            // These fixed defaults (autoprint 0, resolution 201, width 48, chars 32, strict 1) are
            // copied unchanged when SplashActivity rewrites the row.
            a.setAutoprint(0);
            a.setStoreTables(Integer.parseInt(storeTables));
            a.setResolution(201);
            a.setWidth(48);
            a.setChars(32);
            a.setStrict(1);
            db.addUser(a);

            // JavaScript interface calls run off the main thread, which has no Looper
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Starting the activity and calling finish are posted to the main looper, where they
            // run after a 3000 ms delay.
            mainHandler
                    .postDelayed(() -> {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.finish();
                    }, 3000);

        }

        @JavascriptInterface
        public void wppsend() {
            Intent wppIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("whatsapp://send?phone=550000000000&text=Quero cadastrar minha loja com a Exemplo Delivery"));
            // If no installed app handles the URI, the exception is swallowed and nothing happens.
            try {
                startActivity(wppIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        @JavascriptInterface
        public void mailSend() {

            // ACTION_SENDTO with mailto data narrows the chooser to mail apps.
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse("mailto:cadastro@app.example"));
            startActivity(Intent.createChooser(mailIntent, "Cadastro Exemplo Delivery"));

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);
        actionBar.setIcon(R.drawable.ic_app_icon);

        WebView wvLogin = findViewById(R.id.wv_login);
        wvLogin.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvLogin.loadUrl("https://app.example/api/wvlogin");
        wvLogin.getSettings().setJavaScriptEnabled(true);
        wvLogin.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
        wvLogin.setWebViewClient(new WebViewClient() {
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

    /**
     * Only scheme and host are compared, ignoring case and path, so any page on the same host over
     * the same scheme stays inside the WebView.
     */
    private boolean isAppPage(Uri uri) {
        Uri base = Uri.parse("https://app.example/api/wvlogin");
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

}
