/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test the order service
 * restarts on a data file rewritten to the same contents, the static controller map and recorded
 * sound are cleared, and the media player records each sound it is given. After each test
 * MainActivity's static timers and print counter are reset. Subclasses seed the login row with
 * storeLogin, start activities with start, follow screen changes with next, advance app time with
 * later or exitsWithin, and wait for background work with await, while pairPrinters and printed
 * set up Bluetooth printers and capture what reaches them.
 */
package com.torderix.store;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.torderix.store.utils.Auth;
import com.torderix.store.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import example.storeservice.StoreService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in order service, whose data file each test starts afresh:
 * store 7 (password senha7, keystore chave7, with tables) and its order 1001, already sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every startService call rewrites this file, so data added by serviceData lasts for one test
     * only.
     */
    static final Path DATA = Paths.get("target/test-stores.properties");
    /**
     * Opened on the Robolectric application, so it is the same database the activities read and
     * write.
     */
    final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * The last data source handed to the media player, set by the provider registered in
     * startService. It stays null until a sound is loaded.
     */
    static DataSource sound;
    /**
     * Lets next() find the controller of the activity it leaves, so it can destroy it as Android
     * would. The map is static, so it is cleared before each test.
     */
    static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    @Before
    public void startService() throws Exception {
        // writeString replaces the whole file here, so each test starts with exactly store 7 and
        // order 1001.
        Files.writeString(DATA, "store.7.authKey=senha7\nstore.7.keystore=chave7\nstore.7.title=Pizzaria Exemplo\n"
                + "store.7.tables=1\ninvoice.1001.store=7\ninvoice.1001.state=sent\ninvoice.1001.customer=Maria\n"
                + "invoice.1001.items=2 x Pizza Grande Calabresa Especial|90,00;1 x Suco|8,00\ninvoice.1001.total=98,00\n");
        StoreService.start(DATA);
        CONTROLLERS.clear();
        sound = null;
        // Each media source the app opens is recorded in sound and reported as 500 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sound = source;
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @After
    public void stopTimer() {
        if (MainActivity.timer != null) {
            MainActivity.timer.cancel();
        }
        MainActivity.timer = null;
        MainActivity.auxtimer = null;
        MainActivity.invoicePrintTry = 1;
    }

    /** Stores the login row as the login page leaves it, with the given tables and auto-print. */
    void storeLogin(int tables, int autoprint) {
        // Row code 1 is the one stored() and getAuth("1") read. The title differs from the
        // service's so tests can see whether login replaces it. 201, 48, 32 and strict 1 are the
        // printer and strict values the tests expect to find kept.
        Auth a = new Auth();
        a.setCod(1);
        a.setStore(7);
        a.setAuth_key("senha7");
        a.setKeyStore("chave7");
        a.setTitle("Título antigo");
        a.setAutoprint(autoprint);
        a.setStoreTables(tables);
        a.setResolution(201);
        a.setWidth(48);
        a.setChars(32);
        a.setStrict(1);
        db.addUser(a);
    }

    /** Adds to the service's data; a later line wins over an earlier one. */
    static void serviceData(String lines) throws Exception {
        // APPEND keeps the lines written by startService. For example,
        // serviceData("invoice.1001.state=new") turns order 1001 from sent to new.
        Files.writeString(DATA, lines + "\n", StandardOpenOption.APPEND);
    }

    Auth stored() {
        // Returns the first row with code 1. getAuth returns null once that row is deleted, as
        // happens after logout.
        return db.getAuth("1").get(0);
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume, as a real launch would.
        return keep(Robolectric.buildActivity(type));
    }

    private static <T extends Activity> T keep(ActivityController<T> controller) {
        T activity = controller.setup().get();
        CONTROLLERS.put(activity, controller);
        return activity;
    }

    /** Starts the activity that the given one started, then, as Android does, destroys the given one if it is finishing. */
    static Activity next(Activity from) {
        // Taking the intent consumes it, so a second call on the same activity needs another
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // The started activity is built with the intent itself, so its extras and data reach it.
        Activity activity = keep(Robolectric.buildActivity(ReflectionHelpers.loadClass(from.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        if (from.isFinishing()) {
            CONTROLLERS.remove(from).pause().stop().destroy();
        }
        return activity;
    }

    /** Checks that the activity starts one of the given type only once the delay has passed. */
    static void opensAfter(Activity from, long millis, Class<? extends Activity> type) {
        // For example, with 3000 ms: 2900 ms pass with no activity started, then 100 ms more must
        // start it. peek leaves the intent in place for next() to take.
        later(millis - 100);
        assertNull(shadowOf(from).peekNextStartedActivity());
        later(100);
        assertTrue(type.isInstance(next(from)));
    }

    static void later(long millis) {
        // Runs every main-looper task that falls due within that span of app time, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the app's delayed tasks for the given time, and tells whether the app ended its process. */
    static boolean exitsWithin(long millis) {
        // checkPermission allows everything else, while System.exit turns into a SecurityException
        // that leaves idleFor. The manager is removed in finally either way, and any
        // SecurityException in that span counts as an exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            later(millis);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Lets the service's answers and the print tasks reach the main thread until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms real sleep, about 10 seconds in all. Each sleep is
        // followed by running what worker threads posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static WebView web(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Bluetooth on, with these paired printers, and leave to connect to them, as Android 12 and later give it. */
    static BluetoothDevice[] pairPrinters(String... names) {
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Addresses end in 50, 51 and so on, one per name, so up to ten names get distinct
            // addresses.
            devices[i] = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(devices[i]).setName(names[i]);
            // BluetoothClass is built through reflection with the class value given here.
            shadowOf(devices[i]).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, 0x040680)));
        }
        // With no names, Bluetooth is on but nothing is paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        return devices;
    }

    /** Collects what the printers' serial socket receives. */
    static ByteArrayOutputStream printed(BluetoothDevice device) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each byte read from the socket's output sink is appended under the lock of bytes, the
        // same lock PrintTest.received takes to read it.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) != -1; ) {
                    synchronized (bytes) {
                        bytes.write(b);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // The thread is a daemon, so a reader blocked on the sink never keeps the JVM running. It
        // ends at end of stream or on any exception.
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }
}
