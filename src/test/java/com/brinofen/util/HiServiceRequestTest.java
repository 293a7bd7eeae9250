/*
 * Exercises HiServiceRequest against loopback listeners that echo each request back, so every
 * reply shows exactly what the client built and sent. A class-wide listener serves port 20100 with
 * an 8-digit header; individual tests open 20101 and 20090 briefly and close them in finally.
 * Error codes are checked by message prefix.
 */
package com.brinofen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiETFUtils;
import com.brinofen.message.HiMessage;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import mngsvr.Listener;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class HiServiceRequestTest {
	private static final String IP = "127.0.0.1";
	/**
	 * Opened once before all tests and closed after them; the fixed port makes the whole class
	 * fail if 20100 is taken.
	 */
	private static ServerSocket listener;

	@BeforeClass
	public static void startListener() throws Exception {
		listener = Listener.start(20100, 8);
	}

	@AfterClass
	public static void stopListener() throws Exception {
		listener.close();
	}

	/**
	 * HiException messages start with their code, so a prefix check identifies it.
	 */
	private static void assertCode(String code, ThrowingRunnable call) {
		HiException e = assertThrows(HiException.class, call);
		assertTrue(e.getMessage(), e.getMessage().startsWith(code));
	}

	private static Element root(HiETF etf) {
		return HiETFUtils.convertToDocument(etf).getRootElement();
	}

	@Test
	public void callsConfiguredListener() throws Exception {
		// Loads the default configuration; the no-address invoke overloads then reach the echoing
		// listener.
		HiServiceRequest.loadProperties();
		assertEquals("hello", HiServiceRequest.invoke(new HiMessage("hello"))
				.toString());
		assertEquals("select", HiServiceRequest.invokeSelect(
				new HiMessage("select")).toString());
		// A file with LSNIP but no LSNPORT must fail with 215027.
		Path noPort = Files.createTempFile("mngsvr", ".properties");
		Files.writeString(noPort, "LSNIP=127.0.0.1\n");
		assertCode("215027",
				() -> HiServiceRequest.loadProperties(noPort.toString()));
		// Reloads the defaults after the failed load so later tests see the same settings as
		// before.
		HiServiceRequest.loadProperties();
	}

	@Test
	public void invokesMessage() throws Exception {
		// Non-ASCII text must survive the round trip, so both directions use the same encoding.
		assertEquals("<a>中文</a>", HiServiceRequest.invoke(IP, 20100,
				new HiMessage("<a>中文</a>")).toString());
		// A blank host gets 215027, the same code as a missing port.
		assertCode("215027",
				() -> HiServiceRequest.invoke(" ", 20100, new HiMessage("x")));
		// Nothing listens on 20090 here, so the connection failure surfaces as 220064.
		assertCode("220064",
				() -> HiServiceRequest.invoke(IP, 20090, new HiMessage("x")));
	}

	@Test
	public void invokesBytesWithHeaderLength() throws Exception {
		// A listener with a 4-digit header: "abc" must go out as 0003abc, or the echo would read
		// the wrong length.
		ServerSocket short4 = Listener.start(20101, 4);
		try {
			assertArrayEquals("abc".getBytes(),
					HiServiceRequest.invoke(IP, 20101, 4, "abc".getBytes()));
		} finally {
			short4.close();
		}
		assertArrayEquals("abc".getBytes(),
				HiServiceRequest.invoke(IP, 20100, 8, "abc".getBytes()));
		// An empty body returns null rather than an empty array.
		assertNull(HiServiceRequest.invoke(IP, 20100, 8, new byte[0]));
		// An invalid port is rejected with 215027.
		assertCode("215027",
				() -> HiServiceRequest.invoke(IP, -1, 8, "abc".getBytes()));
	}

	@Test
	public void invokesEtf() throws Exception {
		// Setting NAME twice must leave one NAME child holding the second value.
		HiETF etf = HiETFFactory.createXmlETF();
		etf.setChildValue("NAME", "one");
		etf.setChildValue("NAME", "two");
		Element answer = root(HiServiceRequest.invoke(IP, 20100, etf));
		assertEquals("ROOT", answer.getName());
		assertEquals(1, answer.elements("NAME").size());
		assertEquals("two", answer.elementText("NAME"));
	}

	@Test
	public void invokesByCode() throws Exception {
		// Session attributes USER and GROUP are mocked; the echoed reply shows invoke copying them
		// into the message along with CODE.
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute("USER")).thenReturn("admin");
		when(session.getAttribute("GROUP")).thenReturn("ops");
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(session);

		Element answer = root(HiServiceRequest.invoke(request, "090801",
				HiETFFactory.createXmlETF()));
		assertEquals("090801", answer.elementText("CODE"));
		assertEquals("admin", answer.elementText("USER"));
		assertEquals("ops", answer.elementText("GROUP"));
		// AIM is sent as an empty element.
		assertEquals("", answer.elementText("AIM"));

		// MON请求走20090端口
		assertCode("220064", () -> HiServiceRequest.invoke(null, "090901",
				HiETFFactory.createXmlETF()));
		// Once 20090 listens, 090901 succeeds; with a null request no USER element is sent.
		ServerSocket mon = Listener.start(20090, 8);
		try {
			answer = root(HiServiceRequest.invoke(null, "090901",
					HiETFFactory.createXmlETF()));
			assertEquals("090901", answer.elementText("CODE"));
			assertNull(answer.element("USER"));
		} finally {
			mon.close();
		}

		// Codes 099901 and 099902 return a root with no children, not even CODE.
		assertTrue(root(HiServiceRequest.invoke(null, "099901",
				HiETFFactory.createXmlETF())).elements().isEmpty());
		assertTrue(root(HiServiceRequest.invoke(null, "099902",
				HiETFFactory.createXmlETF())).elements().isEmpty());
		// 099903 and an unlisted code give 215109; a null code gives 215107.
		assertCode("215109", () -> HiServiceRequest.invoke(null, "099903",
				HiETFFactory.createXmlETF()));
		assertCode("215109", () -> HiServiceRequest.invoke(null, "123456",
				HiETFFactory.createXmlETF()));
		assertCode("215107", () -> HiServiceRequest.invoke(null, null,
				HiETFFactory.createXmlETF()));
	}
}
