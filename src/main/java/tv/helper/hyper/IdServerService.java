package tv.helper.hyper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * IdServerService:
 * - Binds to 127.0.0.1:8765 (loopback only) and listens for plain HTTP GET.
 * - Serves ONLY: GET /device-id or /deviceid -> JSON {"device_id":"<id>"}
 * - The served ID is the Android ID (or a stored UUID), cut to at most 12 chars.
 * - Allows up to 5 requests OR until 15 seconds elapse; then stops itself.
 * - Runs as a Foreground Service with a minimal, low-priority notification.
 */
public class IdServerService extends Service {

    private static final String TAG = "IdServerService";
    private static final int PORT = 8765;
    private static final int MAX_REQUESTS = 5;
    private static final int LIFETIME_MS = 15000;    // 15 seconds lifetime
    private static final int MAC_LEN = 12;

    private static final int NOTIF_ID = 10001;
    private static final String CH_ID = "id_helper_channel";

    private volatile ServerSocket serverSocket;
    private Thread serverThread;

    @Override
    public void onCreate() {
        super.onCreate();

        // Start foreground with a minimal notification.
        startForeground(NOTIF_ID, buildNotification());

        final String deviceId = getOrCreateDeviceId();
        final String emuMac = (deviceId != null && deviceId.length() > MAC_LEN)
                ? deviceId.substring(0, MAC_LEN) : deviceId;

        serverThread = new Thread(() -> {
            final long start = System.currentTimeMillis();
            int handled = 0;

            try {
                // Bind explicitly to loopback only.
                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                serverSocket = new ServerSocket(PORT, 0, loopback);
                serverSocket.setReuseAddress(true);
                Log.i(TAG, "Listening on 127.0.0.1:" + PORT);

                while (handled < MAX_REQUESTS && (System.currentTimeMillis() - start) < LIFETIME_MS) {
                    // Make accept() time out, so we can also honor the lifetime window.
                    long remaining = LIFETIME_MS - (System.currentTimeMillis() - start);
                    if (remaining <= 0) break;
                    serverSocket.setSoTimeout((int) Math.min(remaining, 1000));

                    Socket client = null;
                    try {
                        client = serverSocket.accept(); // blocks up to timeout
                        // Reading the request also ends with the lifetime window.
                        client.setSoTimeout((int) Math.max(1, LIFETIME_MS - (System.currentTimeMillis() - start)));
                        handled++;
                        handleClient(client, emuMac);
                    } catch (SocketTimeoutException ste) {
                        // keep looping until the window or quota is reached
                    } finally {
                        if (client != null) {
                            try { client.close(); } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Server error", e);
            } finally {
                // Auto-stop after timebox or quota reached.
                stopSelf();
            }
        }, "IdServerService-Thread");
        serverThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // unbound service
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CH_ID, "ID Helper", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Temporary local service");
            if (nm != null) nm.createNotificationChannel(c);
        }
        return new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Preparing device info")
                .setContentText("Local-only helper active")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .build();
    }

    // Android ID -> uppercase hex, no dashes. Pad/trim to 12 chars.
    private String getFormattedMacLikeId() {
        String aid = null;
        try {
            aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        if (aid == null || aid.isEmpty()) {
            SharedPreferences p = getSharedPreferences("id_helper_prefs", MODE_PRIVATE);
            String saved = p.getString("device_uuid", null);
            if (saved == null || saved.isEmpty()) {
                saved = UUID.randomUUID().toString();
                p.edit().putString("device_uuid", saved).apply();
            }
            aid = saved;
        }
        String hex = aid.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (hex.length() < MAC_LEN) {
            StringBuilder sb = new StringBuilder(hex);
            while (sb.length() < MAC_LEN) sb.append('0');
            hex = sb.toString();
        }
        return hex.substring(0, MAC_LEN);
    }

    // Minimal HTTP handler for GET /device-id or /deviceid. No CORS, close after each response.
    private void handleClient(Socket socket, String deviceId) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
             BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII))) {

            String requestLine = in.readLine(); // e.g., "GET /device-id HTTP/1.1"
            Log.i(TAG, "Request: " + requestLine);
            // No request line: close without answering.
            if (requestLine == null) return;

            boolean isGet = false;
            if (requestLine.startsWith("GET /device-id") || requestLine.startsWith("GET /deviceid")) {
                isGet = true;
            }

            // Consume headers until blank line (only Host is used).
            String header;
            String host = null;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Host")) {
                    host = header.substring(colon + 1).trim();
                }
            }
            if (host != null && !isLoopbackHost(host)) {
                isGet = false;
            }

            String body;
            String status;
            String contentType;
            if (isGet) {
                status = "HTTP/1.1 200 OK";
                contentType = "application/json";
                body = "{\"device_id\":\"" + deviceId + "\"}";
            } else {
                status = "HTTP/1.1 404 Not Found";
                contentType = "text/plain";
                body = "Not Found";
            }

            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            out.write(status + "\r\n");
            out.write("Content-Type: " + contentType + "\r\n");
            out.write("Content-Length: " + payload.length + "\r\n");
            out.write("Connection: close\r\n");
            out.write("\r\n");
            out.flush();
            // Write raw bytes to be safe.
            socket.getOutputStream().write(payload);
            socket.getOutputStream().flush();

        } catch (Exception e) {
            Log.w(TAG, "handleClient error: " + e.getMessage());
        }
    }

    // Accepts only Host values naming the loopback interface, with or without a port.
    private static boolean isLoopbackHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        if (colon >= 0) h = h.substring(0, colon);
        return h.equals("127.0.0.1") || h.equals("localhost");
    }

    private String getOrCreateDeviceId() {
        String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid != null && !aid.isEmpty()) return aid;
        SharedPreferences p = getSharedPreferences("id_helper_prefs", MODE_PRIVATE);
        String saved = p.getString("device_uuid", null);
        if (saved != null && !saved.isEmpty()) return saved;
        String gen = UUID.randomUUID().toString();
        p.edit().putString("device_uuid", gen).apply();
        return gen;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
