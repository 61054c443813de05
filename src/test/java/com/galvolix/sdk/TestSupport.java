package com.galvolix.sdk;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Plays the pages through the bridge, serves HTTP on this machine and waits for the main thread. */
public final class TestSupport {

	/**
	 * Every script sent to a page starts with this call; sentTo drops the prefix and the last two
	 * characters to get the message JSON.
	 */
	private static final String PREFIX = "WebViewJavascriptBridge._handleMessageFromNative(";

	/** Keeps every script that native code sends to a page. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> sent = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// Kept in the order sent, before the default shadow handles the script.
			sent.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	/** The messages the page got under handlerName, oldest first. */
	public static List<JSONObject> sentTo(WebView view, String handlerName) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (String script : ((RecordingWebView) Shadow.extract(view)).sent) {
			// Every recorded script is expected to be a bridge message; any other script makes the
			// JSON parse throw.
			JSONObject msg = new JSONObject(script.substring(PREFIX.length(), script.length() - 2));
			if (handlerName.equals(msg.optString("handlerName"))) {
				out.add(msg);
			}
		}
		return out;
	}

	/** The data of the last message under handlerName, or null when none came. */
	public static JSONObject lastData(WebView view, String handlerName) throws Exception {
		List<JSONObject> msgs = sentTo(view, handlerName);
		// The data field is a string holding JSON, and a message without data yields an empty
		// object.
		return msgs.isEmpty() ? null : new JSONObject(msgs.get(msgs.size() - 1).optString("data", "{}"));
	}

	/** The page (JS interface jsName) sends a message to the native handler. */
	public static void page(WebView view, String jsName, String message) {
		((BridgeWebView.JsInterface) shadowOf(view).getJavascriptInterface(jsName))
				.callHandler("Native.onCallNativeHandler", message, null);
		// All page messages enter through Native.onCallNativeHandler with no callback id. The idle
		// makes their effects visible as soon as this returns.
		idle();
	}

	/**
	 * The device id comes from the Android id here. Singletons keep the Context of an earlier test,
	 * so a fixed one keeps the id the same for all of them.
	 */
	public static void fixDeviceId() {
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f63456");
	}

	public static void grantPermissions() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Uses a wall-clock limit because work such as icon downloads runs on other threads
		// outside the looper; the sleep gives that work time to progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	/** An http server on a free port of this machine. */
	public static HttpServer server() throws IOException {
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default. The
		// server starts here so url() works right away.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	/** Answers path with the status and body, and counts the requests. */
	public static int[] serve(HttpServer server, String path, final int status, final byte[] body) {
		return serve(server, path, status, () -> body);
	}

	/** Answers path with the status and the body of the moment, and counts the requests. */
	public static int[] serve(HttpServer server, String path, final int status, final Callable<byte[]> body) {
		// A one-element array lets the handler count and the caller read the same value.
		final int[] hits = new int[1];
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hits[0]++;
				byte[] bytes;
				try {
					bytes = body.call();
				} catch (Exception e) {
					throw new IOException(e);
				}
				// A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body
				// of unknown length.
				exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				OutputStream os = exchange.getResponseBody();
				os.write(bytes);
				os.close();
			}
		});
		return hits;
	}

	/** An https server on port 443 with the build's certificate for config.example and ext-config.example. */
	public static HttpsServer httpsServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		// Read relative to the working directory, so the keystore must already be copied into
		// target/test-classes.
		keys.load(new FileInputStream("target/test-classes/ext-config.jks"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static byte[] png() throws IOException {
		// Also relative to the working directory, so tests must run from the module root.
		return Files.readAllBytes(Paths.get("src/main/res/drawable/galvolix_icon.png"));
	}
}
