/*
 * Splits a 64-byte buffer into linefeed-terminated lines, printing each one and keeping any
 * trailing partial line for later. createBuffer fills the buffer with "HG", a linefeed and "AB",
 * then flips it for reading. processBuffer walks it byte by byte, and printBuffer consumes and
 * prints each complete line. The partial tail is then compacted to the front of the buffer.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.util.ByteArray;

public class LineFeedTest 
{
	private ByteArray		readBuf	=		ByteArray.allocate(64);
	
	void createBuffer()
	{
		readBuf.clear();
		for (int i=0; i<1; i++)
		{
			readBuf.put('H');
			readBuf.put('G');
			readBuf.put((byte)10);
		}
		readBuf.put('A');
		readBuf.put('B');
		readBuf.flip();
	}
	
	/**
	 * Reads every remaining byte, so it advances the position to the limit; callers that need
	 * their place must save it first.
	 */
	void printBuffer(ByteArray data)
	{
		System.out.println(data);
		int limit = data.remaining();

		for (int i=0; i<limit; i++)
		{
			byte ch = data.get();
			System.out.println(i + " " + (char) ch);
		}			
		System.out.println();
	}
	
	void processBuffer()
	{
		int 	start = -1;		
		int 	end = -1;		
		
		while (readBuf.hasRemaining())
		{
			// Each pass starts a new candidate line at the current read position.
			start = readBuf.position();
			end = -1;
			while (true)
			{
				byte ch = readBuf.get();

				if (ch == 10)
				{
					// end is the position just past the linefeed, so for "HG\n" starting at 0 it
					// is 3.
					end = readBuf.position();
				}
				else
				{

					if (readBuf.hasRemaining()) continue;
				}
				
				// if we got here, we either hit a linefeed
				// or we rolled out of the loop due to having no remaining
				
				if (end != -1)
				{
					// we found a line to process
					int holdpos = readBuf.position();
					int holdlimit = readBuf.limit();
					
					// Narrows the buffer to the line without its linefeed (positions 0 to 2 for
					// "HG"), prints it, then restores position and limit so the scan resumes after
					// the linefeed.
					readBuf.position(start);
					readBuf.limit(end - 1);
					printBuffer(readBuf);
					readBuf.limit(holdlimit);
					readBuf.position(holdpos);
				}
				break;
			}
		} 
		
		// With "HG\nAB" the last pass starts at 3 and ends without a linefeed, so position goes
		// back to 3 and compact moves "AB" to the front of the buffer.
		if (end == -1)
		{
			readBuf.position(start);
			System.out.println(readBuf);
			readBuf.compact();
		}
		else
		{	
			readBuf.clear();
		}
		System.out.println(readBuf);
	}
	
	
	public static void main (String args[])
	{
		LineFeedTest lft = new LineFeedTest();
		lft.createBuffer();
		lft.processBuffer();
	}
}
