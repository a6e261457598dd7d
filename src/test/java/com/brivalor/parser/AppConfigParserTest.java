/*
 * Runs AppConfigParser against the local test server and checks what its listeners and getters
 * show. Each test re-inits DownloadServiceHelper and starts a fresh server on a free port. Results
 * reach mResults only when the main looper is run, which parse and the explicit waits do. The
 * cases cover a full config file, missing sections, download failures and their isolation between
 * parsers, config errors, cancel and release, listener bookkeeping and result messages.
 */
package com.brivalor.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.brivalor.net.DownloadProbe;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.net.TestHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest
{
    private Application mApplication;
    private TestHttpServer mServer;

    /** The results each parser delivered, in order. */
    private final ArrayList<Parser.ParseResult> mResults = new ArrayList<>();
    /**
     * Shared by every parser made through the one-argument helper, so tests pick a result by how
     * many had been delivered before it.
     */
    private final Parser.ParserListener mListener = (parser, result) -> mResults.add(result);

    @Before
    public void setUp() throws IOException
    {
        mApplication = RuntimeEnvironment.getApplication();
        // The helper keeps static state across tests; init gives it a service on this test's
        // application cache dir.
        DownloadServiceHelper.init(mApplication);
        // Port 0 gives each test its own free port.
        mServer = new TestHttpServer(0);
    }

    @After
    public void tearDown()
    {
        // Stops the server at once. The helper's listeners are not cleared here, so tests remove
        // the probes they add.
        mServer.close();
    }

    private AppConfigParser parser(Uri uri)
    {
        return parser(uri, mListener);
    }

    private AppConfigParser parser(Uri uri, Parser.ParserListener listener)
    {
        AppConfigParser parser = new AppConfigParser(mApplication);
        parser.setUri(uri);
        parser.addParserListener(listener);
        return parser;
    }

    private Parser.ParseResult parse(Uri uri) throws InterruptedException
    {
        // The count taken before starting marks where this parse's result will land in mResults.
        int delivered = mResults.size();
        parser(uri).parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> mResults.size() > delivered);
        return mResults.get(delivered);
    }

    private Parser.ParseResult parseServed(String json) throws InterruptedException
    {
        // A path of its own, since the cached copy of a path is kept while the server's is not newer.
        String path = "/config" + mResults.size() + ".json";
        mServer.serve(path, json);
        return parse(mServer.uri(path));
    }

    @Test
    public void parsesTheServedConfigIntoBundles() throws Exception
    {
        // The stub file is read relative to the working directory of the test run.
        mServer.serve("/appconfig.json", new String(Files.readAllBytes(Paths.get("stubs/appconfig.json")), StandardCharsets.UTF_8));
        AppConfigParser parser = parser(mServer.uri("/appconfig.json"));
        parser.parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> !mResults.isEmpty());
        assertEquals(List.of(Parser.ParseResult.SUCCESS), mResults);

        Bundle application = parser.getApplicationBundle();
        assertEquals("es", application.getString("Language_ISO639-1"));
        assertEquals(Uri.parse("http://localhost:8080/logo.png"), application.getParcelable("ImageUri"));
        assertEquals(30, application.getInt("RefreshMinutes"));

        ArrayList<Bundle> stations = parser.getStationBundleList();
        // The stub is expected to give three stations, in the file's order.
        assertEquals(3, stations.size());
        Bundle madrid = stations.get(0);
        assertEquals("Radio Madrid", madrid.getString("Name"));
        assertEquals("Talk", madrid.getString("Genre"));
        assertEquals("ES", madrid.getString("Country_ISO3166-2"));
        assertEquals("es", madrid.getString("Language_ISO639-1"));
        assertTrue(madrid.getBoolean("AutoStart"));
        assertArrayEquals(new double[]{40.42, -3.70}, madrid.getDoubleArray("GeographicCoords"), 0);
        // The test expects keys without a fixed type to keep their JSON type: an int, a boolean, a
        // double, a long too large for int, and an array kept as its JSON text.
        assertEquals(128, madrid.get("Bitrate"));
        assertEquals(true, madrid.get("Live"));
        assertEquals(1.5, madrid.get("Gain"));
        assertEquals(5000000000L, madrid.get("ListenersSince"));
        assertEquals("[\"news\",\"sport\"]", madrid.get("Tags"));
        ArrayList<Bundle> widgets = madrid.getParcelableArrayList("WidgetList");
        assertEquals(1, widgets.size());
        assertEquals("On air", widgets.get(0).getString("ForcedTitle"));
        assertEquals(3, widgets.get(0).getInt("Rows"));
        assertEquals("ca", stations.get(1).getString("Language_ISO639-1"));
        assertFalse(stations.get(1).getBoolean("AutoStart"));
        assertEquals("Radio Sevilla", stations.get(2).getString("Name"));

        Bundle emptyStation = parser.getEmptyStationBundle();
        assertEquals("No station", emptyStation.getString("Name"));
        assertEquals("ES", emptyStation.getString("Country_ISO3166-2"));
        // The empty station is expected to carry neither Callsign nor Id.
        assertFalse(emptyStation.containsKey("Callsign"));
        assertFalse(emptyStation.containsKey("Id"));
    }

    @Test
    public void absentSectionsAndLanguageFallBack() throws Exception
    {
        mServer.serve("/minimal.json", "{\"AppConfigVersion\": 8, \"Stations\": [{\"Name\": \"Only\"}],"
                + " \"EmptyStation\": {\"Enabled\": false}}");
        AppConfigParser parser = parser(mServer.uri("/minimal.json"));
        parser.parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> !mResults.isEmpty());

        assertEquals(Parser.ParseResult.SUCCESS, mResults.get(0));
        // No language in the config: the device's.
        assertEquals("en", parser.getApplicationBundle().getString("Language_ISO639-1"));
        // No defaults: the station holds its own keys alone, and a disabled empty station is empty.
        assertEquals(1, parser.getStationBundleList().get(0).size());
        assertTrue(parser.getEmptyStationBundle().isEmpty());
    }

    @Test
    public void downloadFailuresMapToTheirResults() throws Exception
    {
        mServer.respond("/broken.json", 500);
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }

        // Each download failure maps to one parse result: 404 to URI_NOT_FOUND, 500 to
        // UNKNOWN_ERROR, a refused connection to NETWORK_ERROR, and a non-http scheme or a null
        // URI to INVALID_URI.
        assertEquals(Parser.ParseResult.URI_NOT_FOUND, parse(mServer.uri("/missing.json")));
        assertEquals(Parser.ParseResult.UNKNOWN_ERROR, parse(mServer.uri("/broken.json")));
        assertEquals(Parser.ParseResult.NETWORK_ERROR, parse(Uri.parse("http://localhost:" + closedPort + "/appconfig.json")));
        assertEquals(Parser.ParseResult.INVALID_URI, parse(Uri.parse("ftp://localhost/appconfig.json")));
        assertEquals(Parser.ParseResult.INVALID_URI, parse(null));

        // A failure is its own parser's result alone, and ends that parser's wait: neither the
        // parser that failed nor one still waiting hears the other downloads.
        ArrayList<Parser.ParseResult> failedResults = new ArrayList<>();
        ArrayList<Parser.ParseResult> waitingResults = new ArrayList<>();
        // /late.json is not served yet, so this parser fails with URI_NOT_FOUND and must hear
        // nothing more afterwards.
        parser(mServer.uri("/late.json"), (p, result) -> failedResults.add(result)).parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> !failedResults.isEmpty());
        // Serving the path now means the next parser of the same URI gets a 200 and succeeds.
        mServer.serve("/late.json", "{\"AppConfigVersion\": 8, \"Stations\": []}");
        AppConfigParser waiting = parser(mServer.uri("/late.json"), (p, result) -> waitingResults.add(result));
        // An unrelated parse whose INVALID_URI failure must not reach the waiting parser.
        parser(Uri.parse("ftp://localhost/appconfig.json")).parseAsync();
        // The other download's failure is queued before the waiting parser subscribes.
        while (shadowOf(Looper.getMainLooper()).isIdle())
        {
            Thread.sleep(5);
        }
        // Started only after that failure sits in the queue, so it shows that a parser does not
        // take a failure meant for another.
        waiting.parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> !waitingResults.isEmpty());
        assertEquals(List.of(Parser.ParseResult.SUCCESS), waitingResults);
        // Still one entry: the later success for the same URI did not reach the parser that had
        // already failed.
        assertEquals(List.of(Parser.ParseResult.URI_NOT_FOUND), failedResults);
    }

    @Test
    public void badConfigsFailWithTheirResults() throws Exception
    {
        // 7 is rejected as too old, while the 8 used by the other configs here passes.
        assertEquals(Parser.ParseResult.APPCONFIG_VERSION_TOO_OLD, parseServed("{\"AppConfigVersion\": 7, \"Stations\": []}"));
        // A missing AppConfigVersion is a syntax error, and so is an Enabled value that is a
        // number rather than a boolean.
        assertEquals(Parser.ParseResult.SYNTAX_ERROR, parseServed("{\"Stations\": []}"));
        assertEquals(Parser.ParseResult.SYNTAX_ERROR, parseServed("{\"AppConfigVersion\": 8, \"Stations\": [{\"Enabled\": 1}]}"));
    }

    @Test
    public void cancelAndReleaseStopDelivery() throws Exception
    {
        mServer.serve("/appconfig.json", "{\"AppConfigVersion\": 8, \"Stations\": [{\"Name\": \"One\"}]}");
        Uri uri = mServer.uri("/appconfig.json");

        // Cancelled before its download is ready.
        AppConfigParser early = parser(uri);
        early.parseAsync();
        // Cancelled before the main looper has run at all, so no result or bundle may appear for
        // this parser.
        early.cancel();

        // Cancelled while its parse runs: onFileReady starts the parse, and the download listener
        // behind it cancels it before its result can reach the main thread.
        AppConfigParser running = parser(uri);
        running.parseAsync();
        DownloadProbe canceller = new DownloadProbe(running::cancel);
        DownloadServiceHelper.addListener(canceller);

        // Parses run one after another, so when this one is delivered the others have ended.
        AppConfigParser later = parser(uri);
        later.parseAsync();
        // Only later's SUCCESS is expected; early and running deliver nothing.
        TestHttpServer.awaitOnMainLooper(() -> !mResults.isEmpty());
        assertEquals(List.of(Parser.ParseResult.SUCCESS), mResults);
        assertNull(early.getStationBundleList());
        assertNull(running.getApplicationBundle());

        // Cancelling after a finished parse also clears what the getters return.
        later.cancel();
        assertNull(later.getApplicationBundle());
        assertNull(later.getEmptyStationBundle());
        assertNull(later.getStationBundleList());

        // release clears the URI, yet the parser can be given a new one and started again.
        later.release();
        assertNull(later.getUri());
        // The probe sees the download outcome, which shows the parse ran. mResults staying at one
        // shows a released parser no longer reaches its former listener.
        DownloadProbe probe = new DownloadProbe(null);
        DownloadServiceHelper.addListener(probe);
        later.setUri(Uri.parse("ftp://localhost/appconfig.json"));
        later.parseAsync();
        TestHttpServer.awaitOnMainLooper(() -> !probe.mEvents.isEmpty());
        assertEquals(1, mResults.size());
        // The helper's listeners are static, so both probes are removed before the next test.
        DownloadServiceHelper.removeListener(canceller);
        DownloadServiceHelper.removeListener(probe);
    }

    @Test
    public void listenersAreToldOnceOverACopy() throws Exception
    {
        // A null URI ends in INVALID_URI without touching the server, which is enough to fire the
        // listeners.
        AppConfigParser parser = parser(null);
        ArrayList<String> told = new ArrayList<>();
        Parser.ParserListener removed = (p, result) -> told.add("removed");
        Parser.ParserListener second = (p, result) -> told.add("second");
        Parser.ParserListener removesOthers = new Parser.ParserListener()
        {
            @Override
            public void onParserPostExecute(Parser p, Parser.ParseResult result)
            {
                told.add("first");
                p.removeParserListener(this);
                p.removeParserListener(second);
            }
        };
        parser.addParserListener(removesOthers);
        // The duplicate add is ignored, and removed is taken out before parsing, so neither adds
        // an entry to told.
        parser.addParserListener(removesOthers);
        parser.addParserListener(removed);
        parser.removeParserListener(removed);
        parser.addParserListener(second);

        parser.parseAsync();
        // mListener, added by the helper before the others, records the result, and that ends the
        // wait.
        TestHttpServer.awaitOnMainLooper(() -> !mResults.isEmpty());
        // The test expects second to still be told although it was removed inside first's
        // callback, and first to appear once despite two adds.
        assertEquals(List.of("first", "second"), told);
    }

    @Test
    public void everyResultNamesAMessage()
    {
        HashSet<String> messages = new HashSet<>();
        for (Parser.ParseResult result : Parser.ParseResult.values())
        {
            messages.add(mApplication.getString(result.getStringResId()));
        }
        // Two results sharing one string would shrink the set below the number of results.
        assertEquals(Parser.ParseResult.values().length, messages.size());
    }
}
