/*
 * Extracts a zip archive entry by entry through one ZipInputStream, creating folders as needed and
 * overwriting files at the same path. The stream is closed even when an entry throws, and files
 * written before that stay.
 */
package com.galvolix.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Unpacks every entry of the zip file into outPath, keeping the entries' folders.
	 */
	public static void UnZipFolder(String zipPath, String outPath) throws Exception {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(outPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the archive, so each
					// file gets only its own bytes.
					while ((len = zis.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
