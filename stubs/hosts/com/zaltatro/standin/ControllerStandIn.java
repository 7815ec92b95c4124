/*
 * STAND-IN for a Wi-Fi irrigation controller (its LNK Wi-Fi stick plus the controller behind it),
 * reached only on this machine. It does what the app's rainbirdlib expects of the device:
 *  - UDP discovery: answers "RBD-ANDROID" sent to port 33667 with its 6 MAC bytes, sent to the
 *    asker's address on port 33668 (rpc/LANBroadCastSocket);
 *  - JSON-RPC 2.0 over HTTP POST /stick:80 (port 80) and HTTPS POST /stick (port 443, with the
 *    certificate the app pins: stubs/hosts/certs/dev_controller.*) (rpc/RBJSONClient);
 *  - `tunnelSip` with the SIP commands and universal messages (see ControllerSip) and the named
 *    stick methods (getWifiParams, setPassword, queue lists, ...), each computed from its state;
 *  - bodies encrypted as utilities/RBEncryptionUtility does: key = SHA-256(password), packet =
 *    SHA-256(text) | IV(16) | AES-256-CBC(text zero-padded to 16). Requests carry the hash of the
 *    unpadded text, replies the hash of the padded text (the app checks the padded one). A body
 *    that does not decrypt under its password gets HTTP 403, which the app reports as a bad
 *    password; after `lockoutTries` such failures it answers 420 (locked out) for lockoutTimeout s.
 * Start: java -cp target/test-classes:<gson jar> com.zaltatro.standin.StandIns [MODEL] (see StandIns)
 */
