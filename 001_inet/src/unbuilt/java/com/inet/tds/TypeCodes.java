/*
 * Holds the wire type numbers read from and written to the TDS stream, plus the character codes
 * used as parameter markers. The class has only constants, and other classes compare decoded codes
 * against them, as CallableStatementBase does in its switches.
 */
package com.inet.tds;

/**
 * Contains the type numbers used in the Tds protocol.
 */
class TypeCodes {
	/**
	 * SQL_VARIANT_TYPE and NULL_ALT_TYPE share one value, so a single switch cannot list both as
	 * cases.
	 */
	static final int SQL_VARIANT_TYPE = 0x1f;
	static final int SQL_VARIANT_ALT_TYPE_PLACEHOLDER = 0xbd;
	static final int NULL_ALT_TYPE = 0x1f;
	static final int TINYINT_TYPE = 0x32;
	static final int DATETIME_ALT_TYPE = 0x3a;
	static final int DATETIME_CODE = 0x3d;
	static final int DATETIMN_TYPE = 0x6f;
	static final int DATETIME_SHORT_TYPE = 0x3b;
	static final int FLOAT8_TYPE = 0x3e;
	static final int FLOATN_TYPE = 0x6d;
	static final int IMAGE_TYPE = 0x22;
	static final int INT1_TYPE = 0x30;
	static final int INT2_TYPE = 0x34;
	static final int INT4_TYPE = 0x38;
	static final int INTN_TYPE = 0x26;
	static final int MONEY4_TYPE = 0x7a;
	static final int MONEY_ALT_TYPE = 0x3c;
	static final int MONEYN_TYPE = 0x6e;
	static final int DECIMAL_TYPE = 0x6a;
	static final int NUMERICN_TYPE = 0x6c;
	static final int TEXT_TYPE = 0x23;
	static final int DECIMAL_SCALE_TYPE = 0x2d;
	static final int VARBINARY_TYPE = 0x25;
	static final int BIGVARBINARY_TYPE = 0xe1;
	static final int UNIQUEID_TYPE = 0x2f;
	static final int BINARY_TYPE = 0x27;
	static final int BIGBINARY_TYPE = 0x67;
	static final int BIGCHAR_TYPE = 0x68;
	static final int GUID_TYPE = 0x24;
	static final int BIGVARCHAR_TYPE = 0xad;
	static final int VARCHAR_TYPE = 0xa5;
	static final int CHAR_TYPE = 0xa7;
	static final int BIGCHAR_ALT_TYPE = 0xaf;
	static final int NCHAR_TYPE = 0xef;
	static final int NTEXT_TYPE = 0x63;
	static final int NVARCHAR_TYPE = 0xe7;
	static final int SQL_VARIANT_ALT_TYPE = 0x62;
	static final int XML_TYPE = 0x7f;
	static final int XML_ALT_TYPE = 0xf1;
	/**
	 * These three values exceed 0xff, so none can equal a code read from a single unsigned byte.
	 */
	static final int DATE_TYPE = 0x1a7;
	static final int TIME_TYPE = 0x1a5;
	static final int DATETIME2_TYPE = 0x1e7;
	/**
	 * The PARAM constants are character codes held as int, not wire types.
	 */
	static final int PARAM_OPEN = '(';
	static final int PARAM_CLOSE = ')';
	static final int PARAM_SEPARATOR = '*';
	static final int PARAM_MARK = '+';
	static final int UDT_TYPE = 0xf0;
}
