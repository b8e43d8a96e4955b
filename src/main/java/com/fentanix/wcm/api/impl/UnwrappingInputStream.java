package com.fentanix.wcm.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Strip given headers and trailers from supplied InputStream,
 * so caller sees only "content".
 */
public class UnwrappingInputStream extends PushbackInputStream {
	
	private byte[] wrapStart;
	private byte[] wrapStop;
	private byte[] showStopper;
	private int nlt;
	
	/**
	 * The sense of isAlternative is that if !isWrapped then the stream will be indeterminate
	 * until its state is determined by the first call to read().  The front of the stream is examined by
	 * lookForStarters to determine if there are any wrapStart or showStopper headers.
	 */
	private boolean isAlternative = false;
	private boolean isWrapped = false;
	private boolean foundTrailer = false;
	
	public UnwrappingInputStream(InputStream in, int nlt, byte[] wrapStart, byte[] wrapStop, byte[] showStopper) {
		// Pushback room is nlt plus the longer marker, so every byte lookForStarters examines can
		// be unread. For example, nlt 10, wrapStart 4 and showStopper 6 give 16. wrapStart must
		// not be null.
		super(in, nlt
				 + Math.max(wrapStart.length, (showStopper==null ? 0 : showStopper.length))
		);
		this.wrapStart=wrapStart;
		this.wrapStop=wrapStop;
		this.showStopper=showStopper;
		// The lookahead covers the whole pushback buffer.
		this.nlt = buf.length;
	}
	private byte[] singleByteArray=null;
	public synchronized int read() throws IOException {
		lookForStarters();
		// A byte is returned directly at end of stream, or in wrapped mode when it cannot begin
		// wrapStop. Any other byte is pushed back and read through the block read, so trailer
		// detection still applies.
		int trialByte = super.read();
		if (trialByte==-1 || (isWrapped && wrapStop!=null && trialByte!=wrapStop[0]))
			return trialByte;
		unread(trialByte);
		if (singleByteArray == null)
			singleByteArray = new byte[1];
		if (read(singleByteArray) == -1)
			return -1;
		return singleByteArray[0] & 0xFF;
	}
	private byte[] sideBuf=null;
	public synchronized int read(byte[] callerBuf, int callerOff, int callerLen) throws IOException {
		lookForStarters();
		if (!isWrapped || wrapStop==null)
			return super.read(callerBuf, callerOff, callerLen);

		boolean usedSideBuffer=false;
		byte[] readBuf=callerBuf;
		int readOff=callerOff;
		int readLen=callerLen;

		// A caller buffer shorter than wrapStop could never hold a whole trailer, so reading goes
		// through sideBuf, which is exactly wrapStop long.
		if (callerLen < wrapStop.length) {
			usedSideBuffer=true;
			if (sideBuf==null)
				sideBuf=new byte[wrapStop.length];
			readBuf=sideBuf;
			readOff=0;
			readLen=sideBuf.length;
		}
		int tentativeHowManyBytes = super.read(readBuf, readOff, readLen);
		if (tentativeHowManyBytes<=0)
			return tentativeHowManyBytes;
		int wrapStopBytesFoundSoFar=0;
		int beginningOfTheEndInReadBuf=-1;
		// Counts consecutive bytes that match wrapStop; any mismatch restarts the count at zero,
		// searching again from the byte after the last tentative start.
		for (int ii=0; ii<tentativeHowManyBytes; ii++) {
			if (readBuf[readOff+ii] == wrapStop[wrapStopBytesFoundSoFar]) {
				if (wrapStopBytesFoundSoFar==0)
					beginningOfTheEndInReadBuf=ii;
				wrapStopBytesFoundSoFar++;
				if (wrapStopBytesFoundSoFar==wrapStop.length)
					break; // Looks like the rest of the stream is wrapStop.
			} else {
				if (wrapStopBytesFoundSoFar>0)
					ii=beginningOfTheEndInReadBuf;
				wrapStopBytesFoundSoFar=0;
				beginningOfTheEndInReadBuf=-1;
			}
		}
		// On a full trailer the rest of the stream is discarded. The return value is the trailer's
		// offset from readOff, which is the number of content bytes before it.
		if (wrapStopBytesFoundSoFar==wrapStop.length) {
			// We found a complete wrapStop.
			drainTheStream(); // just read off the end
			if (usedSideBuffer)
				return -1;
			return beginningOfTheEndInReadBuf;
		}
		
		// So we haven't yet found a wrapStop, but let's not do anything more hasty or foolish.
		if (wrapStopBytesFoundSoFar>0) {
			unread(readBuf, readOff+beginningOfTheEndInReadBuf, wrapStopBytesFoundSoFar);
			tentativeHowManyBytes -= wrapStopBytesFoundSoFar;
			if (usedSideBuffer) {
				int usableBytes = Math.min(tentativeHowManyBytes, callerLen);
				System.arraycopy(sideBuf, 0, callerBuf, callerOff, usableBytes);
				// Bytes that do not fit the caller's buffer go back in front of the stream, to be
				// read first next time.
				if (usableBytes < tentativeHowManyBytes)
					unread(sideBuf, usableBytes, tentativeHowManyBytes-usableBytes); // What's left is the caller's
				return usableBytes;
			} else {
				return tentativeHowManyBytes;
			}
		} else {
			if (usedSideBuffer) {
				int usableBytes = Math.min(tentativeHowManyBytes, callerLen);
				System.arraycopy(sideBuf, 0, callerBuf, callerOff, usableBytes);
				if (usableBytes < tentativeHowManyBytes)
					unread(sideBuf, usableBytes, tentativeHowManyBytes-usableBytes); // What's left is the caller's
				return usableBytes;
			}
			return tentativeHowManyBytes; // No need to logically unread here.
		}
	} 
	private void drainTheStream() throws IOException {
		byte[] buf = new byte[1000];
		int n;
		do {
			n = super.read(buf, 0, buf.length);
		} while (n!=-1);
	}
	/**
	 * Skips byte by byte through read() so the trailer handling still applies; n of zero or less
	 * skips nothing.
	 */
	public synchronized long skip(long n) throws IOException {
		long actual=0;
		for (int index=0; index<n; index++) {
			int value = read();
			if (value==-1)
				break;
			actual++;
		}
		return actual;
	}
	public synchronized int available() throws IOException {
		lookForStarters();
		return super.available();
	}
	public boolean isWrapped() throws IOException { lookForStarters(); return isWrapped; }
	/**
	 * This method examines the initial headroom of the stream.
	 * If it finds known starter bytes, it sets isWrapped.
	 * If it finds known replacement bytes, it sets isAlternative.
	 * If it finds neither within the lookahead, it sets isAlternative.
	 */
	private void lookForStarters() throws IOException {
		// State is decided once, on the first read, available or isWrapped call.
		if (isWrapped || isAlternative) // we know our state. it's been found.
			return;
		
		boolean markSupported=markSupported();
		byte[] pushback=null;
		int pushbackCount=0;
		if (markSupported) {
			mark(nlt);
		} else {
			pushback=new byte[nlt];
		}
		int wsFound=0; // wrapStart bytes found
		int ssFound=0; // showStopper bytes found
		for (int index=0; index<nlt; index++) {
			int next = super.read();
			if (next==-1) // end of input stream
				break;
			byte byteValue = (byte)next;
			if (!markSupported) {
				pushback[pushbackCount++]=byteValue;
			}
			if (byteValue==wrapStart[wsFound]) {
				wsFound++;
				if (wsFound==wrapStart.length) {
					isWrapped=true;
					// The wrapStart bytes, and any bytes before them, are not restored.
					return; // the wrapStart bytes stay consumed
				}
			} else {
				wsFound=0;
			}
			if (showStopper!=null && byteValue==showStopper[ssFound]) {
				ssFound++;
				if (ssFound==showStopper.length) {
					isAlternative=true;
					if (markSupported) {
						reset();
					} else {
						// With showStopper found, every examined byte is restored, so the caller
						// sees it.
						unread(pushback, 0, pushbackCount);
					}
					return; // saw all bytes
				}
			} else {
				ssFound=0;
			}
		}
		// didn't find anything interesting
		isAlternative=true; // default -  process the stream as an alternative model
		if (markSupported) {
			reset();
		} else {
			unread(pushback, 0, pushbackCount);
		}
	}

}
