/*
 * Drives LLPromoFetchManager against a local PromoServer that serves a config file each test
 * writes. AsyncTasks run on one background thread; finishRequests waits for that thread and then
 * idles the main looper, so a fetch's result is stored before the test reads the active unit,
 * which the manager returns as a JSON string.
 */
package com.beldavel.LLPromoFetchManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import promoserver.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class LLPromoFetchManagerTest {
    /**
     * PRIORITY and DYNAMIC are passed as the promo argument, OPENED as the visit kind.
     */
    private static final int PRIORITY = 0;
    private static final int DYNAMIC = 1;
    private static final int OPENED = 0;
    private static final String APP = "org.game";

    /**
     * The config file lives in a folder JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Path config;
    private PromoServer server;

    @Before
    public void startGameAndServer() throws Exception {
        Robolectric.buildActivity(LLActivity.class).setup();
        // Routes AsyncTask background work onto the single thread that finishRequests waits on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        config = folder.newFile("config.json").toPath();
        server = new PromoServer(config, 0);
        // Default config: version 1, units a1 and a2 for "menu" and b1 for "level".
        serve(1, unit("a1", "menu", "like"), unit("a2", "menu", "comment"), unit("b1", "level", "subscription"));
    }

    @After
    public void stopServer() {
        server.stop();
        background.shutdownNow();
    }

    private static String unit(String promoId, String placement, String promoType) {
        return String.format("{\"promoId\":\"%s\",\"placement\":\"%s\",\"urlApp\":\"app://%1$s\",\"urlBrowser\":\"https://promo/%1$s\",\"promoType\":\"%s\"}",
                promoId, placement, promoType);
    }

    private void serve(int version, String... units) throws Exception {
        String json = "{\"version\":" + version + ",\"promoUnit\":[" + String.join(",", units) + "]}";
        Files.write(config, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The empty task finishes only after everything submitted before it, so waiting up to 10
     * seconds covers pending requests; idle then runs onPostExecute on the main thread.
     */
    private void finishRequests() throws Exception {
        background.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch(int promo) throws Exception {
        LLPromoFetchManager.LLPromoFetcherLinksRequest(server.url(), APP, promo);
        finishRequests();
    }

    /**
     * Reads promoURL from the JSON text the manager returns.
     */
    private static String activeURL(String placement, int promo) throws Exception {
        return new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit(placement, promo)).getString("promoURL");
    }

    /**
     * The first unit of each placement is active and its promoURL is the browser URL; "like" maps
     * to type 0, "subscription" to 2, and a placement without units yields an empty string.
     */
    @Test
    public void fetchQueuesTheUnitsPerPlacement() throws Exception {
        fetch(DYNAMIC);

        JSONObject menu = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", DYNAMIC));
        assertEquals("https://promo/a1", menu.getString("promoURL"));
        assertEquals(0, menu.getInt("promoType"));
        JSONObject level = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("level", DYNAMIC));
        assertEquals("https://promo/b1", level.getString("promoURL"));
        assertEquals(2, level.getInt("promoType"));
        assertEquals("", LLPromoFetchManager.LLPromoFetcherActiveUnit("shop", DYNAMIC));
    }

    /**
     * An opened visit moves "menu" from a1 to a2 and sends {"promoId":"a1"} to the server.
     */
    @Test
    public void openedVisitMovesOnAndReachesTheServer() throws Exception {
        fetch(DYNAMIC);

        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), APP, OPENED, "menu", DYNAMIC);
        finishRequests();

        assertEquals("https://promo/a2", activeURL("menu", DYNAMIC));
        assertEquals(Collections.singletonList("{\"promoId\":\"a1\"}"), server.visits);
    }

    /**
     * After a1 is opened in PRIORITY mode, refetching the same config skips it, and no visit
     * reaches the server.
     */
    @Test
    public void anOpenedUnitIsNotQueuedAgain() throws Exception {
        fetch(PRIORITY);
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), APP, OPENED, "menu", PRIORITY);

        fetch(PRIORITY);

        assertEquals("https://promo/a2", activeURL("menu", PRIORITY));
        assertEquals("only DynamicPromo reports visits", Collections.emptyList(), server.visits);
    }

    /**
     * Fetching version 3 and then version 2 leaves 3 stored under
     * "LLPromoFetchManager.CURRENT_VERSION".
     */
    @Test
    public void priorityPromoKeepsTheHighestVersion() throws Exception {
        for (int version : Arrays.asList(3, 2)) {
            serve(version, unit("a1", "menu", "like"));
            fetch(PRIORITY);
        }

        assertEquals(3, LLCustomPreferences.getInt(LLActivity.selfInstance, "LLPromoFetchManager.CURRENT_VERSION", 0));
    }
}
