/*
 * Stands in for the app's web service (all of its 15 host names) and for the network in between:
 * an http server that every http:// request reaches as a proxy request, and a CONNECT tunnel in
 * front of an https server for the https:// requests. Both serve the same handler on 127.0.0.1.
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Entry point for tests and the start command. Needs the system properties http.proxyPort,
 * https.proxyPort, javax.net.ssl.trustStore (PKCS12 holding the server's key) and
 * javax.net.ssl.trustStorePassword; reads its data from stubs/server/seed.json under the working
 * directory.
 */
public final class StubServer {

	/** Seed file, relative to the working directory (the project root under Maven). */
	public static final String SEED_FILE = "stubs/server/seed.json";

	private static volatile StubData data;
	private static boolean started;

	private StubServer() {
	}

	/** Starts both servers and the tunnel with the seed data; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			if (data == null) {
				data = StubData.load(SEED_FILE);
			}
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return daemon(r);
				}
			});
			StubHandler handler = new StubHandler();
			HttpServer http = HttpServer.create(new InetSocketAddress(lo, port("http.proxyPort")), 50);
			http.createContext("/", handler);
			http.setExecutor(pool);
			final HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
			https.createContext("/", handler);
			https.setExecutor(pool);
			final ServerSocket tunnel = new ServerSocket(port("https.proxyPort"), 50, lo);
			http.start();
			https.start();
			daemon(new Runnable() {
				@Override
				public void run() {
					try {
						for (;;) {
							final Socket client = tunnel.accept();
							daemon(new Runnable() {
								@Override
								public void run() {
									connect(client, https.getAddress());
								}
							}).start();
						}
					} catch (IOException closed) {
						// the JVM is ending
					}
				}
			}).start();
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	/** Reloads the seed data, dropping every change the calls made. */
	public static synchronized void reset() {
		try {
			data = StubData.load(SEED_FILE);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + SEED_FILE, e);
		}
	}

	/** The server's current state; lock it while reading it from another thread if calls may run. */
	public static StubData data() {
		return data;
	}

	private static int port(String property) {
		Integer port = Integer.getInteger(property);
		if (port == null) {
			throw new IllegalStateException("system property " + property + " is not set");
		}
		return port;
	}

	/**
	 * Key and certificate from the keystore made by keytool. TLS comes from the first provider;
	 * no provider is pinned, since Robolectric puts Conscrypt first.
	 */
	private static SSLContext serverTls() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		try {
			keys.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		if (tls.getProvider().getName().equals("SunJSSE")) {
			// SunJSSE sets up its curve tables once, on first use, asking the first provider; with
			// Conscrypt first (Robolectric puts it there for each test) that fails for good. So the
			// tables are set up now, while SunJSSE is the provider in use.
			try {
				Class.forName("sun.security.ssl.NamedGroup");
			} catch (ClassNotFoundException olderJdk) {
				// no such table to set up
			}
		}
		return tls;
	}

	/** "CONNECT host:443 HTTP/1.1" + headers: answers 200, then pipes bytes both ways to the https server. */
	private static void connect(final Socket client, InetSocketAddress https) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("closed before the end of the CONNECT head");
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				close(client);
				return;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// The host and port named in the CONNECT line are never read, so every tunnel ends at
			// the local https server whatever host was asked for, whereas a real proxy opens its
			// connection to the named host. The 200 above is also sent before this socket is
			// opened, while a real proxy answers 200 only once that connection is made.
			final Socket server = new Socket(https.getAddress(), https.getPort());
			daemon(new Runnable() {
				@Override
				public void run() {
					pipe(server, client);
				}
			}).start();
			pipe(client, server);
		} catch (IOException e) {
			close(client);
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} catch (IOException ignored) {
			// the other direction closed both sockets
		} finally {
			close(from);
			close(to);
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
			// already closed
		}
	}
}
