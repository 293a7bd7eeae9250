/*
 * A message tree held as one dom4j element; the factory and utilities in this package read root
 * directly.
 */
package com.brinofen.message;

import org.dom4j.Element;

public class HiETF {
	Element root;

	HiETF(Element root) {
		this.root = root;
	}

	// 设置子节点的值，没有则新增；null值留空节点
	public void setChildValue(String name, String value) {
		// element returns only the first match, so setting a name twice overwrites one child
		// instead of adding another.
		Element child = root.element(name);
		if (child == null) {
			child = root.addElement(name);
		}
		child.setText(value == null ? "" : value);
	}
}
