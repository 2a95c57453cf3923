/*
 * Base class for Robolectric tests. Before each test it clears the cached Room instance and Glide,
 * installs a test WorkManager, and starts a local HTTP server on a free port that generates
 * single-colour PNGs. Helpers add collection rows that point at that server, launch the app from
 * its launcher intent, pump the main looper until a condition holds, click dialog buttons, and
 * read back the bitmap the shadow WallpaperManager holds.
 */
package com.evmeza.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bumptech.glide.Glide;
import com.evmeza.wallpaper.activity.ActivityCollection;
import com.evmeza.wallpaper.database.dao.AppDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the app's host parts for each test and serves solid PNGs: /RRGGBB.png is that colour, anything else 404. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context;
    private HttpServer server;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes the next getDb build a fresh database for this test's
        // application instead of reusing the previous test's instance.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        // Tearing down Glide means each test builds a new Glide instead of carrying over caches
        // and requests from the last one.
        Glide.tearDown();
        // A real single-thread executor runs workers off the main thread. The worker's blocking
        // Glide get() needs that, and the tests pump the main looper themselves.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        // Port 0 lets the system pick a free port, and url reads the port back from
        // server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For example, the path "/ff0000.png" gives the name "ff0000". Any name that is not
            // six lowercase hex digits, such as "broken", leaves the body empty.
            String name = exchange.getRequestURI().getPath().substring(1).replace(".png", "");
            byte[] body = new byte[0];
            if (name.matches("[0-9a-f]{6}")) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                // Fills all 64 pixels of the 8x8 image with the parsed colour, for example
                // 0x00ff00. The image is RGB, so reading it back gives the opaque 0xff00ff00 that
                // the tests expect.
                for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, Integer.parseInt(name, 16));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                body = out.toByteArray();
            }
            // An empty body answers 404 with length -1, which tells HttpServer to send no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String color) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + color + ".png";
    }

    /** Puts an entry showing that colour into the collection, as the README says. */
    protected void addEntry(String color) {
        // Inserts through the raw SQLite helper because DAO only reads and deletes. The colour
        // string becomes the row's id.
        AppDatabase.getDb(context).getOpenHelper().getWritableDatabase()
                .execSQL("INSERT INTO collection (id, imageUrl) VALUES (?, ?)", new Object[]{color, url(color)});
    }

    /** Opens the screen that the manifest's launcher entry names. */
    protected ActivityController<? extends Activity> launch() throws Exception {
        return launch(context);
    }

    static ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved from the launcher intent, so tests follow whatever the
        // manifest declares. setup() then takes the activity through create, start and resume.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    protected ActivityCollection launchCollection() throws Exception {
        return (ActivityCollection) launch().get();
    }

    /** Runs the main looper, its clock included, until the condition holds or 2000 steps pass. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each step advances the looper clock by 10 ms and also sleeps 10 ms of real time so
        // background threads can make progress. The loop gives up silently after 2000 steps, which
        // leaves the caller's assertion to report the failure.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Clicks a button of the newest dialog and lets its handler run. */
    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs anything the click posted to the main looper, such as the dialog's
        // dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour of the wallpaper on that screen, or 0 when none is set. */
    protected int wallpaperColor(int which) {
        Bitmap bitmap = shadowOf(WallpaperManager.getInstance(context)).getBitmap(which);
        // Pixel (0,0) stands for the whole image, because every served image is a single colour.
        return bitmap == null ? 0 : bitmap.getPixel(0, 0);
    }
}
