package tv.helper.hyper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IdHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<IdServerService> service;

    @After
    public void destroyService() {
        // A test that destroys the service itself sets the field to null so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    // Launches GetIdActivity and creates the service from the intent it started, as the system does.
    private void launch() {
        Robolectric.buildActivity(GetIdActivity.class).create();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(IdServerService.class, intent).create();
    }

    private static Socket connect() throws Exception {
        // Retries a refused connection up to 101 times, 50 ms apart (about five seconds), in case
        // the server is not yet listening when create returns.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 8765);
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static Socket send(String text) throws Exception {
        Socket s = connect();
        s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        // Half-closing tells the server the request is complete, so request("") sends only an end
        // of stream.
        s.shutdownOutput();
        return s;
    }

    // What the server answered before closing; a connection it never accepted is reset with none.
    private static String answer(Socket s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (s) {
            InputStream in = s.getInputStream();
            // Reads byte by byte until end of stream; a reset raises SocketException, which is
            // caught below, so any bytes already read are still returned.
            for (int b; (b = in.read()) != -1; ) out.write(b);
        } catch (SocketException reset) {
        }
        return out.toString("UTF-8");
    }

    private static String request(String text) throws Exception {
        return answer(send(text));
    }

    private static String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8765\r\n\r\n");
    }

    private void awaitStoppedBySelf() throws Exception {
        // Polls up to 600 times at 100 ms, about a minute, before failing.
        for (int i = 0; !shadowOf(service.get()).isStoppedBySelf(); i++) {
            if (i == 600) fail("service did not stop by itself");
            Thread.sleep(100);
        }
    }

    @Test
    public void launchStartsServiceAndFinishesWithoutDisplay() throws Exception {
        Activity activity = Robolectric.buildActivity(GetIdActivity.class).create().get();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(IdServerService.class.getName(), intent.getComponent().getClassName());
        // The activity must finish at once and use the no-display theme, so launching shows no
        // window.
        assertEquals(R.style.Theme_NoDisplay,
                app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    }

    @Test
    public void servesAndroidIdCutTo12CharsOnBothPaths() throws Exception {
        // A 16-character id is expected back as its first 12 characters, "0123456789ab".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        launch();
        // Content-Length 28 is the 16 characters of {"device_id":""} plus the 12 id characters.
        String expected = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 28\r\n"
                + "Connection: close\r\n\r\n{\"device_id\":\"0123456789ab\"}";
        assertEquals(expected, get("/device-id"));
        assertEquals(expected, get("/deviceid"));
        assertEquals(10001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("id_helper_channel", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void refusesOtherPathsForeignHostsAndEmptyRequests() throws Exception {
        launch();
        // Content-Length 9 is the length of the body "Not Found".
        String notFound = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n"
                + "Connection: close\r\n\r\nNot Found";
        assertEquals(notFound, get("/other"));
        assertEquals(notFound, request("GET /device-id HTTP/1.1\r\nHost: example.com\r\n\r\n"));
        assertEquals("", request(""));
    }

    @Test
    public void stopsBySelfAfterFiveRequestsAndFreesPortOnDestroy() throws Exception {
        launch();
        for (int i = 0; i < 5; i++) get("/device-id");
        // The sixth request goes out after five have been served; once the service stops, it must
        // get no answer.
        Socket sixth = send("GET /device-id HTTP/1.1\r\n\r\n");
        awaitStoppedBySelf();
        service.destroy();
        service = null;
        assertEquals("", answer(sixth));
        // Connects without retries so that one refusal proves the port is closed.
        try (Socket s = new Socket("127.0.0.1", 8765)) {
            fail("port still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void stopsBySelfAfterItsWindowEvenWithAnUnfinishedRequest() throws Exception {
        launch();
        // Waits 1.5 s first, then sends a request without the blank line that ends its headers, so
        // it can never complete; the service must still stop by itself.
        Thread.sleep(1500);
        try (Socket unfinished = connect()) {
            unfinished.getOutputStream().write("GET /device-id HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            awaitStoppedBySelf();
        }
    }

    @Test
    public void withoutAndroidIdKeepsOneUuidAcrossStarts() throws Exception {
        // No ANDROID_ID is set here, so the id comes from a UUID kept in shared preferences, and
        // the same id must be served after a restart.
        launch();
        String first = get("/device-id");
        service.destroy();
        launch();
        assertEquals(first, get("/device-id"));
        String uuid = app.getSharedPreferences("id_helper_prefs", 0).getString("device_uuid", null);
        assertTrue(first.endsWith("{\"device_id\":\"" + uuid.substring(0, 12) + "\"}"));
    }
}
