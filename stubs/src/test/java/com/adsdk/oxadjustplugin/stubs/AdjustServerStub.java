// Stand-in for Adjust's server, which can't be had here: HTTPS on 127.0.0.1 at a free port, answering the real
// Adjust SDK with as much of the protocol as it needs. Used by the tests and the example; not packaged.
package com.adsdk.oxadjustplugin.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdjustServerStub implements AutoCloseable {
  /** A request as it came: its path and its form fields (a GET's query included). */
  public record Request(String path, Map<String, String> fields) {}

  private static final char[] PASSWORD = "changeit".toCharArray();
  private static Path keyStoreFile;

  private final String network;
  private final String campaign;
  private final List<Request> requests = new ArrayList<>();
  private final HttpsServer server;
  private final SSLContext clientTls;
  private Context context;

  /** Starts the server. Its /session and /attribution replies carry this network and campaign. */
  public AdjustServerStub(String network, String campaign) throws Exception {
    this.network = network;
    this.campaign = campaign;
    KeyStore keyStore = keyStore();
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext serverTls = SSLContext.getInstance("TLS");
    serverTls.init(keys.getKeyManagers(), null, null);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    clientTls = SSLContext.getInstance("TLS");
    clientTls.init(null, trust.getTrustManagers(), null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** A key and certificate for 127.0.0.1, made once by the JDK's keytool. */
  private static synchronized KeyStore keyStore() throws Exception {
    if (keyStoreFile == null) {
      Path file = Files.createTempDirectory("adjust-server-stub").resolve("local.p12");
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
          "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
      if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
      keyStoreFile = file;
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStoreFile)) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  /** The adid that the server gives the device with this id. */
  public static String adidFor(String androidUuid) {
    return UUID.nameUUIDFromBytes(androidUuid.getBytes(UTF_8)).toString().replace("-", "");
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
    fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
    String path = exchange.getRequestURI().getPath();
    // Every path but /session and /attribution gets status 200 and an empty JSON object, whereas
    // Adjust's server answers each package with its own JSON, such as a message and the adid, and
    // can also answer with an error.
    String reply = "{}";
    if (path.equals("/session") || path.equals("/attribution")) {
      try {
        // This attribution holds only tracker_token, network and campaign; Adjust's own
        // attribution also carries fields such as tracker_name, adgroup and creative.
        reply = new JSONObject().put("adid", adidFor(fields.get("android_uuid")))
            .put("attribution", new JSONObject().put("tracker_token", "stub")
                .put("network", network).put("campaign", campaign)).toString();
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
    byte[] body = reply.getBytes(UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
    synchronized (requests) {
      requests.add(new Request(path, fields));
      requests.notifyAll();
    }
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> fields = new TreeMap<>();
    if (encoded == null || encoded.isEmpty()) return fields;
    for (String pair : encoded.split("&")) {
      String[] keyValue = pair.split("=", 2);
      fields.put(URLDecoder.decode(keyValue[0], UTF_8),
          keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], UTF_8));
    }
    return fields;
  }

  /** Takes the first request to this path that is not taken yet, waiting ten seconds at most. */
  public Request await(String path) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    synchronized (requests) {
      while (true) {
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
          Request request = it.next();
          if (request.path().equals(path)) {
            it.remove();
            return request;
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) throw new AssertionError("no request to " + path);
        requests.wait(left);
      }
    }
  }

  /**
   * Points the real Adjust SDK at this server, through Adjust's test options and connections that trust
   * its certificate. Call it before Adjust.initSdk.
   */
  public void pointAdjustAt(Context context) {
    this.context = context;
    String base = "https://127.0.0.1:" + server.getAddress().getPort();
    AdjustTestOptions options = new AdjustTestOptions();
    options.context = context;
    options.teardown = true;
    options.baseUrl = options.gdprUrl = options.subscriptionUrl = options.purchaseVerificationUrl = base;
    options.tryInstallReferrer = false;
    options.ignoreSystemLifecycleBootstrap = true;
    Adjust.setTestOptions(options);
    // After the test options, whose teardown resets the provider.
    AdjustFactory.setHttpsURLConnectionProvider(url -> {
      try {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(clientTls.getSocketFactory());
        return connection;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  /** Tears Adjust down first, or it would go on retrying against the closed port, then stops the server. */
  @Override
  public void close() {
    AdjustTestOptions teardown = new AdjustTestOptions();
    teardown.context = context;
    teardown.teardown = true;
    Adjust.setTestOptions(teardown);
    server.stop(0);
  }
}