package com.zaltatro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ControllerStandIn {

    /** running stand-ins by stick id (= MAC), so the cloud stand-in's relay can reach them */
    static final Map<String, ControllerStandIn> RUNNING = new ConcurrentHashMap<>();

    public final ControllerSip sip;
    public String mac = "02AB12CD34EF";
    public volatile String password;                 // null: no password set
    public int lockoutTries, lockoutTimeout;         // 0 tries: no lock-out
    private int failures;
    private long lockedUntil;

    // stick settings (getWifiParams / setWifiParams, getServerMode, ...)
    public String wifiSsid = "HomeNetwork", wifiPassword = "", wifiSecurity = "wpa2-aes", apSecurity = "none";
    public int apTimeoutNoLan = 20, apTimeoutIdle = 20, rssi = -48;
    public String stickVersion = "2.0/0.30";
    public boolean serverMode = true, apMode;
    public int checkInInterval = 10, relayTimeout = 5;
    public String serverUrl = "";
    public String zipCode = "", country = "";
    public boolean weatherGlobalDisable;
    public String weatherOptOutMask = "00";
    public int[] soilTypes, flowRates, flowUnits;
    public final List<String[]> visibleNetworks = new ArrayList<>(List.of(
            new String[]{"HomeNetwork", "-48"}, new String[]{"Neighbour", "-71"}, new String[]{"Guest", "-80"}));
    public final List<String> autoQueue = new ArrayList<>(), manualQueue = new ArrayList<>();
    public final List<Integer> autoQueueIncrement = new ArrayList<>();
    public int autoQueueInterval = 60;
    public int fwStatus, fwLnkProgress = 100, fwUnvProgress = 100;    // 0 ok, 1 error, 2 busy
    public String fwLnkUrl = "", fwUnvUrl = "";
    /** firmware posted to /upload (multipart "file"): attempts, and the HTTP status it refuses them with (0: takes them) */
    public volatile int uploadAttempts, refuseUploadsWith;
    public volatile byte[] uploadedImage;

    /** how the last request came: "http" or "https", and whether its body was encrypted */
    public volatile String lastScheme;
    public volatile boolean lastEncrypted;

    private DatagramSocket udp;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private volatile boolean running;
    /** where discovery replies go (the app's listener port) */
    public int discoveryReplyPort = 33668;

    public ControllerStandIn(String model) {
        sip = new ControllerSip(model);
        int n = Math.max(sip.programs, 1);
        soilTypes = new int[n];
        flowRates = new int[n];
        flowUnits = new int[n];
    }

    // =========================================================================================
    // start / stop

    /**
     * Binds the discovery socket (udpPort, 33667 for the app), HTTP (80) and HTTPS (443) on host,
     * each skipped when its port is 0.
     */
    public ControllerStandIn start(String host, int udpPort, int httpPort, int httpsPort) throws Exception {
        running = true;
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "controller-stand-in"); t.setDaemon(true); return t; });
        InetAddress address = InetAddress.getByName(host);
        if (udpPort > 0) {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(address, udpPort));
            udp.setSoTimeout(250);
            pool.execute(this::discoveryLoop);
        }
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress(address, httpPort), 16);
            http.createContext("/", this::serve);
            http.setExecutor(pool);
            http.start();
        }
        if (httpsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/", this::serve);
            https.setExecutor(pool);
            https.start();
        }
        RUNNING.put(mac, this);
        return this;
    }

    public void stop() {
        running = false;
        RUNNING.remove(mac, this);
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[256];
        while (running) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
                if (text.equals("RBD-ANDROID")) {
                    byte[] m = ControllerSip.bytes(mac);
                    try (DatagramSocket out = new DatagramSocket()) {
                        out.send(new DatagramPacket(m, m.length, in.getAddress(), discoveryReplyPort));
                    }
                }
            } catch (SocketTimeoutException e) {
                // poll the running flag
            } catch (IOException e) {
                if (running) System.err.println("[controller stand-in] discovery: " + e);
            }
        }
    }

    /** TLS with the key and certificate the app pins (stubs/hosts/certs/dev_controller.*) */
    private static SSLContext tls() throws Exception {
        File dir = new File(System.getProperty("standin.certs", "stubs/hosts/certs"));
        String keyPem = Files.readString(new File(dir, "dev_controller.key.pem").toPath());
        byte[] keyDer = Base64.getMimeDecoder().decode(keyPem.substring(keyPem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, keyPem.indexOf("-----END PRIVATE KEY-----")));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyDer));
        String certPem = Files.readString(new File(dir, "dev_controller.crt.pem").toPath());
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certPem.substring(certPem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes(StandardCharsets.US_ASCII)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("controller", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, new SecureRandom());
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            lastScheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            lastEncrypted = type != null && type.startsWith("application/octet-stream");
            Reply reply = "POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/upload")
                    ? upload(body, type)
                    : !"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/stick")
                    ? new Reply(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain")
                    : handle(body, type != null && type.startsWith("application/octet-stream"));
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    /** a firmware image posted as the app's uploadFile does; taken, the controller runs the image's version */
    private synchronized Reply upload(byte[] body, String type) {
        uploadAttempts++;
        String boundary = type == null || !type.contains("boundary=") ? null : "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = boundary == null ? -1 : text.indexOf("\r\n\r\n", text.indexOf("name=\"file\""));
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) return new Reply(400, "no file".getBytes(StandardCharsets.UTF_8), "text/plain");
        if (refuseUploadsWith != 0) return new Reply(refuseUploadsWith, "refused".getBytes(StandardCharsets.UTF_8), "text/plain");
        uploadedImage = Arrays.copyOfRange(body, start + 4, end);
        sip.runImage(uploadedImage);
        return new Reply(200, "ok".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** one request body (clear JSON, or encrypted when `encrypted`) -> the HTTP reply */
    public synchronized Reply handle(byte[] body, boolean encrypted) {
        String key = password == null ? "" : password;
        if (System.currentTimeMillis() < lockedUntil)
            return new Reply(420, "locked out".getBytes(StandardCharsets.UTF_8), "text/plain");
        String text;
        if (encrypted) {
            text = decrypt(key, body);
            if (text == null) {
                failures++;
                if (lockoutTries > 0 && failures >= lockoutTries) {
                    lockedUntil = System.currentTimeMillis() + lockoutTimeout * 1000L;
                    failures = 0;
                }
                return new Reply(403, "bad password".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            failures = 0;
        } else {
            text = new String(body, StandardCharsets.UTF_8);
        }
        String out = rpc(text);
        return encrypted ? new Reply(200, encrypt(key, out), "application/octet-stream")
                : new Reply(200, out.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // =========================================================================================
    // encryption (RBEncryptionUtility scheme)

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null when the packet is not one sealed with this password */
    static String decrypt(String password, byte[] packet) {
        try {
            if (packet.length < 64 || (packet.length - 48) % 16 != 0) return null;
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(password.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(packet, 32, 48)));
            byte[] plain = c.doFinal(Arrays.copyOfRange(packet, 48, packet.length));
            int n = plain.length;
            while (n > 0 && plain[n - 1] == 0) n--;
            byte[] text = Arrays.copyOf(plain, n);
            if (!MessageDigest.isEqual(sha256(text), Arrays.copyOf(packet, 32))) return null;
            return new String(text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] encrypt(String password, String text) {
        try {
            byte[] t = text.getBytes(StandardCharsets.UTF_8);
            byte[] padded = Arrays.copyOf(t, (t.length + 15) / 16 * 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(password.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
            byte[] sealed = c.doFinal(padded);
            byte[] out = new byte[48 + sealed.length];
            System.arraycopy(sha256(padded), 0, out, 0, 32);   // the app hashes the padded text it decrypts
            System.arraycopy(iv, 0, out, 32, 16);
            System.arraycopy(sealed, 0, out, 48, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // =========================================================================================
    // JSON-RPC

    String rpc(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            reply.addProperty("id", 0);
            reply.add("error", error(-32700, "Parse error"));
            return reply.toString();
        }
        reply.add("id", request.has("id") ? request.get("id") : null);
        String method = request.has("method") ? request.get("method").getAsString() : "";
        JsonObject params = request.has("params") && request.get("params").isJsonObject() ? request.getAsJsonObject("params") : new JsonObject();
        try {
            JsonElement result = method(method, params);
            if (result == null) reply.add("error", error(-32601, "Method not found"));
            else reply.add("result", result);
        } catch (RuntimeException e) {
            reply.add("error", error(-32602, "Invalid params"));
        }
        return reply.toString();
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private JsonElement method(String name, JsonObject p) {
        JsonObject r = new JsonObject();
        switch (name) {
            case "tunnelSip": {
                String data = p.get("data").getAsString();
                String answer = p.get("length").getAsInt() == data.length() / 2 ? sip.handle(data) : ControllerSip.nak(ControllerSip.NAK_BAD_LENGTH);
                r.addProperty("length", answer.length() / 2);
                r.addProperty("data", answer);
                return r;
            }
            case "getWifiParams":
                r.addProperty("macAddress", mac);
                r.addProperty("localIpAddress", "127.0.0.1");
                r.addProperty("localNetmask", "255.0.0.0");
                r.addProperty("localGateway", "127.0.0.1");
                r.addProperty("rssi", rssi);
                r.addProperty("stickVersion", stickVersion);
                r.addProperty("serverMode", serverMode);
                r.addProperty("checkInInterval", checkInInterval);
                r.addProperty("serverUrl", serverUrl);
                r.addProperty("missedCheckins", 0);
                r.addProperty("stickId", mac);
                r.addProperty("wifiSsid", wifiSsid);
                r.addProperty("apTimeoutNoLan", apTimeoutNoLan);
                r.addProperty("apTimeoutIdle", apTimeoutIdle);
                r.addProperty("wifiSecurity", wifiSecurity);
                r.addProperty("apSecurity", apSecurity);
                return r;
            case "setWifiParams":
                wifiSsid = str(p, "wifiSsid", wifiSsid);
                wifiPassword = str(p, "wifiPassword", wifiPassword);
                wifiSecurity = str(p, "wifiSecurity", wifiSecurity);
                apSecurity = str(p, "apSecurity", apSecurity);
                apTimeoutNoLan = num(p, "apTimeoutNoLan", apTimeoutNoLan);
                apTimeoutIdle = num(p, "apTimeoutIdle", apTimeoutIdle);
                r.addProperty("joinedNetwork", true);
                return r;
            case "getNetworkStatus":
                r.addProperty("networkUp", !wifiSsid.isEmpty());
                r.addProperty("internetUp", serverMode);
                return r;
            case "getScanResults": {
                int index = num(p, "index", 0), page = 5;
                JsonArray ssids = new JsonArray(), rssis = new JsonArray();
                for (int i = index * page; i < Math.min(visibleNetworks.size(), index * page + page); i++) {
                    ssids.add(visibleNetworks.get(i)[0]);
                    rssis.add(Integer.parseInt(visibleNetworks.get(i)[1]));
                }
                r.addProperty("index", index);
                r.addProperty("numTotal", visibleNetworks.size());
                r.addProperty("numThis", ssids.size());
                r.add("ssids", ssids);
                r.add("rssis", rssis);
                return r;
            }
            case "getZipCode":
                r.addProperty("code", zipCode);
                r.addProperty("country", country);
                return r;
            case "setZipCode":
                zipCode = str(p, "code", zipCode);
                country = str(p, "country", country);
                return r;
            case "getWeatherAdjustmentMask":
                r.addProperty("globalDisable", weatherGlobalDisable);
                r.addProperty("numPrograms", sip.programs);
                r.addProperty("programOptOutMask", weatherOptOutMask);
                return r;
            case "setWeatherAdjustmentMask":
                weatherGlobalDisable = p.has("globalDisable") && p.get("globalDisable").getAsBoolean();
                weatherOptOutMask = str(p, "programOptOutMask", weatherOptOutMask);
                return r;
            case "setPassword":
                password = str(p, "password", password);
                lockoutTries = num(p, "lockoutTries", lockoutTries);
                lockoutTimeout = num(p, "lockoutTimeout", lockoutTimeout);
                return r;
            case "getAutoQueueList":
                return queueEntry(autoQueue, num(p, "index", 0), autoQueueIncrement);
            case "setAutoQueueList":
                put(autoQueue, num(p, "index", 0), str(p, "value", ""));
                putInt(autoQueueIncrement, num(p, "index", 0), num(p, "autoIncByte", 0));
                return r;
            case "clearAutoQueueList":
                autoQueue.clear();
                autoQueueIncrement.clear();
                return r;
            case "getAutoQueueInterval":
                r.addProperty("interval", autoQueueInterval);
                return r;
            case "setAutoQueueInterval":
                autoQueueInterval = num(p, "interval", autoQueueInterval);
                return r;
            case "setAutoQueueConsecutive":
                consecutive(autoQueue, p, true);
                return r;
            case "setQueueListMulti":
                consecutive(num(p, "whichList", 1) == 2 ? manualQueue : autoQueue, p, false);
                return r;
            case "getManualQueueList":
                return queueEntry(manualQueue, num(p, "index", 0), null);
            case "setManualQueueList":
            case "setManualQueueListWithCmdResponseBytes":
                put(manualQueue, num(p, "index", 0), str(p, "value", ""));
                return r;
            case "setManualQueueConsecutive":
                consecutive(manualQueue, p, true);
                return r;
            case "getProgramInfo":
            case "getSoilType":
                r.add("SoilTypes", ints(soilTypes));
                if (name.equals("getProgramInfo")) {
                    r.add("FlowRates", ints(flowRates));
                    r.add("FlowUnits", ints(flowUnits));
                }
                return r;
            case "setProgramInfo":
            case "setSoilType": {
                int program = Math.min(Math.max(num(p, "Program", 0), 0), soilTypes.length - 1);
                soilTypes[program] = num(p, "SoilType", soilTypes[program]);
                flowRates[program] = num(p, "FlowRate", flowRates[program]);
                flowUnits[program] = num(p, "FlowUnit", flowUnits[program]);
                return r;
            }
            case "getSettings":
                r.addProperty("code", zipCode);
                r.addProperty("country", country);
                r.addProperty("globalDisable", weatherGlobalDisable);
                r.addProperty("numPrograms", sip.programs);
                r.addProperty("programOptOutMask", weatherOptOutMask);
                r.add("SoilTypes", ints(soilTypes));
                r.add("FlowRates", ints(flowRates));
                r.add("FlowUnits", ints(flowUnits));
                return r;
            case "requestFwUpdate":
                fwLnkUrl = str(p, "lnk_update_url", "");
                fwUnvUrl = str(p, "unv_update_url", "");
                fwStatus = 2;
                fwLnkProgress = fwLnkUrl.isEmpty() ? 100 : 0;
                fwUnvProgress = fwUnvUrl.isEmpty() ? 100 : 0;
                return r;
            case "getFwUpdateStatus":
                if (fwStatus == 2) {   // each poll moves the update on by a quarter
                    if (fwLnkProgress < 100) fwLnkProgress += 25;
                    else if (fwUnvProgress < 100) fwUnvProgress += 25;
                    if (fwLnkProgress >= 100 && fwUnvProgress >= 100) fwStatus = 0;
                }
                r.addProperty("updateStatus", fwStatus);
                r.addProperty("lnkProgress", fwLnkProgress);
                r.addProperty("unvProgress", fwUnvProgress);
                return r;
            case "getApMode":
                r.addProperty("apMode", apMode);
                return r;
            case "setApMode":
                apMode = p.has("apMode") && p.get("apMode").getAsBoolean();
                return r;
            case "getServerMode":
                r.addProperty("serverMode", serverMode);
                r.addProperty("checkInInterval", checkInInterval);
                r.addProperty("serverUrl", serverUrl);
                r.addProperty("relayTimeout", relayTimeout);
                return r;
            case "setServerMode":
                serverMode = p.has("serverMode") && Boolean.parseBoolean(p.get("serverMode").getAsString());
                checkInInterval = num(p, "checkInInterval", checkInInterval);
                serverUrl = str(p, "serverUrl", serverUrl);
                relayTimeout = num(p, "relayTimeout", relayTimeout);
                return r;
            default:
                return null;
        }
    }

    /** one list entry with the reply the stick would collect for it now */
    private JsonObject queueEntry(List<String> list, int index, List<Integer> increments) {
        JsonObject r = new JsonObject();
        r.addProperty("index", index);
        r.addProperty("listLength", list.size());
        String value = index >= 0 && index < list.size() ? list.get(index) : "";
        r.addProperty("value", value);
        r.addProperty("length", value.length() / 2);
        if (increments != null) r.addProperty("autoIncByte", index < increments.size() ? increments.get(index) : 0);
        if (!value.isEmpty()) r.addProperty("response", sip.handle(value));
        return r;
    }

    /** {startIdx, clearList, commands[]} or {commands[], clearList}: writes a run of entries */
    private void consecutive(List<String> list, JsonObject p, boolean startIdx) {
        int start = startIdx ? num(p, "startIdx", 0) : 0;
        if (num(p, "clearList", 0) == 1 || !startIdx && p.has("clearList") && num(p, "clearList", 0) != 0) list.clear();
        if (!startIdx) start = list.size();
        JsonArray commands = p.getAsJsonArray("commands");
        for (int i = 0; commands != null && i < commands.size(); i++) put(list, start + i, commands.get(i).getAsString());
    }

    private static void put(List<String> list, int index, String value) {
        while (list.size() <= index) list.add("");
        list.set(index, value);
    }

    private static void putInt(List<Integer> list, int index, int value) {
        while (list.size() <= index) list.add(0);
        list.set(index, value);
    }

    private static JsonArray ints(int[] values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(v);
        return a;
    }

    private static String str(JsonObject p, String key, String fallback) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : fallback;
    }

    private static int num(JsonObject p, String key, int fallback) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsInt() : fallback;
    }

    public static void main(String[] args) throws Exception {
        StandIns.main(args);
    }
}
