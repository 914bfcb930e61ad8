package com.inet.tds;

import java.io.Reader;

/**
 * A CLOB DataType for Microsoft SQL Database
 */
class TdsClob2 extends TdsClob3 {

	TdsClob2(){
		super();		
	}	
		
	
	/**
	 * Construct a Clob(DataType) wrapper for a byte array.
	 *
	 * @param bytes column to encapculation
	 * @param flag is unicode flag
	 */
	TdsClob2(byte[] bytes, boolean flag){
		super(bytes,flag);
	}

	/**
	 * Construct a Clob(DataType) wrapper for a String.
	 *
	 * @param str column to encapculation
	 * @param flag is unicode flag
	 */
	TdsClob2(String str, boolean flag){
		super(str,flag);
	}

	/**
	 * Construct a Clob(DataType) for an inputstream. Only for internal usage
	 * together with TdsObjectFactory.
	 */
	TdsClob2(Reader reader, long len, boolean flag){
		// len is passed through unchanged. From createClobFromStream it is the character count
		// of the whole stream.
		super(reader,len,flag);
	}	
	
	
}
