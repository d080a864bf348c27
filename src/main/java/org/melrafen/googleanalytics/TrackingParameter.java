/*
 * Assembles a query string of utm-prefixed parameters describing one event from the values given
 * through the setters. toHttpQuery appends these parameters to a prefix the caller passes in, and
 * it draws a fresh random utmn value on each call. It adds the utme event part only when both
 * category and action are non-empty.
 */
package org.melrafen.googleanalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class TrackingParameter {
	private String protocolVersion = "4.4sh";
	private String trackingID;
	private String type = "event";
	private String extensibleParameter = null;
	
	private String category;
	private String action;
	private String label;
	/**
	 * Defaults to 0, so an event part built without setting it ends in (0).
	 */
	private int numericData;

	public TrackingParameter(String trackingID) {
		this.trackingID = trackingID;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	public int getNumericData() {
		return numericData;
	}
	
	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getTrackingID() {
		return trackingID;
	}
	
	public String getType() {
		return type;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setNumericData(int numericData) {
		this.numericData = numericData;
	}
	
	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toHttpQuery() {
		return toHttpQuery("");
	}
	
	/**
	 * The result is requestUrl followed by '?' and the parameters, so the prefix should carry no
	 * query of its own; the no-argument form passes an empty prefix and yields only the query.
	 */
	public String toHttpQuery(String requestUrl) {
		StringBuilder sb = new StringBuilder(requestUrl);
		Random random = new Random();
		
		// The event part (utme) is built only when both category and action are non-empty; the
		// label is optional. For example, category "a", action "b", no label and numericData 3
		// give 5(a*b)(3). The values are URL-encoded.
		extensibleParameter = null;
		if (category != null && !category.isEmpty() && action != null && !action.isEmpty()) {
			if (label != null && !label.isEmpty()) {
				// 5(category*action*label)(numericData)
				extensibleParameter = String.format("5(%s*%s*%s)(%d)",
						encode(category),
						encode(action),
						encode(label),
						numericData);
			} else {
				// 5(category*action)(numericData)
				extensibleParameter = String.format("5(%s*%s)(%d)",
						encode(category),
						encode(action),
						numericData);
			}
		}

		sb.append("?utmwv=").append(getProtocolVersion());
		// A new Random on each call gives a value from 0 to Integer.MAX_VALUE - 1 every time the
		// query is built.
		sb.append("&utmn=").append(random.nextInt(Integer.MAX_VALUE));
		// Only category, action and label are URL-encoded; the tracking ID and type go in as they
		// stand.
		sb.append("&utmac=").append(trackingID);
		sb.append("&utmcc=__utma%3D999.999.999.999.999.1%3B");
		sb.append("&utmt=").append(type);
		if (extensibleParameter != null) {
			sb.append("&utme=").append(extensibleParameter);
		}

		return sb.toString();
	}

	/**
	 * Every JVM supports UTF-8, so the checked exception is rethrown unchecked instead of being
	 * declared.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
