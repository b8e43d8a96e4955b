/*
 * Wraps an output stream and tallies write calls and the bytes they pass on, counting only the
 * outermost call when the wrapped stream re-enters this instance.
 */
package com.fentanix.wcm.api.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
    long                writeCount                          = 0l;
    long                byteCount                           = 0l;

    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }




    public long getWriteCount() {
        return writeCount;
    }

    public void setWriteCount(long writeCount) {
        this.writeCount = writeCount;
    }





    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    
	/**
	 * Counts are taken before delegating, so len is added even if the write then throws; off plays
	 * no part in the tally, e.g. off 10 with len 5 adds 5.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (depth == 0) {
			writeCount++;
			byteCount += len;
		}
		depth++;
		out.write(b, off, len);
		depth--;
	}

	// Nesting level, so that only the outermost call is counted
	private int	depth	= 0;

	public void write(byte[] b) throws IOException {
		if (depth == 0) {
			writeCount++;
			byteCount += b.length;
		}
		depth++;
		out.write(b);
		depth--;
	}

	/**
	 * A single write adds exactly one byte, whatever the int value.
	 */
	public void write(int b) throws IOException {
		if (depth == 0) {
			writeCount++;
			byteCount++;
		}
		depth++;
		out.write(b);
		depth--;
	}
    
}
