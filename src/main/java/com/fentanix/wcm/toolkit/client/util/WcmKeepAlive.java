/*
 * Sends a GET request to one HTTP URL on a background thread at a fixed interval until stopped.
 * The constructor parses the URL and starts the thread at once. destroy clears the shared
 * workerThread field, interrupts the thread and disconnects any connection in progress. Failed
 * status codes and I/O errors are only printed, and the loop goes on.
 */
package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WcmKeepAlive implements Runnable {

	private long			keepAliveMilli;
	private URL			url;
	private HttpURLConnection	urlConn;
	private volatile Thread		workerThread;

	/**
	 * keepAliveRate is in minutes, so 5 gives 300000 ms between requests; the first request is
	 * sent only after one full interval.
	 */
	public WcmKeepAlive(String appServerUrl, long keepAliveRate) throws WcmException {
		// keepAliveRate is given in minutes
		keepAliveMilli = keepAliveRate * 60000;
		try {
			url = new URL(appServerUrl);
		} catch (MalformedURLException e) {
			throw new WcmException("server.WcmKeepAlive.invalidURL", "Invalid HTTP URL.");
		}
		workerThread = new Thread(this, "WcmKeepAlive");
		workerThread.start();
	}

	public void destroy() {
		if (workerThread != null) {
			// Clearing the field before the interrupt makes run's identity check fail even if the
			// interrupt arrives outside sleep.
			Thread workerRef = workerThread;
			workerThread = null;
			workerRef.interrupt();
		}

		// Reads urlConn once into a local, since the worker thread may set it to null at the same
		// time.
		HttpURLConnection connRef = urlConn;
		if (connRef != null) {
			connRef.disconnect();
			urlConn = null;
		}
	}

	public void run() {
		try {
			Thread thisThread = Thread.currentThread();
			// Loops only while this thread is still the one stored in workerThread.
			while (thisThread == workerThread) {
				Thread.sleep(keepAliveMilli);

				if (url != null) {
					try {
						urlConn = (HttpURLConnection) url.openConnection();

						urlConn.setRequestMethod("GET");

						// Connect to the server
						urlConn.connect();

						int respCode = urlConn.getResponseCode();
						// Status codes 200 through 300 inclusive count as success.
						if (respCode >= HttpURLConnection.HTTP_OK && respCode <= HttpURLConnection.HTTP_MULT_CHOICE) {
							urlConn.disconnect();
						} else {
							System.out.println("Error " + respCode + " in PingServer");
							urlConn.disconnect();
						}
						urlConn = null;
					} catch (IOException e) {
						System.out.println("IOException in run: " + e.getMessage());
						HttpURLConnection connRef = urlConn;
						if (connRef != null) {
							connRef.disconnect();
							urlConn = null;
						}
					}
				} else {
					System.out.println("Null url");
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void printInputStream(HttpURLConnection urlConn) throws IOException {
		try {
			String result = new String();
			InputStreamReader reader = new InputStreamReader(urlConn.getInputStream());
			char buf[] = new char[1024];
			int numRead = reader.read(buf, 0, 1023);
			while (numRead >= 0) {
				result += String.valueOf(buf, 0, numRead);
				numRead = reader.read(buf, 0, 1023);
			}
			System.out.println("Result is " + result);
		} catch (IOException e) {
			throw e;
		}
	}

}
