/*
 * Exposes ColumnInfo, built from a TdsStatement2, through the JDBC ResultSet interface.
 */
package com.inet.tds;

import java.sql.ResultSet;

final class TdsResultSet2 extends ColumnInfo  implements ResultSet
{

	TdsResultSet2(TdsStatement2 st)
   {
      super(st);
   }
}
