/*
 * Converts between messages and dom4j documents; outgoing copies the whole tree, incoming wraps
 * the document's own root, sharing its nodes.
 */
package com.brinofen.message;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class HiETFUtils {

	public static Document convertToDocument(HiETF etf) {
		return DocumentHelper.createDocument(etf.root.createCopy());
	}

	public static HiETF convertToXmlETF(Document doc) {
		return new HiETF(doc.getRootElement());
	}
}
