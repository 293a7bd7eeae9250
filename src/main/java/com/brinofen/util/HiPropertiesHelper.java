/*
 * Loads a properties file from a resource stream obtained from HiResource, wrapping any failure in
 * HiException, and returns an empty Properties when no stream is found.
 */
package com.brinofen.util;

import com.brinofen.exception.HiException;

import java.io.InputStream;
import java.util.Properties;

public class HiPropertiesHelper {

	public HiPropertiesHelper() {

	}

	public static Properties load(String file) throws HiException {

		InputStream is = null;
		Properties properties = new Properties();

		// is was just set to null, so the resource lookup always runs.
		if (is == null) {
			try {
				is = HiResource.getResourceAsStream(file);
			}
			catch (Exception t) {

				throw HiException.makeException(t);
			}
		}
		// A null stream skips loading, so the caller gets an empty Properties object rather than
		// an error.
		if (is != null) {
			try {
				properties.load(is);
				is.close();
			}
			catch (Exception t) {
				throw HiException.makeException(t);
			}

		}

		return properties;

	}
}
