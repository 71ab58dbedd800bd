/*
 * Stand-in for the store's order service (https://app.example/api/ and
 * https://api.store-service.example/api/), which can't be had here. It keeps stores and their
 * orders in a properties file (see stores.properties beside this folder) and answers the four
 * form-encoded POSTs that the app makes, from that data, over HTTPS on port 443 of this machine.
 * The JVM's key store (javax.net.ssl.keyStore) holds its certificate.
 */
package example.storeservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;

public class StoreService {
    private static HttpsServer server;
    private static Path data;

    /**
     * Serves the stores and orders of the data file, starting the server on the first call.
     */
    public static synchronized void start(Path dataFile) throws Exception {
        data = dataFile;
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/api/", StoreService::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body;
        try {
            body = answer(call, form).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to one call; a wrong key, an unknown store or an unknown invoice gets result 0.
     */
    static synchronized JSONObject answer(String call, Map<String, String> form) throws IOException, JSONException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        String store = form.get("store");
        String key = "wvsplash".equals(call) ? "authKey" : "keystore";
        JSONObject refused = new JSONObject().put("result", 0);
        if (store == null || !form.containsKey("authKey") || !form.get("authKey").equals(p.getProperty("store." + store + "." + key))) {
            return refused;
        }
        String invoice = "invoice." + form.get("invoice") + ".";
        switch (call) {
            case "wvsplash":
                return new JSONObject().put("result", 1).put("data", new JSONObject()
                        .put("title", p.getProperty("store." + store + ".title"))
                        .put("tables", p.getProperty("store." + store + ".tables", "0")));
            case "invoices":
                JSONObject orders = new JSONObject();
                for (String name : new TreeSet<>(p.stringPropertyNames())) {
                    String id = name.replaceFirst("^invoice\\.([^.]+)\\.state$", "$1");
                    if (!id.equals(name) && store.equals(p.getProperty("invoice." + id + ".store")) && "new".equals(p.getProperty(name))) {
                        orders.put(id, new JSONObject()
                                .put("customer", p.getProperty("invoice." + id + ".customer"))
                                .put("total", p.getProperty("invoice." + id + ".total")));
                        p.setProperty(name, "sent");
                    }
                }
                save(p);
                return orders.length() == 0 ? new JSONObject().put("result", 1) : new JSONObject().put("result", 2).put("data", orders);
            case "wvprint":
            case "wvinvoiceupdate":
                if (!store.equals(p.getProperty(invoice + "store"))) {
                    return refused;
                }
                if (call.equals("wvprint")) {
                    return new JSONObject().put("invoice", ticket(p, store, form.get("invoice"), Integer.parseInt(form.get("chars"))));
                }
                p.setProperty(invoice + "state", "finished");
                save(p);
                return new JSONObject().put("result", 1);
            default:
                return refused;
        }
    }

    /**
     * The order's ticket in the printer's formatted text, laid out for chars characters per line.
     */
    private static String ticket(Properties p, String store, String id, int chars) {
        String invoice = "invoice." + id + ".";
        String line = "[L]" + "-".repeat(chars) + "\n";
        StringBuilder t = new StringBuilder("[C]<b>" + p.getProperty("store." + store + ".title") + "</b>\n")
                .append("[C]Pedido <b>").append(id).append("</b>\n")
                .append("[L]Cliente: ").append(p.getProperty(invoice + "customer")).append("\n")
                .append(line);
        for (String item : p.getProperty(invoice + "items", "").split(";")) {
            String[] namePrice = item.split("\\|", 2);
            String name = namePrice[0];
            String price = namePrice.length > 1 ? namePrice[1] : "";
            int room = chars - price.length() - 1;
            t.append("[L]").append(name.length() > room ? name.substring(0, Math.max(room, 0)) : name)
                    .append("[R]").append(price).append("\n");
        }
        return t.append(line)
                .append("[L]<b>Total</b>[R]<b>").append(p.getProperty(invoice + "total")).append("</b>\n")
                .toString();
    }

    private static void save(Properties p) throws IOException {
        try (Writer out = Files.newBufferedWriter(data, StandardCharsets.UTF_8)) {
            p.store(out, "Stand-in order service data");
        }
    }
}
