/*
 * Sends a describe request for a cached statement's SQL and reads the reply on the same
 * connection. The whole exchange of reset, writes, send and read runs while holding the
 * connection's lock, so no other locked request can come between them. In the reply, code 122
 * creates a ColumnBuffer sized by the column count, code 55 fills it, code 10 discards rows, and
 * code 4 reads the status and ends the loop.
 */
package com.inet.ora;

import java.io.IOException;
import java.sql.SQLException;

public class StatementDescriber
{

  private static int DESCRIBE_CODE = 94;

  private static int BIND_MODE = 2;

  private static int SELECT_OPTION = 128;

  private static int NON_SELECT_OPTION = 129;

  private static int FETCH_FLAG = 32;

  private static int ONE_FLAG = 1;

  private static int PREFETCH_FLAG = 8;

  private static int lastStatus = 0;


  /**
   * Sends a describe request for the SQL of the statement and reads the column descriptions of the response.
   */
  private static void describe(CachedStatement stmt) throws IOException, SQLException
  {
    OraConnection2 con = stmt.getConnection();

    // The prefix test is case-insensitive but strict, so SQL with leading spaces or comments
    // counts as non-select.
    final boolean isSelect = stmt.getSql().toLowerCase().startsWith("select");
    final int paramCount = stmt.getParamCount();
    final boolean hasBind = paramCount > 0;
    // With two parameters the flags are 32|1|8 = 41; with none they are 33.
    final int flags = FETCH_FLAG | ONE_FLAG | (hasBind ? PREFETCH_FLAG : 0);
    // The SQL is encoded before the lock is taken; its byte length, not its character count, is
    // what goes into the request.
    final byte[] bytes = con.encodeSql(stmt.getSql());

    synchronized (con)
    {
      if (con.closed)
      {
        throw OraDriver.exceptionFactory.createConnectionStateError((OraConnection)con, "The connection is closed", "08S01");
      }

      // a new request; the function header is written below
      con.request.reset();

      con.writeByte(2 | 1);
      con.writeByte(DESCRIBE_CODE);
      con.writeByte(0);
      con.writeByte(BIND_MODE);

      // statement type select/non-select
      con.writeByte(isSelect ? SELECT_OPTION : NON_SELECT_OPTION);

      con.writeByte(flags);
      con.writeLong(0);

      // length of the sql string
      con.writeBoolean(true);
      // This length must match the byte count written after the header.
      con.writeLong(bytes.length);

      con.writeByte(1);
      con.writeLong(13);

      con.writeByte(0);
      con.writeByte(0);
      con.writeByte(0);
      con.writeByte(0);

      con.writeLong(Integer.MAX_VALUE);
      con.writeBoolean(hasBind);

      con.writeLong(paramCount);

      con.writeByte(0);
      con.writeByte(0);
      con.writeByte(0);
      con.writeByte(0);

      con.writeByte(0);
      con.writeByte(0);
      con.writeByte(0);

      // write the sql statement string
      con.writeBytes(bytes);

      con.writeLong(1);
      // The select flag sets this value and the one further down in opposite ways.
      con.writeLong(isSelect ? 0 : 1);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(isSelect ? 1 : 0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);
      con.writeLong(0);

      // send the request
      con.sendRequest();

      // receive the response
      con.nextDataPacket();

      ColumnBuffer cols = null;

      for (int code = con.readCode(); ; code = con.readCode())
      {
        switch (code)
        {
          case 4:
            con.readStatus();
            return;

          // The code that follows tells discardRows what to skip.
          case 10:
            con.discardRows(con.readCode());
            break;

          case 122:
            // read the column count
            int columnCount = (int)con.readNumber();

            // create a buffer instance
            cols = new ColumnBuffer(con.caseSensitive, columnCount);

            break;

          // receive column info
          case 55:
            // read the column info for every column
            for (int n = 0; n < cols.getColumnCount(); n++)
            {
              con.readColumn(cols, n);
            }

            break;

          default:
            // An unknown code leaves the rest of the reply unreadable, so the connection is closed
            // before the error is raised.
            con.close();
            throw OraDriver.exceptionFactory.createConnectionMessageError((OraConnection)con, "Unknown code type during describe request. <" + code + ">");
        }
      }
    }
  }

}
