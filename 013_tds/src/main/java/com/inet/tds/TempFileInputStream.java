package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* Caches a stream in RAM and, if it gets too large, spools the rest off
 * to a temporary file on disk. This class cleans up after itself: the
 * temporary file is closed and deleted once it has been read to the end. */
class TempFileInputStream extends FileInputStream
{
	/*********************************************************************
	** Reads the given InputStream into memory. If it ends within the
	** cache, a ByteArrayInputStream is returned; otherwise the data is
	** spooled to a temporary file and a TempFileInputStream on that file
	** is returned.
	*********************************************************************/
	static InputStream spool(InputStream instr) throws IOException
	{
		int cacheSize = 100000;
		byte[] byteStream = new byte[cacheSize];
		int amt = 0;
		int cnt = 0;
		if((cacheSize > 0)) {
			while((cnt < cacheSize))
			{
				amt =
					instr.read(byteStream, cnt, (cacheSize - cnt));
				// End of input before 100000 bytes: the data is served from memory over the first
				// cnt bytes, and no temporary file is created.
				if(amt < 0)
				{
					// we are at the end(!)
					return new ByteArrayInputStream(byteStream, 0, cnt);
				}
				else
				{
					cnt += amt;
				}
			}
		}
		
		// we have filled the cache; dump to disk
		File f = File.createTempFile("tds", null);
		FileOutputStream fos = new FileOutputStream(f);
		// The cached bytes are written first so the file keeps the input's original order.
		fos.write(byteStream, 0, cnt);
		
		// Now we spool
		new StreamCopier(instr, fos).copy();
		
		return new TempFileInputStream(f);
	}

	final private File tempFile;
	
	private TempFileInputStream(File tempFile)	throws FileNotFoundException
	{
		super(tempFile);
		this.tempFile = tempFile;
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		int retVal = super.read(b, off, len);
		// Once a read reports end of stream, the file is closed and deleted here.
		// Only this read method does this; close() does it as well.
		if(retVal < 0)
		{
			this.close();
		}
		return retVal;
	}
	
	public void close() throws IOException
	{
		super.close();
		tempFile.delete();
	}
	
	protected void finalize() throws IOException
	{
		close();
	}
}
