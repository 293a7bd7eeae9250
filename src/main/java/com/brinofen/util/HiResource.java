/*
 * Opens a named resource as a stream that the caller must close.
 */
package com.brinofen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HiResource {

	// 先从类路径取，取不到再按文件路径取，都没有返回null
	public static InputStream getResourceAsStream(String name)
			throws IOException {
		InputStream is = HiResource.class.getClassLoader()
				.getResourceAsStream(name);
		// isFile rules out directories and missing paths, so those give null instead of a
		// FileInputStream error.
		if (is == null && new File(name).isFile()) {
			is = new FileInputStream(name);
		}
		return is;
	}
}
