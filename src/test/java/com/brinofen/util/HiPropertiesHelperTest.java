/*
 * Checks HiPropertiesHelper.load for a file path, a classpath resource, a missing name and an
 * unparsable file.
 */
package com.brinofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brinofen.exception.HiException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class HiPropertiesHelperTest {

	@Test
	public void loadsByPathOrClassPath() throws Exception {
		// Relies on conf/mngsvr.properties relative to the working directory, with LSNPORT 20100.
		assertEquals("20100", HiPropertiesHelper.load("conf/mngsvr.properties")
				.getProperty("LSNPORT"));
		// 类路径上的资源（xmlsec包内）
		assertTrue(HiPropertiesHelper.load(
				"org/apache/xml/security/resource/xmlsecurity_en.properties")
				.containsKey("utils.resolver.noClass"));
		// A name found nowhere gives empty properties, not an exception.
		assertTrue(HiPropertiesHelper.load("conf/none.properties").isEmpty());
		Path bad = Files.createTempFile("bad", ".properties");
		Files.writeString(bad, "A=\\uZZZZ");
		assertThrows(HiException.class,
				() -> HiPropertiesHelper.load(bad.toString()));
	}
}
