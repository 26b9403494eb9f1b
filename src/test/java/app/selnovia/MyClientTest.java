/*
 * Checks against a local HTTP server that a request through MyClient reaches its handler. It also
 * checks that opening the settings screen twice sends the install request only once and records
 * that it was sent.
 */
package app.selnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyClientTest {
    String heard;
    // a field: the library holds its handler only weakly while the answer is on its way
    AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            heard = content;
        }
    };

    @Test
    public void installRequestIsSentOnceAndAnswersReachTheHandler() throws Exception {
        SettingActivityTest.grantOverlayPermission();
        // Synchronized because the server records paths on its own thread while the test thread
        // counts them.
        final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // src/test/resources/hosts points the install request's host at this server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // The declared length of 2 matches the two bytes of the body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            MyClient.get("http://127.0.0.1/ping", null, handler);
            Start.launch();
            Robolectric.buildActivity(SettingActivity.class).setup();
            // Polls for up to 500 rounds of 20 ms, about ten seconds, idling the main looper so
            // the response callback can run. It stops once the handler has heard and two requests
            // have arrived.
            for (int i = 0; i < 500 && (heard == null || paths.size() < 2); i++) {
                Thread.sleep(20);
                SettingActivityTest.idle();
            }
            // A further wait gives a duplicate install request time to arrive before the counts
            // are checked.
            Thread.sleep(200);
            assertEquals("ok", heard);
            assertEquals(1, Collections.frequency(paths, "/ping"));
            assertEquals(1, Collections.frequency(paths, "/BlueMonsterInstall"));
            assertTrue(MySharedPreferences.getHasSentBitly(RuntimeEnvironment.getApplication()));
        } finally {
            server.stop(0);
        }
    }
}
