/*
 * Clob over a held string whose character stream reads a slice of it, and which free empties.
 */
package com.inet.tds;

import java.io.Reader;
import java.io.StringReader;

public class StringClob extends AbstractClob {

	StringClob() {
	}

	StringClob(final String data, final boolean u) {
		super(data, u);
	}
	
	StringClob(final Reader r, final long len, final boolean u) {
		super(r, len, u);
	}

	@Override
	public void free() {
		store = null;
	}

	@Override
	public Reader getCharacterStream(long pos, long length) {
		if (store == null) {
			return null;
		}
		// pos is 1-based: pos 2 with length 3 gives substring(1, 4), the second through fourth
		// characters.
		return new StringReader(store.substring((int) pos - 1, (int) (pos - 1 + length)));
	}
}
