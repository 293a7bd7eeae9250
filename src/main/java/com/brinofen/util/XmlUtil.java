/*
 * Loads signing keys from a JKS keystore and verification keys from an X.509 certificate file. It
 * creates and checks enveloped XML signatures with Apache Santuario, parses message strings into
 * namespace-aware DOM documents with external entity and DTD loading switched off, and flattens a
 * Message document into a string map. getXml produces the Document that xmlSignCheck, xmlSign and
 * xmlToMap consume, and getPriKey and getPubKey supply their keys. The remaining helpers rewrite
 * raw message strings with regexes or plain replacement. The only shared state is the static
 * logger.
 */
package com.brinofen.util;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
	private static Logger log = HiLog.getLogger("QP_CMBC.trc");

	/**
	 * 获取私钥
	 * 
	 * @param ksPath
	 * @param ksPsw
	 * @param alias
	 * @param priPsw
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 */
	public static PrivateKey getPriKey(String ksPath, String ksPsw,
			String alias, String priPsw) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException, IOException, NoSuchProviderException {
		PrivateKey priKey = null;
		KeyStore ks;
		InputStream in = null;
		try {
			// load private key
			in = new FileInputStream(ksPath);

			ks = KeyStore.getInstance("JKS");
			// A wrong keystore password makes load throw an IOException before any key is read.
			ks.load(in, ksPsw.toCharArray());
			// getKey returns null when the alias has no key entry, so the result can be null. A
			// wrong priPsw throws UnrecoverableKeyException, and a non-private key fails the cast.
			priKey = (PrivateKey) ks
					.getKey(alias, priPsw.toCharArray());
		} finally {
			// Runs on success and on failure. If the file cannot be opened, in stays null and
			// close is skipped.
			if (in != null)
				in.close();
		}

		return priKey;

	}

	/**
	 * 获取公钥
	 * 
	 * @param pubKeyPath
	 * @return
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 */
	public static PublicKey getPubKey(String pubKeyPath)
			throws FileNotFoundException, CertificateException {

		InputStream in = null;
		PublicKey pubKey = null;
		try {
			in = new FileInputStream(pubKeyPath);

			// Reads only the first certificate in the file and keeps just its public key.
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			Certificate cert = cf.generateCertificate(in);
			pubKey = cert.getPublicKey();

		} finally {
			// The success and failure messages reflect only whether close succeeded. A close error
			// is logged, not rethrown, so a loaded key is still returned.
			if (in != null) {
				try {
					in.close();
					log.info("get pubkey success");
				} catch (IOException e) {
					log.info("get pubkey failure");
				}
			}
		}

		return pubKey;

	}

	/**
	 * 验证客户端发过来的签名是否合理
	 * 
	 * @param document
	 * @param publicKey
	 * @return
	 */
	public static boolean xmlSignCheck(Document document,
			PublicKey publicKey) {
		boolean flag = false;

		Init.init();
		// Binds the prefix ds to the XML-DSig namespace, so the XPath below finds the signature
		// whatever prefix the document itself uses.
		Element nscontext = XMLUtils.createDSctx(document, "ds",
				"http://www.w3.org/2000/09/xmldsig#");
		Element signElement = null;
		XMLSignature signature = null;
		try {
			// Selects the first Signature element anywhere in the document. An XPath error is
			// logged and leaves signElement null.
			signElement = (Element) XPathAPI
					.selectSingleNode(document,
							"//ds:Signature[1]", nscontext);
		} catch (TransformerException e1) {
			log.error(e1.getMessage());
			e1.printStackTrace();
		}
		// A document without a signature is reported as invalid rather than throwing.
		if (signElement == null) {
			log.warn("signElement为空");
			return flag;
		}
		try {
			// A null base URI means references are resolved without any base.
			signature = new XMLSignature(signElement, null);
		} catch (XMLSignatureException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (XMLSecurityException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			log.error("===" + e.getMessage());
			e.printStackTrace();
		}

		try {
			// Recomputes every reference digest, compares each with its DigestValue, then checks
			// the SignedInfo signature against publicKey. Any exception leaves flag false.
			flag = signature.checkSignatureValue(publicKey);
		} catch (XMLSignatureException e) {
			log.error("---" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			log.error("===" + e.getMessage());
			e.printStackTrace();
		}
		log.info("验证签名结果：flag：[" + flag + "]");
		return flag;
	}

	/**
	 * 对xml报文签名
	 * 
	 * @param document
	 * @param privateKey
	 * @param uri
	 * @return
	 */
	public static String xmlSign(Document document, PrivateKey privateKey,
			String uri) {
		log.info("xml sign begin");
		Init.init();
		try {
			
			// Creates a Signature element owned by this document with the RSA-SHA1 method, using
			// the document's own URI as base.
			XMLSignature sig = new XMLSignature(document, document
					.getDocumentURI(),
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1");

			sig.getSignedInfo().addResourceResolver(new OfflineResolver());

			// The signature is appended as the last child of the first Message element, making it
			// enveloped. With no Message element the null node throws, and the catch below returns
			// null.
			Node messageNode = document.getElementsByTagName("Message")
					.item(0);
			messageNode.appendChild(sig.getElement());

			// The enveloped-signature transform strips the Signature element before digesting, so
			// adding it does not change the signed content. Inclusive C14N with comments follows.
			Transforms transforms = new Transforms(document);
			transforms
					.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			transforms
					.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			// The reference targets the element whose ID equals uri; for example, uri "req1"
			// becomes "#req1".
			sig.addDocument("#" + uri, transforms,
					"http://www.w3.org/2000/09/xmldsig#sha1");
			sig.sign(privateKey);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Serialises the whole signed document, canonicalised with comments; canonical XML is
			// UTF-8, which matches the decoding on the next line.
			XMLUtils.outputDOMc14nWithComments(document, os);

			return os.toString("utf-8");
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 将String格式的xml报文转换成document格式，便于程序操作
	 * 
	 * @param message
	 * @param encoding
	 * @return
	 */
	public static Document getXml(String message, String encoding) {
		log.info("get xml begin ...");
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();

		// Namespace awareness is required for the ds-prefixed XPath lookup in xmlSignCheck.
		docBuilderFactory.setNamespaceAware(true);
		docBuilderFactory.setExpandEntityReferences(false);

		DocumentBuilder documentBuilder = null;
		Document document = null;
		try {
			log.info("get document builder");
			// 禁止解析外部实体
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.info("ParserConfigurationException : " + e.getMessage());
			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		}
		try {
			log.info("get document");
			// The string is re-encoded to bytes with the given charset, and the parser then
			// decodes those bytes itself, so encoding should match the message's XML declaration.
			document = documentBuilder.parse(new InputSource(
					new ByteArrayInputStream(message.getBytes(encoding))));
		} catch (UnsupportedEncodingException e) {
			log.info("UnsupportedEncodingException : " + e.getMessage());
			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			log.info("UnsupportedEncodingException : " + e.getMessage());
			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			log.info("UnsupportedEncodingException : " + e.getMessage());

			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		}
		log.info("get xml end ...");
		return document;

	}

	/**
	 * 将xml格式转换成map格式
	 * 
	 * @param document
	 * @return
	 */
	public static Map<String, String> xmlToMap(Document document) {
		log.info("xml to map begin...");
		Map<String, String> map = new HashMap<String, String>();
		NodeList nodeList = null;
		Node messageNode = null;
		Node tradeCodeNode = null;
		Node childNode = null;
		Node signNoNode = null;
		NamedNodeMap namedNodeMap = null;
		Attr attr = null;
		String nodeName = "";
		String nodeValue = "";
		String signNo = "";
		String CheckSerialNoList = "";
		String extensionName = "";
		String extensionValue = "";
		// 1.取message节点
		messageNode = document.getElementsByTagName("Message").item(0);
		log.info("messageNode : " + messageNode);

		// 2.取message上第一个属性
		namedNodeMap = messageNode.getAttributes();
		log.info("namedNodeMap : " + namedNodeMap);
		// Only the first attribute is kept, in NamedNodeMap order, which need not be document
		// order. Its key joins element and attribute names: id="7" on Message gives "Messageid" ->
		// "7".
		if (namedNodeMap != null && namedNodeMap.getLength() > 0) {
			attr = (Attr) namedNodeMap.item(0);
			nodeName = messageNode.getNodeName() + attr.getName();
			nodeValue = attr.getValue();
			log.info(nodeName + ":[" + nodeValue + "]");
			map.put(nodeName, nodeValue);
		}

		// 3.取交易码节点，即message下第一个子节点
		tradeCodeNode = messageNode.getFirstChild();
		log.info("交易码  : " + tradeCodeNode.getNodeName());
		map.put("tradeCode", tradeCodeNode.getNodeName());

		// 4.处理交易码下第一个节点
		childNode = tradeCodeNode.getFirstChild();
		log.info("取交易码第一个子节点是否为空 : "
				+ (tradeCodeNode.getFirstChild() == null));
		nodeName = childNode.getNodeName();
		log.info("nodeName : " + (nodeName == null));
		// Requires the first field to contain a child node, normally its text.
		nodeValue = childNode.getFirstChild().getNodeValue();
		log.info(nodeName + ":[" + nodeValue + "]");
		map.put(nodeName, nodeValue);
		// 5.处理交易码下其他节点（获取兄弟节点）
		while ((childNode = childNode.getNextSibling()) != null) {
			nodeName = childNode.getNodeName();
			// CheckSerialNoList的各子节点内容以逗号拼接成一个值
			if ("CheckSerialNoList".equals(nodeName)) {
				nodeList = childNode.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					signNoNode = nodeList.item(i);
					signNo = signNoNode.getTextContent() == null ? "null"
							: signNoNode.getTextContent();
					log.debug(signNoNode.getNodeName() + "=[" + signNo + "]");
					// Children with text A and B build "A,B,"; the trailing comma is cut below to
					// give "A,B". With no children the value stays "".
					CheckSerialNoList = CheckSerialNoList + signNo + ",";

				}
				log.debug("CheckSerialNoList=[" + CheckSerialNoList + "]");
				nodeValue = CheckSerialNoList.lastIndexOf(",") < 0 ? CheckSerialNoList
						: CheckSerialNoList.substring(0, CheckSerialNoList
								.lastIndexOf(","));
				log.debug("nodeValue=[" + nodeValue + "]");

				log.debug(nodeName + ":[" + nodeValue + "]");
				map.put(nodeName, nodeValue);
			} else if ("extension".equals(nodeName)) {
				// An extension carries a name/value pair as its first two children, which become
				// the map key and value. An empty extension stores the key "extension" with a null
				// value.
				if (childNode.getFirstChild() != null) {
					extensionName = childNode.getFirstChild()
							.getTextContent();
					extensionValue = childNode.getFirstChild()
							.getNextSibling().getTextContent();
					log.debug(extensionName + "=[" + extensionValue + "]");
					map.put(extensionName, extensionValue);
				} else {
					map.put(nodeName, null);
				}
			} else {
				// getTextContent concatenates all descendant text, so nested elements are
				// flattened into one string.
				nodeValue = childNode.getTextContent() == null ? "null"
						: childNode.getTextContent();
				log.debug(nodeName + ":[" + nodeValue + "]");
				map.put(nodeName, nodeValue);
			}
		}
		log.info("xml to map end...");
		return map;
	}

	/**
	 * 去掉输入字符串中的制表符和回车换行，并截去"<Signature"及其后的内容。
	 * 
	 * @param inputMessage
	 * @return
	 */
	public static String filterMessage(String inputMessage) {
		String outMessage = "";
		// Removes every tab, CR and LF. substringBefore then returns the whole string if
		// "<Signature" is absent. It does not match a prefixed "<ds:Signature", so
		// "<a>\n<Signature/>" becomes "<a>".
		Pattern p = Pattern.compile("\t|\r|\n");
		Matcher m = p.matcher(inputMessage);
		outMessage = m.replaceAll("");
		outMessage = StringUtils.substringBefore(outMessage, "<Signature");
		return outMessage;
	}
	/**
	 * 从签名报文中取出原文节点和签名节点的xml文本
	 * @param xml
	 * @param uri
	 * @return
	 */
	
	public static Map<String, Object> xml2Map(String xml,String uri) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// 禁止解析外部实体
		dbf.setExpandEntityReferences(false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// addProvider returns -1 without adding when this provider is already installed, so
		// repeated calls do not stack duplicates.
		Security.addProvider(new XMLDSigRI());

		InputSource inResource = new InputSource(new StringReader(xml));
		Document XML = dbf.newDocumentBuilder().parse(inResource);
		//取根元素
		Element docEle = XML.getDocumentElement();


		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		trans.transform(new DOMSource(XML), new StreamResult(bos));
		// Set after the first transform, so gb2312 applies only to the node transforms below,
		// whose bytes are decoded with the same charset.
		trans.setOutputProperty(OutputKeys.ENCODING, "gb2312");
		String sign = bos.toString();

		InputSource inSource = new InputSource(new StringReader(sign));
		Document xmlRsp = dbf.newDocumentBuilder().parse(inSource);
		xmlRsp.getDocumentElement().normalize();
		//获取签名值和签名--xml格式 开始
		Node cvNode = docEle.getElementsByTagName(String.valueOf(uri)).item(0);
		ByteArrayOutputStream cvBos = new ByteArrayOutputStream();
		trans.transform(new DOMSource(cvNode), new StreamResult(cvBos));
		// 去掉前39个字符（xml声明）
		String qpreq = cvBos.toString("gb2312").substring(39);
		
		// Matches only the literal qualified name ds:Signature, so a signature with another prefix
		// or none is not found.
		Node sgnNode = docEle.getElementsByTagName("ds:Signature").item(0);
		ByteArrayOutputStream sgnBos = new ByteArrayOutputStream();
		trans.transform(new DOMSource(sgnNode), new StreamResult(sgnBos));
		String sgninf = sgnBos.toString("gb2312").substring(39);
		//获取签名值和签名--xml格式  结束
		
		//将封装在xml中的签名信息原文、签名都存入到Map中
		Map result = new HashMap();
		result.put("qpreq",qpreq);
		result.put("sgninf",sgninf);
		return result;
	}
	
	// 去掉指定节点的开始标签（含属性）和结束标签
	public  static String replaceNode(String msg,String nodeName){ 
		
		// Attribute text may contain only whitespace, word characters, = and double quotes. For
		// nodeName Body, <Body id="1">x</Body> becomes x.
		String oldChar="<"+nodeName+"[\\s\\w=\"]*"+">";
		Pattern pattern = Pattern.compile(oldChar);
		Matcher match = pattern.matcher(msg); 
		msg=match.replaceAll("");
		msg=msg.replace("</"+nodeName+">","");
		return msg;
	}
	// 去掉标签之间的空白
	public static String trim(String message){
		// Turns ">\n  <" into "><", leaving text that contains non-space characters unchanged.
		Pattern pattern = Pattern.compile(">[\\s]*<");
		Matcher matcher= pattern.matcher(message);
		message=matcher.replaceAll("><");
		return message;
	}

	public static String removeNode(String message,String node){
		// Removes every bare opening and closing tag of node; tags with attributes are left in
		// place.
		message=message.replace("<"+node+">", "").replace("</"+node+">","");
		return message;
	}
	public static String addNode(String message,String node){
		// Leading and trailing whitespace is dropped before wrapping: " <a/> " with node R gives
		// <R><a/></R>.
		message=message.trim();
		message="<"+node+">"+message+"</"+node+">";
		return message;
	}

}
