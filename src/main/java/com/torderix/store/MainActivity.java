/*
 * Runs the store's order screen: it loads the order page into a WebView using the locally stored
 * login row, polls the service every 30 seconds for new orders, and prints order tickets on a
 * Bluetooth ESC/POS printer. A static Timer drives CheckInvoices, whose response pushes new orders
 * into the page through JavaScript and, with auto-print on, passes the first order to printTicket,
 * which fetches its ticket text and hands it to printBluetooth. The page calls back through
 * JavaScriptInterface to print, or to change printer settings, password or strict mode; each
 * change rewrites the single stored row with code 1 from the activity's fields. Every request
 * reads store and keystore, which onCreate sets, and all of them go through one Volley queue.
 */
package com.torderix.store;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.torderix.store.async.AsyncBluetoothEscPosPrint;
import com.torderix.store.async.AsyncEscPosPrint;
import com.torderix.store.async.AsyncEscPosPrinter;
import com.torderix.store.utils.Auth;
import com.torderix.store.utils.Connectivity;
import com.torderix.store.utils.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Printer chosen in browseBluetoothDevice; null stands for the "Impressora Padrão" entry and
     * is passed as is to AsyncEscPosPrinter.
     */
    BluetoothConnection selectedDevice = null;
    /**
     * keystore is sent as the authKey parameter of every service request and in the page URL,
     * while authKey is only handed to the page's chgPassword and replaced by appUpdatePassword.
     */
    String keystore,authKey,storeTitle;
    /**
     * autoPrint equal to 1 makes CheckInvoices print new orders by itself; printTicket and the
     * fourth failed print attempt set it to 0 for this session.
     */
    Integer store,autoPrint;
    Menu menu;
    Integer versionCode = BuildConfig.VERSION_CODE;
    String versionName = BuildConfig.VERSION_NAME;
    /**
     * Printer resolution, width and characters per line, passed to AsyncEscPosPrinter for every
     * print; prt_chars is also sent to the service so it can lay out the ticket text.
     */
    Integer prt_resolution,prt_width,prt_chars;
    Integer storeTables;
    String BTErrorMsg = "Bluetooth ausente ou desligado. As funções de impressão estarão indisponíveis";
    /**
     * Static attempt counter shared by every printBluetooth call, running from 1 to 4 and shown in
     * the "(n/4)" toast.
     */
    public static int invoicePrintTry = 1;
    Integer strict;
    Boolean firstRun = true;
    /**
     * Static so the schedule outlives a single activity instance within the process; onCreate only
     * schedules polling while timer is null.
     */
    static Timer timer;
    static Timer auxtimer;

    private RequestQueue requestQueue;
    private ValueCallback<Uri[]> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Runs on the Timer's own thread, not the main thread, so it only checks connectivity and
     * starts CheckInvoices; when offline, showMsg swallows any failure to show the toast from this
     * thread.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (Connectivity.isOnline(MainActivity.this)) {
                // Both branches poll; firstRun only records that the first tick has happened.
                if (firstRun) {
                    firstRun = false;
                    CheckInvoices();
                } else {
                    CheckInvoices();
                }
            } else {
                showMsg("Não foi possível conectar ao serviço. Verifique sua conexão com a Internet");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One request queue serves every poll and print of this screen, and stops with it.
        requestQueue = Volley.newRequestQueue(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);
        actionBar.setIcon(R.drawable.ic_app_icon);

        // Processo Principal
        if (Connectivity.isOnline(this)) { // Se Online
            if (!this.chkBlueTooth()) {
                this.showMsg("Bluetooth ausente ou desligado. As funções de impressão não estarão disponíveis");
            }
            // Reads the row with code "1" written at login or by the settings methods below; at
            // least one row must exist, since get(0) is called without a size check.
            DatabaseHelper database = new DatabaseHelper(getApplicationContext());
            List<Auth> auths = database.getAuth("1");
            this.store = auths.get(0).getStore();
            this.authKey = auths.get(0).getAuth_key();
            this.keystore = auths.get(0).getKeyStore();
            this.storeTitle = auths.get(0).getTitle();
            this.autoPrint = auths.get(0).getAutoprint();
            this.storeTables = auths.get(0).getStoreTables();
            this.prt_resolution = auths.get(0).getResolution();
            this.prt_width = auths.get(0).getWidth();
            this.prt_chars = auths.get(0).getChars();
            this.strict = auths.get(0).getStrict();

            // Webview Pedidos
            WebView wv = findViewById(R.id.wv_invoices);
            wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
            wv.setWebViewClient(invoiceWebViewClient());
            wv.setWebChromeClient(new MyWebChromeClient());
            // The page is loaded once per screen with store, keystore, the build's version code
            // and strict as query parameters, so a later change to strict reaches the page only on
            // the next load.
            wv.loadUrl("https://api.store-service.example/api/wvinvoices?store="+this.store+"&authKey="+this.keystore+"&version="+this.versionCode+"&strict="+this.strict);

            // Iniciando Sistema de Varredura
            if (timer == null && auxtimer == timer) {
                timer = new Timer();
                auxtimer = timer;
                timer.scheduleAtFixedRate(timerTask, 0, 30000);
            }
        } else { // Sem net
            // Offline at start: the alert stays up for 10 seconds, then the activity finishes and
            // the process exits.
            Handler handler = new Handler();
            showAlert("Conexão com a Internet","Não foi possível conectar ao serviço. Verifique sua conexão com a Internet");
            handler.postDelayed(() -> {
                finish();
                System.exit(0);
            }, 10000);
        }
    }

    @Override
    protected void onDestroy() {
        // The polling belongs to the screen that started it: it stops with that screen, so the
        // next orders screen starts its own.
        if (timerTask.cancel()) {
            timer.cancel();
            timer = null;
            auxtimer = null;
        }
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each title is replaced by a SpannableString of its own text, and the Menu is kept so
        // browseBluetoothDevice can later retitle the printer item.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);

        for (int i=0;i<menu.size();i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            mi.setTitle(spanString);
        }

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The superclass result is returned for every item, whether or not the switch handled it.
        boolean ret = super.onOptionsItemSelected(item);

        Handler h = new Handler();
        WebView wv = findViewById(R.id.wv_invoices);
        switch (id) {
            case R.id.menu_set_printer:
                if (!this.chkBlueTooth()) {
                    showAlert("Bluetooth",BTErrorMsg);
                } else {
                    // The Bluetooth actions and exit are posted 500 ms later on the main thread
                    // rather than run inside the menu callback.
                    h.postDelayed(this::browseBluetoothDevice, 500);
                }
                break;
            case R.id.menu_test_printer:
                if (!this.chkBlueTooth()) {
                    showAlert("Bluetooth",BTErrorMsg);
                } else {
                    h.postDelayed(() -> {
                        String prt = this.testPrinter();
                        // Invoice "0" with update 0 prints the sample text without posting any
                        // order update after success.
                        this.printBluetooth(prt, "0", 0);
                    }, 500);
                }
                break;
            case R.id.menu_version:
                AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                alert.setTitle("Versão do Aplicativo Pede Fácil");
                alert.setMessage("Nome da Versão: "+this.versionName+"\nCódigo da Versão: "+this.versionCode+"\n \nPara verificar atualizações de seu aplicativo, toque em Verificar Atualizações");
                alert.setPositiveButton("Verificar Atualizações", (dialog, which) -> gotoPlayStore());
                AlertDialog dialog = alert.create();
                dialog.show();
                break;
            case R.id.menu_logout:
                changeStore();
                break;
            case R.id.menu_config_printer:
                if (!this.chkBlueTooth()) {
                    showAlert("Bluetooth",BTErrorMsg);
                } else {
                    // Hands the current printer values and auto-print flag to the page's
                    // config_printer function, in the order resolution, width, chars, autoPrint.
                    wv.loadUrl("javascript:config_printer("+this.prt_resolution+","+this.prt_width+","+this.prt_chars+","+this.autoPrint+")");
                }
                break;
            case R.id.menu_mesas:
                storeTables();
                break;
            case R.id.menu_password:
                // The store and authKey are embedded in the script as a number and a quoted
                // string.
                wv.loadUrl("javascript:chgPassword("+this.store+",'"+this.authKey+"')");
                break;
            case R.id.menu_exit:
                this.showMsg("Saindo...");
                h.postDelayed(this::systemExit, 500);
                break;
        }
        return ret;
    }

    /* Verifica a Funcionalidade do Bluetooth */
    public boolean chkBlueTooth() {
        // True only when an adapter exists, it is enabled, and the device reports both classic
        // Bluetooth and Bluetooth LE; missing LE alone gives false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        boolean hasBluetooth = getPackageManager().hasSystemFeature("android.hardware.bluetooth");
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            hasBluetooth = false;
        }
        if (bluetoothAdapter.isEnabled()) {
            return hasBluetooth;
        }
        return false;
    }

    /* Seleção da Impressora : Bluetooth */
    public void browseBluetoothDevice() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();
        if (bluetoothDevicesList != null) {
            // Position 0 of the dialog list is the default-printer entry, so paired printers start
            // at position 1: picking position 2 selects bluetoothDevicesList[1].
            String[] bluetoothDevices = new String[bluetoothDevicesList.length + 1];
            bluetoothDevices[0] = "Impressora Padrão";
            int i = 0;
            for(BluetoothConnection bluetoothConnection : bluetoothDevicesList) {
                // Device names are read only before Android 12 (S) or when BLUETOOTH_CONNECT is
                // granted; i advances only when a name is filled in.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothDevices[(i++) + 1] = bluetoothConnection.getDevice().getName();
                }
            }
            alert.setTitle("Selecionar Impressora Bluetooth");
            alert.setItems(bluetoothDevices, (dialog, which) -> {
                int index = which - 1;
                if (index == -1) {
                    this.selectedDevice = null;
                } else {
                    this.selectedDevice = bluetoothDevicesList[index];
                }
                // The chosen name is written into the menu title, for example " Alterar Impressora
                // Padrão" after picking the default entry.
                menu.findItem(R.id.menu_set_printer).setTitle(" Alterar " + bluetoothDevices[which]);
                this.showMsg("Impressora " + bluetoothDevices[which] + " selecionada");
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return;
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            this.showMsg("Sem permissão para gerenciar impressora BlueTooth");
            return;
        } else {
            @SuppressLint("MissingPermission") Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableBtIntent, PERMISSION_BLUETOOTH);
        }
    }

    /* Envio da Impressão */
    public void printBluetooth(String printText, String invoice, Integer update) {
        // Each call, including the retries posted from onError, builds a new printer job from
        // selectedDevice at the time of the call.
        this.showMsg("Tentando Conectar à Impressora (" + invoicePrintTry +"/4)");
        new AsyncBluetoothEscPosPrint(
                this,
                new AsyncEscPosPrint.OnPrintFinished() {
                    @Override
                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                        // Attempts are counted in the static invoicePrintTry. Failures 1 to 3
                        // schedule another try 3 s later, and the fourth turns auto-print off for
                        // this session only, without writing it to the database, and sets the
                        // counter back to 1 for the next print. The counter goes up after the
                        // retry is posted, so the retried calls show 2/4, 3/4 and 4/4.
                        if (invoicePrintTry <= 3) {
                            new Handler().postDelayed(() -> printBluetooth(printText, invoice, update),3000);
                            invoicePrintTry++;
                        } else {
                            autoPrint = 0;
                            invoicePrintTry = 1;
                            showAlert("Verifique a Impressora","A impressão automática foi desativada. Verifique se a impressora está ligada e conectada ao dispositivo");
                        }
                    }

                    @Override
                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                        // Success resets the attempt counter so the next print starts again at
                        // 1/4.
                        invoicePrintTry = 1;
                        // Only update 1 reports the order as printed: the service is told store,
                        // keystore and invoice, and a result of 1 shows the success toast; other
                        // results are silent.
                        if (update == 1) {
                            // The worker thread only enqueues the request; the network call itself
                            // runs in the Volley queue.
                            new Thread(() -> {
                                try {
                                    StringRequest jsonRequest = new StringRequest(Request.Method.POST, "https://api.store-service.example/api/wvinvoiceupdate",
                                            response -> {
                                                try {
                                                    JSONObject jobj = new JSONObject(response);
                                                    Integer result = jobj.getInt("result");
                                                    if (result == 1) {
                                                        showMsg("Pedido finalizado com sucesso");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }, error -> showMsg("Falha ao Conectar ao Serviço " + error))
                                    {
                                        @Override
                                        protected Map<String, String> getParams() throws AuthFailureError {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("store", store.toString());
                                            params.put("authKey", keystore);
                                            params.put("invoice", invoice);
                                            return params;
                                        }
                                        @Override
                                        public String getBodyContentType() {
                                            return "application/x-www-form-urlencoded; charset=UTF-8";
                                        }
                                    };
                                    requestQueue.add(jsonRequest);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }).start();
                        }
                    }
                }
        ).execute(this.getAsyncEscPosPrinter(this.selectedDevice,printText));
    }

    /* Produção Formatação da Impressão */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection, String printText) {
        // Builds a job on the given connection with the stored resolution, width and characters
        // per line.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, this.prt_resolution, this.prt_width, this.prt_chars);
        String startTags = "[C]\n"+"[C]";
        // The ticket is the given text, then a centered empty line and the printbottom drawable at
        // medium density converted to a hex image tag, then blank lines that feed the paper.
        return printer.addTextToPrint(printText + startTags + "<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, this.getApplicationContext().getResources().getDrawableForDensity(R.drawable.printbottom, DisplayMetrics.DENSITY_MEDIUM))+"</img>\n \n \n");
    }

    /* Verifica as Mensagens / Notificações no Sistema */
    public void CheckInvoices() {
        new Thread(() -> {
            try {
                StringRequest jsonRequest = new StringRequest(Request.Method.POST, "https://api.store-service.example/api/invoices",
                        response -> {
                            // Every response re-enables JavaScript and installs a fresh copy of
                            // the same link-handling client before updating the page.
                            final WebView wv = findViewById(R.id.wv_invoices);
                            wv.getSettings().setJavaScriptEnabled(true);
                            wv.setWebViewClient(invoiceWebViewClient());
                            try {
                                JSONObject jobj = new JSONObject(response);
                                Integer result = jobj.getInt("result");
                                // Result 2 means new orders: data is passed as a JavaScript object
                                // literal to newInvoices, and any other result calls noInvoices;
                                // evaluateJavascript needs API 19 (KITKAT), so older devices skip
                                // the page update.
                                if (result == 2) {
                                    JSONObject data = jobj.getJSONObject("data");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        wv.evaluateJavascript("newInvoices("+data+");", null);
                                    }
                                    if (autoPrint == 1) {
                                        this.showMsg("Aguarde... Preparando Impressora");
                                        new Handler().postDelayed(() -> {
                                            try {
                                                // Only the first name returned by data.names() is
                                                // printed, 4 seconds after the response; with data
                                                // {"123":{…},"124":{…}} a single print of the order
                                                // named first is made.
                                                JSONArray invoiceIds = data.names();
                                                this.printTicket(invoiceIds.getString(0),1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        },4000);
                                    }
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    // Each new-order response vibrates for 400 ms and plays the
                                    // notification sound with a newly created MediaPlayer, which is
                                    // released when the sound ends.
                                    v.vibrate(400);
                                    MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.notification);
                                    mp.setOnCompletionListener(MediaPlayer::release);
                                    if (mp.isPlaying()) {
                                        mp.stop();
                                        mp.release();
                                    }
                                    mp.start();
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        wv.evaluateJavascript("noInvoices();", null);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> showMsg("Erro de Conexão com a Internet" + error))
                {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("store", store.toString());
                        params.put("authKey", keystore);
                        return params;
                    }
                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }
                };
                requestQueue.add(jsonRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /* Produz a Comanda */
    public void printTicket(String invoice,Integer update) {
        // Printing needs both network and Bluetooth; without Bluetooth auto-print is turned off
        // for this session so later polls stop trying, but the stored setting is unchanged.
        if (Connectivity.isOnline(this)) {
            if (!this.chkBlueTooth()) {
                this.autoPrint = 0;
                showAlert("Imprimindo Comanda", BTErrorMsg);
            } else {
                new Thread(() -> {
                    try {
                        StringRequest jrq = new StringRequest(Request.Method.POST, "https://api.store-service.example/api/wvprint",
                                response -> {
                                    try {
                                        JSONObject jobj = new JSONObject(response);
                                        // The service returns the ticket as printer-tag text in
                                        // the "invoice" field, which goes straight to
                                        // printBluetooth with the same invoice and update flag.
                                        this.printBluetooth(jobj.getString("invoice"), invoice, update);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A malformed reply is reported with the same
                                        // connection-failure message as a network error.
                                        showMsg("Falha ao Conectar ao Serviço " + e);
                                    }
                                }, error -> showMsg("Falha ao Conectar ao Serviço " + error))
                        {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> params = new HashMap<>();
                                params.put("store", store.toString());
                                params.put("authKey", keystore);
                                params.put("invoice", invoice);
                                // prt_chars goes to the service so the returned lines fit the
                                // printer's characters per line.
                                params.put("chars", prt_chars.toString());
                                return params;
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/x-www-form-urlencoded; charset=UTF-8";
                            }
                        };
                        requestQueue.add(jrq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        } else {
            this.showMsg("Sem conexão com a Internet");
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it asks first, because leaving stops the order
        // notifications.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setTitle("Sair do Aplicativo");
        alert.setMessage("Deseja realmente fechar? Não receberá novas notificações de pedidos.");
        alert.setPositiveButton("Sair", (dialog, which) -> systemExit());
        alert.setNegativeButton("Cancelar", null);
        AlertDialog d = alert.create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /* Simulação de Impressão */
    public String testPrinter() {
        // Uses the printer library's tags: [C] centers a line, and [L] with [R] place two texts at
        // the left and right margins of one line.
        String texto = "[C]<font size='big'><b>Pede Facil</b></font>\n";
        texto += "[C]\n";
        texto += "[L]<b>Margem Esquerda</b>[R]<b>Margem Direita</b>\n";
        return texto+"[C]\n";
    }

    /* Funções Auxiliares */
    private WebViewClient invoiceWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only https links to the service host stay in the WebView (false lets it load
                // them); any other URL is handed to the system with ACTION_VIEW, and true stops
                // the WebView from loading it even if no app can open it.
                Uri uri = Uri.parse(url);
                if ("https".equalsIgnoreCase(uri.getScheme()) && "api.store-service.example".equalsIgnoreCase(uri.getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    private void showMsg(String text) {
        // Called from Timer, worker and main threads alike; any exception while making or showing
        // the toast is dropped.
        try {
            Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Falhas ao exibir o Toast são ignoradas
        }
    }

    private void showAlert(String title, String msg) {
        // A dark dialog with a single dismiss button that only the button can close, since touches
        // outside are ignored.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setNegativeButton("Entendido", null);
        AlertDialog d = alert.create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    private void changeStore() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setTitle("Logout");
        alert.setMessage("Deseja realizar o Logout? Os dados de acesso serão necessários para acessar sua loja.");
        alert.setPositiveButton("Logout", (dialog, which) -> logout());
        alert.setNegativeButton("Cancelar", null);
        alert.create().show();
    }

    private void storeTables() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // storeTables equal to 0 means the store has no table service, so only an information
        // dialog is shown; any other value offers the switch to TablesActivity.
        if (this.storeTables == 0) {
            alert.setTitle("Atendimento Mesas");
            alert.setMessage("Sua loja não possui este serviço cadastrado. Entre em contato com nossa equipe de suporte para maiores informações");
            alert.create().show();
        } else {
            alert.setTitle("Atendimento Mesas");
            alert.setMessage("Para retornar ao gerenciamento, sua senha de cadastro será solicitada... Deseja prosseguir?");
            alert.setPositiveButton("Acessar", (dialog, which) -> tablesLogin());
            alert.create().show();
        }
    }

    public void tablesLogin() {
        // Rewrites the single stored row with code 1, copying every current field but writing 2 as
        // storeTables, then opens TablesActivity and closes this screen.
        DatabaseHelper database = new DatabaseHelper(getApplicationContext());
        database.delUsers();

        Auth auth = new Auth();
        auth.setCod(1);
        auth.setStore(this.store);
        auth.setAuth_key(this.authKey);
        auth.setKeyStore(this.keystore);
        auth.setTitle(this.storeTitle);
        auth.setAutoprint(this.autoPrint);
        auth.setStoreTables(2);
        auth.setResolution(this.prt_resolution);
        auth.setWidth(this.prt_width);
        auth.setChars(this.prt_chars);
        auth.setStrict(this.strict);
        database.addUser(auth);

        startActivity(new Intent(MainActivity.this, TablesActivity.class));
        finish();
    }

    public void gotoPlayStore() {
        // Opens the store listing for this build's application id through ACTION_VIEW.
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
    }

    public void logout() {
        // The toast is built before the row is deleted; after deletion the next start has no
        // stored row, so LoginActivity is opened.
        this.showMsg("Dados de " + storeTitle + " apagados!");
        DatabaseHelper database = new DatabaseHelper(getApplicationContext());
        database.delUsers();
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }

    public void systemExit() {
        // System.exit ends the whole process, which also stops the static Timer without going
        // through the cancel in onDestroy.
        finish();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // An OK result that carries an intent delivers its file; any other result answers the
        // page with null, so its file input can open the chooser again.
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            // Only the data string of the returned intent is used, so at most one file URI reaches
            // the page.
            String path = intent != null && resultCode == RESULT_OK ? intent.getDataString() : null;
            Uri[] results = path != null ? new Uri[]{Uri.parse(path)} : null;
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }

    public class JavaScriptInterface {
        /**
         * The page reaches these methods as window.AndroidFunction; the WebView calls them on its
         * own thread, not the main thread.
         */
        Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void wvmessage(String message) {
            showMsg(message);
        }

        @JavascriptInterface
        public void printInvoice(String invoice, String update) {
            // The update text must be an integer, or Integer.valueOf throws; "1" makes
            // printBluetooth report the order as finished once it prints.
            printTicket(invoice, Integer.valueOf(update));
        }

        @JavascriptInterface
        public void openBrowser(String url) {
            // Any URL the page passes is opened with ACTION_VIEW, without the host check of
            // invoiceWebViewClient.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void appConfigPrinter(String resolution, String width, String chars, String autoprint) {
            // All four values are parsed before anything is written, so a non-numeric value throws
            // and leaves both the fields and the stored row unchanged.
            prt_resolution = Integer.parseInt(resolution);
            prt_width = Integer.parseInt(width);
            prt_chars = Integer.parseInt(chars);
            autoPrint = Integer.parseInt(autoprint);

            // The stored row is replaced rather than updated: delete all, then add one row with
            // code 1 built from the activity's fields, so onCreate reads the new settings next
            // time.
            DatabaseHelper database = new DatabaseHelper(getApplicationContext());
            database.delUsers();

            Auth auth = new Auth();
            auth.setCod(1);
            auth.setStore(store);
            auth.setAuth_key(authKey);
            auth.setKeyStore(keystore);
            auth.setTitle(storeTitle);
            auth.setAutoprint(autoPrint);
            auth.setStoreTables(storeTables);
            auth.setResolution(prt_resolution);
            auth.setWidth(prt_width);
            auth.setChars(prt_chars);
            auth.setStrict(strict);
            database.addUser(auth);
        }

        @JavascriptInterface
        public void appUpdatePassword(String newpass) {
            // Only authKey changes; keystore, which every request sends, stays as it was.
            authKey = newpass;
            DatabaseHelper database = new DatabaseHelper(getApplicationContext());
            database.delUsers();

            Auth auth = new Auth();
            auth.setCod(1);
            auth.setStore(store);
            auth.setAuth_key(newpass);
            auth.setKeyStore(keystore);
            auth.setTitle(storeTitle);
            auth.setAutoprint(autoPrint);
            auth.setStoreTables(storeTables);
            auth.setResolution(prt_resolution);
            auth.setWidth(prt_width);
            auth.setChars(prt_chars);
            auth.setStrict(strict);
            database.addUser(auth);
        }

        @JavascriptInterface
        public void wppsend(String number, String username, String invoice) {
            // The phone number gets the prefix 55 and the message is placed after "text=" as
            // built, without URL encoding; if no app handles the URI, nothing happens.
            String msg = "Olá, "+username+", recebemos seu pedido de número "+invoice;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=55"+number+"&text="+msg));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        @JavascriptInterface
        public void strict(String tp) {
            // The new value is kept for this session and persisted, but the page URL built in
            // onCreate carries it only on the next start.
            strict = Integer.parseInt(tp);

            DatabaseHelper database = new DatabaseHelper(getApplicationContext());
            database.delUsers();

            Auth auth = new Auth();
            auth.setCod(1);
            auth.setStore(store);
            auth.setAuth_key(authKey);
            auth.setKeyStore(keystore);
            auth.setTitle(storeTitle);
            auth.setAutoprint(autoPrint);
            auth.setStoreTables(storeTables);
            auth.setResolution(prt_resolution);
            auth.setWidth(prt_width);
            auth.setChars(prt_chars);
            auth.setStrict(strict);
            database.addUser(auth);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Only one page callback is kept: an earlier pending one is answered with null first, so
         * that file input is not left waiting, and onActivityResult answers this one.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;
            // Open select image chooser
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Only JPEG images are offered, and the result returns under FILECHOOSER_RESULTCODE.
            i.setType("image/jpeg");
            MainActivity.this.startActivityForResult(Intent.createChooser(i, "Selecionar Imagem"), FILECHOOSER_RESULTCODE);
            return true;
        }
    }

    // *************************************************************
    // ------------ Required Permissions for the App ---------------
    // *************************************************************

    public static final int PERMISSION_BLUETOOTH = 1;
    /**
     * Request codes numbered from 1; PERMISSION_BLUETOOTH is the code passed to
     * startActivityForResult when Bluetooth must be turned on.
     */
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    public static final int FOREGROUND_SERVICE = 5;
    public static final int ACCESS_NETWORK_STATE = 6;
    public static final int INTERNET = 7;
    public static final int VIBRATE = 8;
    public static final int CAMERA = 9;
    public static final int READ_EXTERNAL_STORAGE = 10;
    public static final int WRITE_EXTERNAL_STORAGE = 11;

    // *************************************************************

}
