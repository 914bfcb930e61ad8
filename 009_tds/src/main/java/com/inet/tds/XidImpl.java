package com.inet.tds;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The concrete class for a distributed Xid.
 */
class XidImpl implements Xid {

	/**
	 * Layout from offset: 4-byte little-endian format id, one byte gtid length, one byte branch
	 * qualifier length, then the gtid bytes, then the branch qualifier bytes.
	 */
	private final byte[] data;
	private final int offset;
	private int hash;
	/**
	 * Filled on first access. The getters return this same array on every call, so a caller that
	 * changes it changes what later calls return.
	 */
	private byte[] cachedGlobalTransactionId;
	private byte[] cachedBranchQualifier;

	/**
	 * Create a Xid instance backed by the given array, starting at position {@code offset}.
	 *
	 * @param data   the byte array
	 * @param offset the xid start position in the array
	 */
	XidImpl(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	/**
	 * Create a instance of this Xid class with a given Xid.
	 *
	 * @param x the Xid instance
	 * @return an XidImpl instance
	 */
	static XidImpl fromXid(Xid x) {
		// A null Xid maps to null. An existing XidImpl is returned as is, not copied.
		if (x == null) {
			return null;
		} else if (x instanceof XidImpl) {
			return (XidImpl) x;
		} else {
			final int formatId = x.getFormatId();
			final byte[] gtid = x.getGlobalTransactionId();
			final byte[] bq = x.getBranchQualifier();
			if (gtid == null || bq == null) {
				XAException xae = new XAException("Invalid Xid." + '(' + x + ')');
				xae.errorCode = XAException.XAER_INVAL;
				// sneakyThrow lets the checked XAException leave this method, which declares no
				// throws clause. Callers still receive an XAException with XAER_INVAL.
				throw XidImpl.<RuntimeException>sneakyThrow(xae);
			}
			final int gtidl = gtid.length;
			final int bql = bq.length;
			// Each length is stored in one byte. Values up to 64 stay positive as a signed byte,
			// so copyTo and the getters read them back unchanged.
			if (gtidl > 64 || bql > 64) {
				final XAException xae = new XAException("Invalid Xid size." + '(' + x + ')');
				xae.errorCode = XAException.XAER_INVAL;
				throw XidImpl.<RuntimeException>sneakyThrow(xae);
			}

			// Example: a 3-byte gtid and a 2-byte qualifier give 3 + 2 + 4 + 2 = 11 bytes.
			final byte[] newData = new byte[gtidl + 2 + 4 + bql];
			// Little-endian: formatId 0x01020304 is stored as 04 03 02 01.
			newData[0] = (byte) formatId;
			newData[1] = (byte) (formatId >> 8);
			newData[2] = (byte) (formatId >> 16);
			newData[3] = (byte) (formatId >> 24);
			newData[4] = (byte) gtid.length;
			newData[5] = (byte) bq.length;
			System.arraycopy(gtid, 0, newData, 4 + 2, gtidl);
			System.arraycopy(bq, 0, newData, 4 + 2 + gtidl, bql);
			return new XidImpl(newData, 0);
		}
	}

	/**
	 * Copies the Xid value into a byte array at a given position.
	 *
	 * @param dest is the byte array
	 * @param pos  is the position to copy
	 * @return the number of bytes copied
	 */
	final int copyTo(byte[] dest, int pos) {
		// Size is the 6 header bytes plus both lengths. dest must have that much room from pos.
		final int size = 4 + 2 + data[offset + 4] + data[offset + 5];
		System.arraycopy(data, offset, dest, pos, size);
		return size;
	}

	/**
	 * Returns me the format identifier for the global transaction.
	 *
	 * @return the format identifier for the Xid
	 */
	@Override
	public int getFormatId() {
		// Each byte is masked with 0xff so sign extension does not corrupt the higher bits when
		// the bytes are combined.
		return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
	}

	/**
	 * Returns me the global transaction identifier.
	 *
	 * @return the global transaction identifier as byte array
	 */
	@Override
	public byte[] getGlobalTransactionId() {
		if (cachedGlobalTransactionId == null) {
			final byte[] result = new byte[data[offset + 4]];
			System.arraycopy(data, offset + 6, result, 0, result.length);
			cachedGlobalTransactionId = result;
		}
		return cachedGlobalTransactionId;
	}

	/**
	 * Returns me the branch qualifier.
	 *
	 * @return the branch qualifier as byte array
	 */
	@Override
	public byte[] getBranchQualifier() {
		if (cachedBranchQualifier == null) {
			final byte[] result = new byte[data[offset + 5]];
			// The qualifier starts after the 6 header bytes and the gtid.
			System.arraycopy(data, offset + 6 + data[offset + 4], result, 0, result.length);
			cachedBranchQualifier = result;
		}
		return cachedBranchQualifier;
	}

	@Override
	public String toString() {
		final SqlBuilder sb = new SqlBuilder("Xid(");
		sb.append(getFormatId()).append(',');
		sb.append(TdsStatement.toHexString(getGlobalTransactionId())).append(',');
		sb.append(TdsStatement.toHexString(getBranchQualifier()));
		sb.append(')');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by value against any Xid implementation, not only XidImpl.
		if (!(o instanceof Xid)) {
			return false;
		} else if (getFormatId() != ((Xid) o).getFormatId()) {
			return false;
		} else if (!bytesEqual(getGlobalTransactionId(), ((Xid) o).getGlobalTransactionId())) {
			return false;
		} else if (!bytesEqual(getBranchQualifier(), ((Xid) o).getBranchQualifier())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A stored hash of 0 means not yet computed.
		if (this.hash == 0) {
			int h = 0;
			final int end = 2 + 4 + this.data[this.offset + 4] + this.data[this.offset + 5] + this.offset;
			for (int i = this.offset; i < end; i++) {
				h = 127 * h + this.data[i];

			}
			this.hash = h;
		}
		return this.hash;
	}

	/**
	 * Neither array may be null.
	 */
	static boolean bytesEqual(byte[] a1, byte[] a2) {
		if (a1.length != a2.length) {
			return false;
		}
		for (int i = 0; i < a1.length; i++) {
			if (a1[i] != a2[i]) {
				return false;
			}
		}
		return true;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets call sites treat T as RuntimeException. The return type lets
		// callers write "throw".
		throw (T) thrown;
	}

}
