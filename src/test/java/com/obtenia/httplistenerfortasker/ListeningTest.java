/*
 * Starts the real listener service on free local ports and sends it real HTTP or HTTPS requests,
 * then reads the broadcasts recorded by the shadow application. send, broadcasts and startService
 * are package-level helpers that the other tests use too.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
	/**
	 * The base broadcast action; the tests expect it bare, or followed by "_" and a port number or
	 * a filter name.
	 */
	static final String ACTION = "com.obtenia.httplistenerfortasker.HttpBroadcast";

	/** Sends a real request and returns the status; over TLS it trusts the app's self-signed key. */
	static int send(String url, String method, String body) throws Exception {
		// The cast to HttpURLConnection suits only http and https URLs.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			SSLContext trustAll = SSLContext.getInstance("TLS");
			// Both trust checks are empty and the hostname verifier returns true, so the
			// connection accepts whatever certificate the app's TLS port presents.
			trustAll.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(trustAll.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		connection.setRequestMethod(method);
		// A null body sends no payload; setDoOutput must come before getOutputStream.
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try {
			// getResponseCode waits for the reply, and disconnect runs whether or not reading it
			// throws.
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	/** The broadcasts the app has sent. */
	static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** Starts the service as the app does, the host creating and starting it. */
	static void startService() {
		HttpListenerUtil.startListenerService();
		Screens.idle();
	}

	@Test
	public void requestOnAnActivePortIsAnsweredAndBroadcast() throws Exception {
		int port = Screens.freePort();
		Screens.ports().addPort(new PortListener(port, 1, 0, 1, null));
		startService();

		assertEquals(200, send("http://127.0.0.1:" + port + "/some/path?x=1&y=2", "POST", "{\"a\":1}"));
		assertEquals(1, broadcasts().size());
		Intent sent = broadcasts().get(0);
		// A port stored with no filters broadcasts the base action followed by "_" and the port
		// number.
		assertEquals(ACTION + "_" + port, sent.getAction());
		assertEquals(String.valueOf(port), sent.getStringExtra("port"));
		assertEquals("127.0.0.1", sent.getStringExtra("sender_ip"));
		assertEquals("/some/path", sent.getStringExtra("uri"));
		assertEquals("POST", sent.getStringExtra("method"));
		assertEquals("x=1&y=2", sent.getStringExtra("query"));
		assertEquals("{\"a\":1}", sent.getStringExtra("body"));
		assertTrue(sent.hasExtra("sender_name"));
		// The time extra is in whole seconds since the epoch, so it is compared with the current
		// milliseconds divided by 1000, allowing 60 s of drift.
		long time = Long.parseLong(sent.getStringExtra("time"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);
	}

	@Test
	public void aBodyArrivingInTwoChunksIsBroadcastWhole() throws Exception {
		int port = Screens.freePort();
		Screens.storePort(port, true);
		startService();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			// Content-Length says 10 bytes, but only "first" (5 bytes) goes out at first; "-last"
			// supplies the other 5 after a 500 ms pause, so the server must wait for the full
			// length.
			out.write("POST /split HTTP/1.1\r\nContent-Length: 10\r\n\r\nfirst".getBytes(StandardCharsets.UTF_8));
			out.flush();
			Thread.sleep(500);
			out.write("-last".getBytes(StandardCharsets.UTF_8));
			// Only the status line is read, and it must show 200 once all 10 bytes have arrived.
			assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().contains("200"));
		}
		assertEquals("first-last", broadcasts().get(0).getStringExtra("body"));
	}

	@Test
	public void withNoActivePortTheServiceStopsItself() throws Exception {
		int port = Screens.freePort();
		// The only stored port is inactive, so the started service is expected to stop itself and
		// leave the port closed.
		Screens.storePort(port, false);
		startService();
		assertFalse(HttpListenerUtil.isServiceRunning());
		assertFalse(Screens.answers(port));
	}

	@Test
	public void sslPortIsServedOverTlsBesidePlainHttp() throws Exception {
		int securePort = Screens.freePort();
		int plainPort = Screens.freePort();
		Screens.ports().addPort(new PortListener(securePort, 1, 1, 0, null));
		Screens.storePort(plainPort, true);
		startService();

		assertEquals(200, send("https://127.0.0.1:" + securePort + "/secure", "GET", null));
		assertEquals(200, send("http://127.0.0.1:" + plainPort + "/plain", "GET", null));
		// The HTTPS request went first, so its broadcast comes first.
		assertEquals(2, broadcasts().size());
		assertEquals("/secure", broadcasts().get(0).getStringExtra("uri"));
		assertEquals(ACTION, broadcasts().get(0).getAction());
		assertEquals(String.valueOf(plainPort), broadcasts().get(1).getStringExtra("port"));
	}
}
