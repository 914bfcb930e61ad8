/*
 * Concrete DatabaseMetaData type; all of its behaviour is inherited from TdsDatabaseMetaData3.
 */
package com.inet.tds;

import java.sql.DatabaseMetaData;

final class TdsDatabaseMetaData extends TdsDatabaseMetaData3 implements DatabaseMetaData {
   TdsDatabaseMetaData(TdsDriver driver, TdsConnection connection) {
      super(driver, connection);
   }
}
