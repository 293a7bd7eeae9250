/*
 * Resolver meant to be registered with Apache xmlsec so that signature references never cause a
 * fetch.
 */
package com.brinofen.util;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * 签名时不访问网络：同文档引用("#...")交给xmlsec自带的解析器，其他URI一律拒绝
 */
public class OfflineResolver extends ResourceResolverSpi {

	/**
	 * Claims every non-fragment URI so that engineResolve runs for it instead of a fetching
	 * resolver; a null attribute is declined.
	 */
	public boolean engineCanResolve(Attr uri, String baseURI) {
		return uri != null && !uri.getNodeValue().startsWith("#");
	}

	public XMLSignatureInput engineResolve(Attr uri, String baseURI)
			throws ResourceResolverException {
		// utils.resolver.noClass is a key in xmlsec's message bundle, filled with the URI and base
		// URI.
		throw new ResourceResolverException("utils.resolver.noClass",
				new Object[] { uri.getNodeValue(), baseURI }, uri, baseURI);
	}
}
