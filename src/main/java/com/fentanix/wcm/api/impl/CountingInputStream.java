/*
 * Wraps an input stream and tallies the read and skip calls it serves and the bytes they deliver,
 * ignoring calls that re-enter this instance from the wrapped stream.
 */
package com.fentanix.wcm.api.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the number of read operations and the bytes read.
 */
public class CountingInputStream extends FilterInputStream {
	long		readCount		= 0;
	long		byteCount		= 0;

	public long getByteCount() {
		return byteCount;
	}

	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}


	public long getReadCount() {
		return readCount;
	}

	public void setReadCount(long readCount) {
		this.readCount = readCount;
	}


	
	public CountingInputStream(InputStream in) {
		super(in);
	}

	// Nesting level, so that only the outermost call is counted
	private int	depth	= 0;

	/**
	 * Tallies the call before delegating, but tallies the byte only when the result isn't -1, so
	 * the end-of-stream read adds no byte.
	 */
	public int read() throws IOException {		
		if (depth == 0) {
			readCount++;
		}
		depth++;
		int count = in.read();
		depth--;
		if (depth == 0 && count != -1) {
			byteCount++;
		}
		return count;
	}

	/**
	 * A -1 or 0 result still counts as a read; only a positive count adds bytes.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		depth++;
		int count = in.read(b, off, len);
		depth--;
		if (depth == 0) {
			readCount++;
			if (count > 0) {
				byteCount += count;
			}
		}
		return count;
	}

	public int read(byte[] b) throws IOException {
		depth++;
		int count = in.read(b);
		depth--;
		if (depth == 0) {
			readCount++;
			if (count > 0) {
				byteCount += count;
			}
		}
		return count;
	}

	/**
	 * Skipped bytes are counted as if they had been read.
	 */
	public long skip(long n) throws IOException {
		depth++;
		long count = in.skip(n);
		depth--;
		if (depth == 0) {
			readCount++;
			byteCount += count;
		}
		return count;
	}

}
