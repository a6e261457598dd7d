/*
 * Starts EntryPointActivity under Robolectric against a test server on port 8080 and compares the
 * text it ends up showing. startAndRead takes the only child of the content view as a TextView and
 * runs the main looper until that view holds text. It then destroys the activity and returns the
 * text.
 */
package com.td.prisa.cadenaser;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.net.TestHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EntryPointActivityTest
{
    /** The text that the started app shows, once it shows any. */
    static String startAndRead() throws InterruptedException
    {
        // setup drives the activity through create, start and resume, and creating it starts the
        // config load.
        ActivityController<EntryPointActivity> controller = Robolectric.buildActivity(EntryPointActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView textView = (TextView) content.getChildAt(0);
        // The text is empty until the parse result arrives, so any text means the load has
        // finished.
        TestHttpServer.awaitOnMainLooper(() -> textView.getText().length() > 0);
        controller.destroy();
        return textView.getText().toString();
    }

    @Test
    public void showsTheEnabledStationsOfTheConfigSetting() throws Exception
    {
        // The appConfigUri setting points at port 8080 on this machine.
        try (TestHttpServer server = new TestHttpServer(8080))
        {
            server.serve("/appconfig.json", new String(Files.readAllBytes(Paths.get("stubs/appconfig.json")), StandardCharsets.UTF_8));
            // Three enabled stations from the stub, each name followed by a newline.
            assertEquals("Radio Madrid\nRadio Barcelona\nRadio Sevilla\n", startAndRead());
        }
    }

    @Test
    public void showsTheMessageOfAFailedLoad() throws Exception
    {
        try (TestHttpServer server = new TestHttpServer(8080))
        {
            // No path is served, so the server answers 404 and the activity shows the message for
            // a missing configuration.
            assertEquals("The configuration was not found.", startAndRead());
        }
    }
}
