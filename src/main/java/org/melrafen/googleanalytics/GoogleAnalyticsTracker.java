/*
 * Each trackEvent call turns the tracking id and the event's category, action and label into one
 * GET URL, then sends it on a new thread and returns without waiting.
 */
package org.melrafen.googleanalytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends analytics events as one GET of the tracking GIF on a background thread. The reply and any
 * failure are ignored, so tracking never stops the caller. The system property
 * "googleanalytics.endpoint" replaces the GIF address.
 */
public class GoogleAnalyticsTracker {
	public static final String ENDPOINT = "http://www.google-analytics.com/__utm.gif";

	private final String trackingId;

	public GoogleAnalyticsTracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void trackEvent(String category, String action, String label) {
		TrackingParameter parameter = new TrackingParameter(trackingId);
		parameter.setCategory(category);
		parameter.setAction(action);
		parameter.setLabel(label);
		// The endpoint property is read on every call, so a value set after construction still
		// takes effect.
		final String url = parameter.toHttpQuery(System.getProperty("googleanalytics.endpoint", ENDPOINT));
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Asking for the response code is what sends the request; the body is never
					// read.
					conn.getResponseCode();
					conn.disconnect();
				} catch (IOException ex) {
					// tracking is best effort
				}
			}
		}, "analytics");
		// As a daemon, a send still in flight never keeps the JVM from exiting.
		sender.setDaemon(true);
		sender.start();
	}
}
