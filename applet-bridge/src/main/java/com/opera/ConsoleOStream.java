/*
 * Sends written bytes to the console text area, appending under the text area's lock so that
 * concurrent writes do not interleave within one call; any exception while appending is swallowed.
 */
package com.opera;

import java.awt.TextArea;
import java.io.OutputStream;

/**
 * An output stream that appends everything written to it to a console TextArea.
 *
 */
class ConsoleOStream extends OutputStream {
	
	private TextArea consoleTextArea;

	ConsoleOStream(TextArea consoleTextArea)
	{
		this.consoleTextArea = consoleTextArea;
	}
	
	public void write(int b) 
	{
		try {
			synchronized (consoleTextArea) 
			{
				// Each single byte becomes one char.
				consoleTextArea.append(String.valueOf((char)b));
			}
		}catch(Exception e) {}
	}

	public void write(byte[] b)
	{
		try {
			synchronized (consoleTextArea) 
			{
				consoleTextArea.append(new String(b));
			}
		}catch(Exception e) {}
	}

	public void write(byte[] b, int off, int len)
	{
		try {
			synchronized (consoleTextArea) 
			{
				consoleTextArea.append(new String(b, off, len));
			}
		}catch(Exception e) {}
	}

}
