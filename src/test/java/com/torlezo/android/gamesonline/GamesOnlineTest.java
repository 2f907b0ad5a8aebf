/*
 * Drives the app's screens under Robolectric against a local TDS server backed by H2 and a local
 * HTTP server that serves game pictures. Before each test the picture server starts on a free
 * loopback port and builds imageUrl, and after each test it stops. Tests that watch a screen
 * mid-load fill the database on port 1434 and hold port 1433 with a one-slot ServerSocket, so a
 * connection there waits until letThrough pipes it across. The imagesHeld latch delays pictures in
 * the same way, so a test can see a row before its picture arrives.
 */
package com.torlezo.android.gamesonline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import tds.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class GamesOnlineTest {
    /**
     * Loopback-only HTTP server with one context, /game.png, created fresh for each test.
     */
    private HttpServer images;
    private String imageUrl;
    /** Pictures are sent once this is counted down. */
    private volatile CountDownLatch imagesHeld = new CountDownLatch(0);

    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x4 RGB PNG is encoded once, so every request gets the same bytes and an exact
        // Content-Length.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back below into imageUrl; a backlog of 0
        // takes the system default.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/game.png", exchange -> {
            try {
                // Waits at most 5 seconds. The starting latch has count 0, so it returns at once;
                // after a test sets count 1, each request waits for countDown. On timeout the
                // picture is sent anyway.
                imagesHeld.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption becomes an IOException, the only checked exception the handler may
                // throw.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/game.png";
    }

    @After
    public void stopImages() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        images.stop(0);
    }

    /** The SQL Server stand-in on this port with the schema and these rows: id, Name, Image, link, Category. */
    private static TdsServer serve(int port, String[]... rows) throws Exception {
        // Each TdsServer opens its own numbered in-memory H2 database, so rows from one test never
        // reach another. The schema file creates the htmlgames table.
        TdsServer server = new TdsServer(port, "src/main/sql/htmlgames.sql");
        // The five placeholders follow column order, and every value is bound as a string.
        PreparedStatement insert = server.database.prepareStatement("INSERT INTO htmlgames VALUES (?, ?, ?, ?, ?)");
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                insert.setString(i + 1, row[i]);
            }
            insert.execute();
        }
        return server;
    }

    /** Lets the app's next connection to port 1433, held until now, through to the stand-in on port 1434. */
    private static void letThrough(ServerSocket held) throws IOException {
        // Blocks until a connection is made to 1433. It sat in the held socket's one-slot backlog,
        // so the load stalls until this accepts it.
        Socket app = held.accept();
        Socket db = new Socket(InetAddress.getLoopbackAddress(), 1434);
        // Two pump threads, one per direction, copy bytes until their source ends, then half-close
        // the other socket so its reader also sees end of stream.
        for (Socket[] pipe : new Socket[][] {{app, db}, {db, app}}) {
            new Thread(() -> {
                try {
                    // transferTo blocks until end of stream; an IOException means a side closed,
                    // and it just ends that pump.
                    pipe[0].getInputStream().transferTo(pipe[1].getOutputStream());
                    pipe[1].shutdownOutput();
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }
    }

    @Test
    public void categoriesListsEachCategoryOnce() throws Exception {
        // Three games in two categories, two of them Arcade, so one row per game would give three
        // rows instead of the two expected.
        try (TdsServer server = serve(1434, new String[] {"1", "Snake", imageUrl, "http://games/snake", "Arcade"},
                new String[] {"2", "Pong", imageUrl, "http://games/pong", "Arcade"},
                new String[] {"3", "Sudoku", imageUrl, "http://games/sudoku", "Puzzle"});
                ServerSocket held = new ServerSocket(1433, 1, InetAddress.getLoopbackAddress())) {
            CategoriesActivity activity = Robolectric.setupActivity(CategoriesActivity.class);
            letThrough(held);
            // Checked before the looper runs the handed-over result: rowsWhileLoading waits only
            // until main-thread work is queued, so the adapter must still be empty.
            assertEquals("rows change only on the UI thread", 0, Screens.rowsWhileLoading(activity));
            List<String> rows = Screens.rows(Screens.loaded(activity));
            // Sorted so the check does not depend on the order the query returns categories.
            Collections.sort(rows);
            assertEquals(Arrays.asList("Arcade", "Puzzle"), rows);
        }
    }

    @Test
    public void categoriesWithNoServerEndEmptyAndLoaded() throws Exception {
        // No server is started here, so the load fails. The dialog must still close, the list must
        // stay empty, and the activity must not finish.
        CategoriesActivity activity = Screens.loaded(Robolectric.setupActivity(CategoriesActivity.class));
        assertEquals(0, Screens.list(activity).getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingACategoryListsItsGamesWithPictures() throws Exception {
        // Kids' Games contains a quote character, and the third row's Image is not a URL, so its
        // picture must stay empty.
        try (TdsServer server = serve(1434, new String[] {"1", "Snake", imageUrl, "http://games/snake", "Arcade"},
                new String[] {"2", "Memory", imageUrl, "http://games/memory", "Kids' Games"},
                new String[] {"3", "Puzzle", "no url", "http://games/puzzle", "Kids' Games"});
                ServerSocket held = new ServerSocket(1433, 1, InetAddress.getLoopbackAddress())) {
            CategoriesActivity categories = Robolectric.setupActivity(CategoriesActivity.class);
            letThrough(held);
            Screens.loaded(categories);
            ListView list = Screens.list(categories);
            // Found by its text, since the category order is not fixed.
            int kids = Screens.rows(categories).indexOf("Kids' Games");
            list.performItemClick(null, kids, kids);
            // Robolectric records the started intent instead of launching it, so the next screen
            // is built from it by hand.
            Intent opened = shadowOf(categories).getNextStartedActivity();
            assertEquals(CategoryGamesActivity.class.getName(), opened.getComponent().getClassName());

            // Set before the games screen starts, so its picture requests wait on the server.
            imagesHeld = new CountDownLatch(1);
            CategoryGamesActivity games = Robolectric.buildActivity(CategoryGamesActivity.class, opened).setup().get();
            // The games screen's load is the second connection to 1433; the held socket is
            // accepted again.
            letThrough(held);
            assertEquals("rows change only on the UI thread", 0, Screens.rowsWhileLoading(games));
            Screens.loaded(games);
            assertEquals("Kids' Games", games.getTitle());
            List<String> rows = Screens.rows(games);
            // Exact order is required here: Memory, then Puzzle.
            assertEquals(Arrays.asList("Memory", "Puzzle"), rows);
            ListView gameList = Screens.list(games);
            int memory = rows.indexOf("Memory");
            ImageView picture = picture(gameList, memory);
            // With two rows, the other row sits at 1 - memory.
            ImageView noPicture = picture(gameList, 1 - memory);
            assertNull("the row shows before its picture arrives", bitmap(picture));
            imagesHeld.countDown();
            // Polls for up to 10 seconds, idling the paused main looper every 20 ms, because work
            // posted to the main thread only runs when the looper is idled.
            for (long end = System.currentTimeMillis() + 10000; bitmap(picture) == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(getMainLooper()).idle();
            }
            assertNotNull(bitmap(picture));
            assertNull(bitmap(noPicture));
        }
    }

    private static ImageView picture(ListView list, int position) {
        // No recycled view is passed, so each call builds a fresh row from what the adapter holds
        // now.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.gameiv);
    }

    private static Object bitmap(ImageView picture) {
        // Casts without a check, so it works only where the view holds a BitmapDrawable; null
        // means that drawable has no bitmap yet.
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    @Test
    public void tappingAGamePlaysItsLink() throws Exception {
        // Serves straight on 1433 with no held socket, since this test does not look at the screen
        // mid-load.
        try (TdsServer server = serve(1433, new String[] {"1", "Snake", imageUrl, "http://games/snake", "Arcade"})) {
            // The CatName extra is set by hand, which skips the categories screen.
            Intent arcade = new Intent().putExtra("CatName", "Arcade");
            CategoryGamesActivity games = Screens.loaded(Robolectric.buildActivity(CategoryGamesActivity.class, arcade).setup().get());
            Screens.list(games).performItemClick(null, 0, 0);
            Intent opened = shadowOf(games).getNextStartedActivity();
            GameActivity game = Robolectric.buildActivity(GameActivity.class, opened).setup().get();
            WebView page = game.findViewById(R.id.webView);
            // Robolectric's WebView loads nothing; its shadow records the last URL given to
            // loadUrl.
            assertEquals("http://games/snake", shadowOf(page).getLastLoadedUrl());
            assertTrue(page.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void backOnCategoriesAsksForARating() throws Exception {
        CategoriesActivity categories = Screens.loaded(Robolectric.setupActivity(CategoriesActivity.class));
        Intent asked = null;
        // Presses Back up to 100 times until some activity is started, so the test holds whether
        // the prompt appears on the first press or a later one.
        for (int press = 0; press < 100 && asked == null; press++) {
            categories.onBackPressed();
            asked = shadowOf(categories).getNextStartedActivity();
        }
        assertEquals(EvaluationDialog.class.getName(), asked.getComponent().getClassName());

        EvaluationDialog rate = Robolectric.buildActivity(EvaluationDialog.class, asked).setup().get();
        rate.findViewById(R.id.okBtn).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.torlezo.android.gamesonline"), store.getData());
        assertTrue(rate.isFinishing());

        // A second prompt built from the same intent checks the close button on its own: nothing
        // is started, and it finishes.
        EvaluationDialog later = Robolectric.buildActivity(EvaluationDialog.class, asked).setup().get();
        later.findViewById(R.id.closeBtn).performClick();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertTrue(later.isFinishing());
    }
}
