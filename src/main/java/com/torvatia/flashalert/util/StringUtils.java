package com.torvatia.flashalert.util;

import java.net.URI;
import java.net.URISyntaxException;

public class StringUtils {

	/**
	 * True only for a well-formed http or https URL with a host; null and empty are false.
	 */
	public static boolean validateUrl(String url) {
		if (url == null)
			return false;
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https"
					.equalsIgnoreCase(scheme)) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
