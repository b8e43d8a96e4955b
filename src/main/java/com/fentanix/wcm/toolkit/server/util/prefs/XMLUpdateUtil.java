/*
 * Utility methods that print a message to standard output, copy a file byte for byte, and write a
 * WcmPrefsObject's XML bytes to a file behind a UTF-8 byte order mark. The methods share no state
 * and can be called in any order.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class XMLUpdateUtil {
	public static void log(Object message) {
		if (message != null) {
			String strOutput = message.toString();
			System.out.println(strOutput);
		}
	}

	/**
	 * Sizes one buffer from File.length() and writes only the bytes actually read, so a file that
	 * shrinks mid-copy is copied short rather than padded with zeros.
	 */
	public static void copyFile(String sourceFilePath, String copiedFilePath) throws IOException {
		FileInputStream reader = new FileInputStream(sourceFilePath);
		try {
			FileOutputStream writer = new FileOutputStream(copiedFilePath);
			try {
				File f1 = new File(sourceFilePath);
				int readInt = (int) (f1.length());
				byte[] readBuff = new byte[readInt];
				int readTotal = 0;
				int readCount;
				// A single read may return fewer bytes than requested, so the loop keeps filling
				// from readTotal until the buffer is full or read returns -1 at end of stream.
				while (readTotal < readInt && (readCount = reader.read(readBuff, readTotal, readInt - readTotal)) > 0) {
					readTotal += readCount;
				}
				writer.write(readBuff, 0, readTotal);
				writer.flush();
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
	}

	public static void writeToXML(String filePath, WcmPrefsObject wcmPrefsObject) throws IOException {
		byte[] writeBuff = wcmPrefsObject.toByteArrayXML();
		FileOutputStream writer = new FileOutputStream(filePath);
		try {
		// UTF-8 byte order mark
		int headUTF = 239;
		int headUTF1 = 187;
		int headUTF2 = 191;
		writer.write(headUTF);
		writer.write(headUTF1);
		writer.write(headUTF2);
		writer.write(writeBuff);
		writer.flush();
		} finally {
			writer.close();
		}
	}

}
