/*
 * Holds five java.sql.Types codes in private static fields: NCLOB, ROWID, SQLXML, NVARCHAR and
 * NCHAR.
 */
package com.inet.ora;

import java.sql.Types;

public class SqlTypeCodes
{

  private static int NCLOB_TYPE = Types.NCLOB;

  private static int ROWID_TYPE = Types.ROWID;

  private static int XML_TYPE = Types.SQLXML;

  private static int NVARCHAR_TYPE = Types.NVARCHAR;

  private static int NCHAR_TYPE = Types.NCHAR;

}
