/*
 * Stand-in for the SDK's server, which can't be had here: a small HTTPS server on 127.0.0.1:443
 * that answers the SDK's tokens and sessions requests from the app tokens registered with it, and
 * records the events it is sent. The hosts file beside this folder points the SDK's hosts at it;
 * its certificate is the keystore that the build makes (javax.net.ssl.trustStore).
 */
package standin;

import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.core.networking.encoding.MPParameterDecoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.entity.ByteArrayEntity;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class ServerStandIn {

    private static final String PATH = "/flightdeck/1.0/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, boolean[]> mTokens = new HashMap<String, boolean[]>();
    private final List<Map<String, Object>> mRegistrations = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();
    private HttpsServer mServer;
    private int mFailStatus;

    /**
     * Registers an app token with the flags that its tokens requests are answered with.
     */
    public synchronized void register(String token, boolean sendLogs, boolean sendCheckpoints, boolean sendCrashes) {
        mTokens.put(token, new boolean[] { sendLogs, sendCheckpoints, sendCrashes });
    }

    /**
     * Answers every request with this status and no body, as a server that is down would, until it
     * is set back to 0.
     */
    public synchronized void failWith(int status) {
        mFailStatus = status;
    }

    public void start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * @return every tokens request received, as decoded
     */
    public synchronized List<Map<String, Object>> registrations() {
        return new ArrayList<Map<String, Object>>(mRegistrations);
    }

    /**
     * @return every event recorded, each with the bundle_info and device_info of its request
     */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<Map<String, Object>>(mEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path + " (" + body.length + " bytes)");
        synchronized (this) {
            if (mFailStatus != 0) {
                reply(exchange, mFailStatus, null);
                return;
            }
        }
        Map<String, Object> request;
        try {
            request = new MPParameterDecoder().decode(new ByteArrayEntity(body));
        } catch (DecoderFormatException e) {
            reply(exchange, 400, null);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        synchronized (this) {
            boolean[] flags = mTokens.get(request.get("application_token"));
            if (path.equals(PATH + "tokens.mpack")) {
                mRegistrations.add(request);
                System.out.println("[stand-in] registration of " + request.get("application_token")
                        + (flags != null ? "" : " (unknown token)"));
                answer.put("valid", flags != null);
                if (flags != null) {
                    answer.put("send_logs", flags[0]);
                    answer.put("send_checkpoints", flags[1]);
                    answer.put("send_crashes", flags[2]);
                }
            } else if (path.equals(PATH + "sessions.mpack")) {
                if (flags != null) {
                    for (Object item : (Object[]) request.get("events")) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> event = (Map<String, Object>) plain(item);
                        System.out.println("[stand-in] event " + event);
                        event.put("bundle_info", plain(request.get("bundle_info")));
                        event.put("device_info", plain(request.get("device_info")));
                        mEvents.add(event);
                    }
                }
                answer.put("ok", flags != null ? "yup" : "nope");
            } else {
                reply(exchange, 404, null);
                return;
            }
        }
        reply(exchange, 200, answer);
    }

    /**
     * The decoded value with each Object[] made a List, so that it prints and compares by content.
     */
    private static Object plain(Object value) {
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Object[]) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    private static void reply(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        if (answer != null) {
            packer.packMapHeader(answer.size());
            for (Map.Entry<String, Object> entry : answer.entrySet()) {
                packer.packString(entry.getKey());
                if (entry.getValue() instanceof Boolean) {
                    packer.packBoolean((Boolean) entry.getValue());
                } else {
                    packer.packString((String) entry.getValue());
                }
            }
        }
        byte[] bytes = packer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-msgpack");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
