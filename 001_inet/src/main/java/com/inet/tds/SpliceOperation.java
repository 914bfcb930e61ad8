package com.inet.tds;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Collects text written to a clob stream and splices it into the content of
 * the <code>AbstractClob</code> at a fixed offset.
 */
final class SpliceOperation {

	/**
	 * The <code>AbstractClob</code> to apply this SpliceOperation on.
	 */
	private final AbstractClob clob;

	/**
	 * The offset of this SpliceOperation.
	 */
	private final long offset;

	/**
	 * The replacement of this SpliceOperation.
	 */
	final StringWriter replacement;

	/**
	 * Constructs a SpliceOperation for the given <code>AbstractClob</code>
	 * and marks the clob as not writable.
	 */
	SpliceOperation( AbstractClob clob, long offset ) {
		this.clob = clob;
		this.offset = offset;
		replacement = new CloseNotifyingWriter(this);
		// Blocks other writes to the clob until apply runs.
		clob.writable = false;
	}

	/**
	 * Applies the SpliceOperation on this SpliceOperation's <code>AbstractClob</code>,
	 * clears the clob's stream target and makes it writable again.
	 *
	 * @throws <code>IOException</code> if copying the stream fails
	 */
	final void apply() throws IOException {
		// offset is 1-based and must fit in an int. The text before it is kept unchanged.
		StringWriter sw = new StringWriter( clob.buffer.length() );
		sw.write( clob.buffer.substring( 0, (int) offset - 1 ) );
		StringReader r = new StringReader( replacement.toString() );
		StreamCopier cc = new StreamCopier( r, sw );
		long off = cc.copy();
		// The replacement overwrites instead of inserting. With buffer "abcdef", offset 3 and a
		// copy count of 2 for "XY": "ab" + "XY" + "ef" gives "abXYef". A replacement running past
		// the end grows the content and drops the tail.
		if( (offset - 1) + off < clob.buffer.length() ) {
			sw.write( clob.buffer.substring( (int) (offset - 1 + off), clob.buffer.length() ) );
		}
		clob.buffer = new SqlBuilder( sw.toString() );
		clob.streamTarget = null;
		clob.writable = true;
	}

}
