/*
 * Serves one firmware image over plain HTTP from the phone so that a controller on the same
 * network can download it. The constructor picks the raw resource by the controller's type and
 * binds a socket. start() makes this instance the one getUpdateFile() reports and accepts
 * connections on a background thread, answering each GET with the whole image. stop() clears that
 * and closes the socket, which ends the thread.
 */
package firmware;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on the phone that serves the firmware image the app ships for a controller,
 * so that the controller fetches it from the URL it is given (requestUniversalFwUpdate).
 */
public class FirmwareUpdater {
    private static final String TAG = "FirmwareUpdater";

    public enum UpdateTarget {
        CONTROLLER
    }

    /**
     * This is the updater whose URL getUpdateFile() builds. Starting a second updater replaces the
     * first here, though the first keeps serving.
     */
    private static FirmwareUpdater running;

    private final Activity activity;
    private final int imageResource;
    private final ServerSocket serverSocket;
    private Thread thread;

    public FirmwareUpdater(int id, Activity activity) throws IOException {
        this.activity = activity;
        RBController controller = ControllerManager.getInstance().getController(id);
        ControllerType type = controller == null ? null : controller.getType();
        if (type == null) throw new IOException("no controller " + id);
        // isESP2WIRE() is tested before isISKController(), and any other type gets the general
        // image.
        imageResource = type.isESP2WIRE() ? UniversalConstants.ESP2WIRE_FIRMWARE_IMAGE_RESOURCE
                : type.isISKController() ? UniversalConstants.ISK_FIRMWARE_IMAGE_RESOURCE_SRG
                : UniversalConstants.FIRMWARE_IMAGE_RESOURCE;
        // Port 0 lets the system pick a free port, which getUpdateFile() reads back through
        // getLocalPort().
        serverSocket = new ServerSocket(0);
    }

    public void start() {
        running = this;
        thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                // Connections are served one at a time, and try-with-resources closes each socket
                // after its reply.
                try (Socket socket = serverSocket.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // stop() closing the server socket makes accept() throw, and that case ends
                    // the loop without logging.
                    if (!serverSocket.isClosed()) Log.e(TAG, "serve: " + e);
                }
            }
        }, TAG);
        thread.start();
    }

    public void stop() {
        if (running == this) running = null;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "stop: " + e);
        }
    }

    /** the URL the running updater serves the image of the target at, or "" when none runs */
    public static String getUpdateFile(UpdateTarget target) {
        FirmwareUpdater updater = running;
        if (updater == null) return "";
        return "http://" + updater.phoneAddress() + ":" + updater.serverSocket.getLocalPort() + "/" + target.name().toLowerCase() + ".bin";
    }

    /** the phone's Wi-Fi address, which the controller reaches; this machine when there is none */
    private String phoneAddress() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) return InetAddress.getLoopbackAddress().getHostAddress();
        // getIpAddress() holds the first octet in the lowest byte, so 0x0101A8C0 becomes
        // 192.168.1.1.
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder request = new StringBuilder();
        int c;
        while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) request.append((char) c);
        OutputStream out = socket.getOutputStream();
        if (!request.toString().startsWith("GET ")) {
            out.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        // The path is not checked, so every GET gets the same image. The image is buffered whole
        // so that Content-Length can be sent ahead of it.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (InputStream source = activity.getResources().openRawResource(imageResource)) {
            byte[] buffer = new byte[1024];
            for (int read; (read = source.read(buffer)) > 0; ) image.write(buffer, 0, read);
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + image.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        image.writeTo(out);
        out.flush();
    }
}
