/*
 * Picks the first screen at launch. When offline, it shows a dialog and exits the process after 15
 * seconds. When getAuth("1") returns null, it opens LoginActivity after 5 seconds. Otherwise it
 * posts store and authKey to the wvsplash endpoint with Volley. On result 1 the app opens
 * TablesActivity or refreshes the stored row and opens MainActivity; any other result sends the
 * user back to LoginActivity after 8 seconds. The store field and the response fields carry values
 * from onCreate into the Volley callbacks and getParams.
 */
package com.torderix.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torderix.store.utils.Auth;
import com.torderix.store.utils.Connectivity;
import com.torderix.store.utils.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds the server's result code; only 1 counts as an accepted login.
     */
    Integer loginResult = 0;
    /**
     * Base address; the endpoint name is appended to it.
     */
    String url = "https://app.example/api/";
    String varTables;
    String storeTitle;
    Integer store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);
        actionBar.setIcon(R.drawable.ic_app_icon);

        try {
            // The no-argument Handler binds to the thread running onCreate, the main thread, so
            // every delayed navigation below runs there.
            final Handler splashHandler = new Handler();

            if (Connectivity.isOnline(SplashActivity.this)) {

                // Verifica se existe Auth
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                // Only a null result counts as not authenticated; the other branch reads element 0
                // directly.
                List<Auth> chkAuth = db.getAuth("1");

                if (chkAuth == null) {
                    // Auth não encontrada, envia p/ LoginActivity
                    showMsg("O dispositivo ainda não foi autenticado");
                    splashHandler.postDelayed(() -> {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    }, 5000);

                } else {
                    // Auth encontrada, setar as variaveis para enviar/buscar na API
                    store = chkAuth.get(0).getStore();

                    // The thread only builds and enqueues the request. Volley does the network
                    // work on its own threads and delivers both listeners on the main thread,
                    // which is why the listeners can show toasts and post to splashHandler
                    // directly.
                    new Thread(() -> {
                        try {
                            RequestQueue requestQueue = Volley.newRequestQueue(SplashActivity.this);
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "wvsplash",
                                    response -> {
                                        try {
                                            JSONObject obj = new JSONObject(response);
                                            // A missing or non-numeric "result" throws
                                            // JSONException, which is handled by the catch below.
                                            loginResult = obj.getInt("result");

                                            if (loginResult == 1) {
                                                // LOGIN OK > Obtem valores do json
                                                JSONObject data = obj.getJSONObject("data");
                                                storeTitle = data.getString("title");
                                                varTables = data.getString("tables");

                                                // TablesActivity opens only when the stored flag is
                                                // 2 and the server sends "1". For example, stored 2
                                                // with server "1" opens tables. Stored 2 with server
                                                // "0" opens MainActivity and stores 0. Stored 1 with
                                                // server "1" opens MainActivity and stores 1. On the
                                                // tables path the stored row, title included, is
                                                // left unchanged.
                                                if ((chkAuth.get(0).getStoreTables() == 2) && (varTables.equals("1"))) {
                                                    // Existe o DB P2, usuário ativo e mesas marcadas
                                                    showMsg("Aguarde " + storeTitle + ", Acessando sistema de Mesas!");

                                                    splashHandler.postDelayed(() -> {
                                                        startActivity(new Intent(SplashActivity.this, TablesActivity.class));
                                                        finish();
                                                    }, 3000);

                                                } else {
                                                    // Loga normalmente se o user não usar o P2 ou atualmente não tem mesas
                                                    showMsg("Aguarde " + storeTitle + ", Acessando sua loja!");

                                                    // Reescreve (refresh) o BD local para atualizar o Title
                                                    db.delUsers();
                                                    // chkAuth was read before delUsers, so the old
                                                    // values are still in memory. Only title and
                                                    // storeTables come from the server; keys and printer
                                                    // settings carry over.
                                                    Auth auth = new Auth();
                                                    auth.setCod(1);
                                                    auth.setStore(store);
                                                    auth.setAuth_key(chkAuth.get(0).getAuth_key());
                                                    auth.setKeyStore(chkAuth.get(0).getKeyStore());
                                                    auth.setTitle(storeTitle);
                                                    auth.setAutoprint(chkAuth.get(0).getAutoprint());
                                                    auth.setStoreTables(Integer.parseInt(varTables));
                                                    auth.setResolution(chkAuth.get(0).getResolution());
                                                    auth.setWidth(chkAuth.get(0).getWidth());
                                                    auth.setChars(chkAuth.get(0).getChars());
                                                    auth.setStrict(chkAuth.get(0).getStrict());
                                                    db.addUser(auth);

                                                    splashHandler.postDelayed(() -> {
                                                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                                        finish();
                                                    }, 3000);

                                                }

                                            } else {
                                                // Any result other than 1 lands here. The dialog
                                                // ignores outside touches, and LoginActivity opens
                                                // after 8000 ms whatever the user does.
                                                showAlert("Senha Incorreta", "A senha de acesso foi alterada. Por favor, aguarde para informar os novos dados de acesso.");
                                                splashHandler.postDelayed(() -> {
                                                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                                                    finish();
                                                }, 8000);
                                            }
                                        } catch (JSONException e) {
                                            // Malformed JSON or a missing key is shown like a
                                            // failed call: no navigation follows, so the splash
                                            // screen stays up.
                                            e.printStackTrace();
                                            showMsg("Falha ao Conectar ao Serviço " + e);
                                        }
                                    },
                                    error -> {
                                        // Network or HTTP errors only show a toast; no navigation
                                        // follows.
                                        showMsg("Falha ao Conectar ao Serviço " + error);
                                    }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("store", store.toString());
                                    params.put("authKey", chkAuth.get(0).getAuth_key());
                                    return params;
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/x-www-form-urlencoded; charset=UTF-8";
                                }
                            };
                            requestQueue.add(stringRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                }
            } else {
                // Não está online
                showAlert("Sem Conexão", "Não foi possível conectar ao serviço. Verifique sua conexão com a Internet.");

                // After 15 s the activity finishes and System.exit ends the whole process.
                splashHandler.postDelayed(() -> {
                    finish();
                    System.exit(0);
                }, 15000);

            }

        } catch (Exception e) {
            // Covers only the synchronous part of onCreate; exceptions thrown later inside the
            // Volley listeners are not caught here.
            showMsg(e.toString());
        }
    }

    private void showMsg(String msg) {
        Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        AlertDialog dialog = builder.create();
        // The dialog can still be dismissed with the back button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
