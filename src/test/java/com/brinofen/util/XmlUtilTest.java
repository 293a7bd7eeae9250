/*
 * Tests XmlUtil: loading RSA keys from test.jks and test.cer under src/test/resources, signing the
 * Pay element by id and verifying, parsing, flattening to a map, splitting a signed message and
 * text helpers.
 */
package com.brinofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlUtilTest {
	private static final String DIR = "src/test/resources/";
	/**
	 * Includes a repeated-child list and an extension name/value pair, the shapes xmlToMap
	 * flattens specially.
	 */
	private static final String PAY = "<Pay id=\"P1\"><amount>100</amount>"
			+ "<CheckSerialNoList><No>7</No><No>8</No></CheckSerialNoList>"
			+ "<extension><name>channel</name><value>网银</value></extension>"
			+ "</Pay>";
	private static final String MESSAGE = "<Message id=\"M1\">" + PAY
			+ "</Message>";

	private static PrivateKey priKey() throws Exception {
		// Keystore, alias and key passwords must match test.jks.
		return XmlUtil.getPriKey(DIR + "test.jks", "storepass", "test",
				"keypass");
	}

	private static PublicKey pubKey() throws Exception {
		return XmlUtil.getPubKey(DIR + "test.cer");
	}

	/**
	 * Signs the element whose id is P1 inside the Message.
	 */
	private static String signed() throws Exception {
		return XmlUtil.xmlSign(XmlUtil.getXml(MESSAGE, "UTF-8"), priKey(),
				"P1");
	}

	@Test
	public void loadsKeys() throws Exception {
		assertEquals("RSA", priKey().getAlgorithm());
		assertEquals("RSA", pubKey().getAlgorithm());
		// A wrong store password fails KeyStore loading with IOException.
		assertThrows(IOException.class, () -> XmlUtil.getPriKey(DIR
				+ "test.jks", "wrong", "test", "keypass"));
	}

	@Test
	public void signsAndChecks() throws Exception {
		String signed = signed();
		assertTrue(signed.contains("<ds:SignatureValue>"));
		assertTrue(XmlUtil.xmlSignCheck(XmlUtil.getXml(signed, "UTF-8"),
				pubKey()));
		// Changing the signed amount must fail verification; an unsigned message returns false
		// instead of throwing.
		assertFalse(XmlUtil.xmlSignCheck(XmlUtil.getXml(
				signed.replace(">100<", ">900<"), "UTF-8"), pubKey()));
		assertFalse(XmlUtil.xmlSignCheck(XmlUtil.getXml(MESSAGE, "UTF-8"),
				pubKey()));
	}

	@Test
	public void parsesXml() throws Exception {
		assertEquals("Message", XmlUtil.getXml(MESSAGE, "UTF-8")
				.getDocumentElement().getNodeName());
		// Malformed XML yields null, not an exception.
		assertNull(XmlUtil.getXml("<Message>", "UTF-8"));
		Path secret = Files.createTempFile("secret", ".txt");
		Files.writeString(secret, "SECRET");
		// The document declares an external entity pointing at a temp file; parsing must still
		// succeed without pulling the file's text into the content.
		Document doc = XmlUtil.getXml("<!DOCTYPE Message [<!ENTITY x SYSTEM \""
				+ secret.toUri() + "\">]><Message>&x;</Message>", "UTF-8");
		assertNotNull(doc);
		assertFalse(doc.getDocumentElement().getTextContent()
				.contains("SECRET"));
	}

	@Test
	public void mapsMessage() throws Exception {
		Map<String, String> map = XmlUtil.xmlToMap(XmlUtil.getXml(MESSAGE,
				"UTF-8"));
		// The root's id becomes key Messageid (element plus attribute name); tradeCode is the
		// child element's name.
		assertEquals("M1", map.get("Messageid"));
		assertEquals("Pay", map.get("tradeCode"));
		assertEquals("100", map.get("amount"));
		// Repeated No children join as "7,8"; the extension pair becomes key channel.
		assertEquals("7,8", map.get("CheckSerialNoList"));
		assertEquals("网银", map.get("channel"));
	}

	@Test
	public void splitsSignedMessage() throws Exception {
		// qpreq must equal PAY exactly, so the Pay element is serialized without the signature and
		// unchanged; sgninf holds the ds:Signature element.
		Map<String, Object> map = XmlUtil.xml2Map(signed(), "Pay");
		assertEquals(PAY, map.get("qpreq"));
		assertTrue(((String) map.get("sgninf")).startsWith("<ds:Signature"));
	}

	@Test
	public void editsText() {
		// filterMessage drops tabs, carriage returns, newlines and the Signature element.
		assertEquals("<a>1</a>", XmlUtil.filterMessage(
				"<a>\t1\r\n</a><Signature>x</Signature>"));
		// replaceNode strips the b tags, attributes included, and keeps their content.
		assertEquals("<r>x</r>", XmlUtil.replaceNode(
				"<r><b id=\"1\">x</b></r>", "b"));
		// trim removes whitespace between tags; addNode trims the text before wrapping it.
		assertEquals("<a><b/></a>", XmlUtil.trim("<a> \n <b/></a>"));
		assertEquals("<r>x</r>", XmlUtil.removeNode("<r><b>x</b></r>", "b"));
		assertEquals("<b>x</b>", XmlUtil.addNode(" x ", "b"));
	}
}
