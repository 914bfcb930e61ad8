/*
 * Collects written bytes in memory; closing it closes the buffer, then has the owning
 * StreamRewriter rewrite.
 */
package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ClobOutputStream extends ByteArrayOutputStream {

	private final StreamRewriter owner;

	ClobOutputStream ( StreamRewriter owner ) {
		this.owner = owner;
	}

	public final void close() throws IOException {
		super.close();
		owner.rewrite();
	}
}
