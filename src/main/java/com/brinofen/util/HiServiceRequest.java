/*
 * Sends requests to a listener over short-lived sockets, one connection per call. The HiETF entry
 * point picks a route by the first four characters of the service code: socket and MON codes are
 * sent as XML to the listener host from the configuration, while DB codes are answered locally.
 * Host and port come from static fields filled by loadProperties on first use, and every later
 * call shares them. Each socket call opens a connection, writes a length-prefixed request, reads a
 * length-prefixed reply, then closes the connection.
 */
package com.brinofen.util;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiETFUtils;
import com.brinofen.message.HiMessage;
import com.brinofen.util.socket.HiSocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class HiServiceRequest {
	private static Properties properties = null;
	private static String lsnIP;
	private static int lsnPort;
	
	 private static final String CALL_SOCKET_PRE="0908";//socket
	 private static final String CALL_DB_PRE="0999";//查询数据库
	 private static final String CALL_MON_PRE="0909";//MON
	 
	 public static HiETF invoke(HttpServletRequest request, String code,
				HiETF data) throws HiException 
	 {
		 // A null code or data is rejected before any prefix check.
		 if(null==code||null==data)
			    throw new HiException("215107",StringUtils.EMPTY);
		 	
		 	if(code.startsWith(CALL_SOCKET_PRE)||code.startsWith(CALL_MON_PRE)){//请求Socket服务			 	
		 		// Without a request there is no session, so USER, GROUP and AIM are left unset and
		 		// only CODE is added.
		 		if(request!=null){
			 		String user = (String)request.getSession().getAttribute("USER");
				 	String group = (String)request.getSession().getAttribute("GROUP");
				 	String aim = (String)request.getSession().getAttribute("AIM");
				 		
				 	data.setChildValue("USER", user);
				 	data.setChildValue("GROUP", group);
				 	data.setChildValue("AIM", aim);
		 		}
		 		data.setChildValue("CODE", code);
		 		try {
					return callService(code, data);
				} catch (Exception e) {
					throw HiException.makeException("220064", " Socket ", e);
				}
		 	}else if(code.startsWith(CALL_DB_PRE)){
		 		try {
		 			return callDbService(code, data);
				} catch (Exception e) {
					throw HiException.makeException("220064", " DB ", e);
				}
		 	}else {
	            throw new HiException("215109",code);
		 	}
	 }
	 
	public static HiMessage invoke(String host, int port, HiMessage msg)
			throws HiException {
		if (StringUtils.isBlank(host)) {
			throw new HiException("215027", "没有指定路由IP");
		}
		try {
			return callService(host, port, msg);
		} catch (Exception e) {
			throw HiException.makeException("220064", " Socket ", e);
		}
	}

	public static byte[] invoke(String host, int port, int preLen, byte[] msg)
			throws HiException {
		// Only this byte-array variant rejects a negative port; the other host-based variants
		// check the host alone.
		if (StringUtils.isBlank(host) || port < 0) {
			throw new HiException("215027", "没有指定路由IP或端口号非法");
		}
		try {
			return callService(host, port, preLen, msg);
		} catch (Exception e) {
			throw HiException.makeException("220064", " Socket ", e);
		}
	}

	/**
	 * Reads the configuration on the first call, then sends to the configured host and port.
	 */
	public static HiMessage invoke(HiMessage msg) throws HiException {
		if (properties == null) {
			loadProperties();
		}
		return invoke(lsnIP, lsnPort, msg);
	}

	/**
	 * Behaves exactly like invoke(HiMessage).
	 */
	public static HiMessage invokeSelect(HiMessage msg) throws HiException {
		if (properties == null) {
			loadProperties();
		}
		return invoke(lsnIP, lsnPort, msg);
	}

	public static HiETF invoke(String host, int port, HiETF data)
			throws HiException {
		if (StringUtils.isBlank(host)) {
			throw new HiException("215027", "没有指定路由IP");
		}
		try {
			return callService(host, port, data);
		} catch (Exception e) {
			throw HiException.makeException("220064", " Socket ", e);
		}
	}

	public static void loadProperties() throws HiException {
		loadProperties("conf/mngsvr.properties");
	}

	public static void loadProperties(String strFile) throws HiException {
		// properties is assigned before LSNIP and LSNPORT are validated.
		properties = HiPropertiesHelper.load(strFile);
		lsnIP = properties.getProperty("LSNIP");
		String strPort = properties.getProperty("LSNPORT");
		if (StringUtils.isBlank(lsnIP) || StringUtils.isBlank(strPort)) {
			throw new HiException("215027",
					"从配置文件mngsvr.properties,读不到合法LSNIP或LSNPORT");
		}
		// A non-numeric LSNPORT throws NumberFormatException, which is not wrapped in HiException.
		lsnPort = Integer.parseInt(strPort.trim());
	}

	private static HiMessage callService(String host, int port, HiMessage msg)
			throws HiException, IOException {
		Socket server = null;
		try {
			server = new Socket(host, port);
		} catch (UnknownHostException e) {
			throw new HiException("215027", "UnknownHost", e);
		}
		// Writes the message text with a prefix length of 8, the same value the byte-array variant
		// takes as preLen.
		HiSocketUtil.write(server.getOutputStream(), msg.toString().getBytes(),
				8);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
		HiSocketUtil.read(server.getInputStream(), buf, 8);
		server.close();
		// Unlike the HiETF and byte-array variants, this one does not check the read result, so an
		// empty reply still builds a HiMessage.
		return new HiMessage(buf.toString());
	}

	/**
	 * Only the host comes from the configuration; the port is chosen from the code prefix.
	 */
	private static HiETF  callService(String code, HiETF data) throws HiException, IOException {	
		 if(properties==null){
		    	loadProperties();
		    }
		    
		    // MON requests go to port 20090, all other socket requests to 20100
		    int port = CALL_MON_PRE.equals(code.substring(0,4))?20090:20100;
		    return callService(lsnIP, port, data);
	     
	 }
	 
	 private static HiETF  callDbService(String code, HiETF data) throws HiException{
		 // Everything after the four-character prefix must be exactly "01" or "02", and both
		 // return a new empty XML ETF; any other suffix throws.
		 String cfgString = code.substring(4);
		 if(cfgString.equals("01")){
			 return HiETFFactory.createXmlETF();
		 }else if(cfgString.equals("02")){
			 return HiETFFactory.createXmlETF();
		 }else {
				throw new HiException("215109",code);
	   }			
	 }
	
	private static HiETF callService(String host, int port, HiETF data)
			throws HiException, IOException {
		Socket server = null;
		try {
			server = new Socket(host, port);
		} catch (UnknownHostException e) {
			throw new HiException("215027", "UnknownHost", e);
		}
		// Only the root element's XML is sent, not a full document with a declaration.
		Document doc = HiETFUtils.convertToDocument(data);
		HiSocketUtil.write(server.getOutputStream(), doc.getRootElement()
				.asXML().getBytes(), 8);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
		int ret = HiSocketUtil.read(server.getInputStream(), buf, 8);
		server.close();
		// A read result of 0 is returned as null, so callers must handle a null reply.
		if (ret == 0) {
			return null;
		}
		try {
			// The reply must be well-formed XML; otherwise the raw reply text goes into the
			// HiException.
			doc = DocumentHelper.parseText(buf.toString());
		} catch (DocumentException e) {
			throw new HiException("215106", buf.toString(), e);
		}
		return HiETFUtils.convertToXmlETF(doc);
	}

	private static byte[] callService(String host, int port, int preLen,
			byte[] msg) throws HiException, IOException {
		Socket server = null;
		try {
			server = new Socket(host, port);
		} catch (UnknownHostException e) {
			throw new HiException("215027", "UnknownHost", e);
		}
		// The caller's preLen controls the prefix length for both writing and reading.
		HiSocketUtil.write(server.getOutputStream(), msg, preLen);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
		int ret = HiSocketUtil.read(server.getInputStream(), buf, preLen);
		server.close();
		if (ret == 0) {
			return null;
		}
		return buf.toByteArray();
	}
}
