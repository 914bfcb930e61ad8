package com.inet.tds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reader over a temporary UTF-8 file that holds the characters copied from another reader. This class should not be extended, and it does not
 * have an external interface.
 */
final class TempFileReader extends InputStreamReader {

	/**
	 * Copies the given reader into a temporary UTF-8 file and returns a TempFileReader that reads that file. The temporary file is deleted when
	 * the JVM exits.
	 * 
	 * @param stream
	 *          Source of the characters.
	 * @throws IOException
	 */
	static TempFileReader copyToTempFile(Reader stream) throws IOException {
		File file = File.createTempFile("tds", null);
		// The file is removed when the JVM exits, even if nothing deletes it earlier.
		file.deleteOnExit();
		FileOutputStream fout = new FileOutputStream(file);
		// Written as UTF8 so the constructor, which reads with the same charset, gets back the
		// same characters.
		OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF8");
		long length = new StreamCopier(stream, writer).copyAndClose();
		// getLength reports the copied character count. The file size in bytes can be larger,
		// because some characters take several bytes in UTF-8.
		return new TempFileReader(file, (int) length);
	}

	private final int length;

	private final File file;

	private TempFileReader(File file, int length) throws FileNotFoundException, UnsupportedEncodingException {
		// This charset must match the one used for writing in copyToTempFile.
		super(new FileInputStream(file), "UTF8");
		this.file = file;
		this.length = length;
	}

	/**
	 * Return the total character length of this reader.
	 */
	final int getLength() {
		return length;
	}

	private void deleteFile() {
		file.delete();
	}

	public final int read() throws IOException {
		return super.read();
	}

	/**
	 * Reads characters into the given array and returns the number of chars that were read.
	 */
	public final int read(char cbuf[]) throws IOException {
		return super.read(cbuf);
	}

	/**
	 * Reads characters into a portion of the given array.
	 * 
	 * @param cbuf
	 *          Array into which data are read.
	 * @param offset
	 *          Offset at which to start storing characters.
	 * @param length
	 *          Maximum number of characters to read.
	 * @return The number of characters read, or -1 if the end of the stream has been reached.
	 */
	public final int read(char cbuf[], int offset, int length) throws IOException {
		return super.read(cbuf, offset, length);
	}
}
