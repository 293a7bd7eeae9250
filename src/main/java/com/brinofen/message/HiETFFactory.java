/*
 * Creates an empty message whose parentless root element is named ROOT.
 */
package com.brinofen.message;

import org.dom4j.DocumentHelper;

public class HiETFFactory {

	public static HiETF createXmlETF() {
		return new HiETF(DocumentHelper.createElement("ROOT"));
	}
}
