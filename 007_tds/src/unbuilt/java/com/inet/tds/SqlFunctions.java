/*
 * Rewrites the body of a JDBC function escape into native server syntax using three static lookup
 * tables that are filled once in static initializers and only read afterwards. nativeSQL takes the
 * name before the first '(' and first tries a plain rename. It then tries a date-part mapping that
 * inserts a part code as the first argument; TIMESTAMPADD and TIMESTAMPDIFF also translate their
 * interval argument. Unknown names come back wrapped as an escape again.
 */
package com.inet.tds;

import java.sql.SQLException;
import java.util.Hashtable;

/**
* Function escape mapping
*/
public class SqlFunctions {

/**
* Converts the SQL-92 escape notation of a function to the vendor native one.
* @param sql the escape notation
* @exception SQLException error converting the function
*/
public static String nativeSQL(String sql) throws SQLException {
  sql=sql.trim();
  // The input must contain '(' because the name is cut at this position.
  int pos=sql.indexOf('(');
  String name=sql.substring(0,pos).trim().toUpperCase();
  String new_name=(String)scalarFunctions.get(name);
  if(new_name!=null)
    return " "+new_name+sql.substring(pos)+" ";

  new_name=(String)datePartFunctions.get(name);
  if(new_name!=null) {
    // Skips the '(' because each date-part value already ends with its own parenthesis, e.g.
    // "MONTH(d)" becomes " DATEPART(mm,d) ".
    pos++;
    // Reference comparison works because the table stores these exact token constants.
    if(new_name!=dateDiffToken && new_name!=dateAddToken)
      return " "+new_name+sql.substring(pos)+" ";
    else {
      // The first argument is the interval, e.g. "TIMESTAMPADD(SQL_TSI_MONTH,1,d)" gives "
      // DATEADD(mm,1,d) ".
      int commaPos=sql.indexOf(",",pos);
      name=sql.substring(pos,commaPos).trim().toUpperCase();
      String interval=(String)timestampIntervals.get(name);
      // An interval not in the table is passed on upper-cased and unchanged.
      interval=(interval!=null ? interval : name);
      return " "+new_name+interval+sql.substring(commaPos)+" ";
    }
  }

  // Unmapped functions are left for the server to handle as an escape.
  return "{fn "+sql+'}';
  }

private static final Hashtable scalarFunctions = new Hashtable();
private static final Hashtable datePartFunctions = new Hashtable();
private static final Hashtable timestampIntervals = new Hashtable();
private static final String dateDiffToken="DATEDIFF(";
private static final String dateAddToken="DATEADD(";

static {
scalarFunctions.put("ABS","ABS");
scalarFunctions.put("ACOS","ACOS");
scalarFunctions.put("ASIN","ASIN");
scalarFunctions.put("ATAN","ATAN");
scalarFunctions.put("ATAN2","ATAN2");
scalarFunctions.put("CEILING","CEILING");
scalarFunctions.put("COS","COS");
scalarFunctions.put("COT","COT");
scalarFunctions.put("DEGREES","DEGREES");
scalarFunctions.put("EXP","EXP");
scalarFunctions.put("FLOOR","FLOOR");
scalarFunctions.put("LOG","LOG");
scalarFunctions.put("LOG10","LOG10");
scalarFunctions.put("PI","PI");
scalarFunctions.put("POWER","POWER");
scalarFunctions.put("RADIANS","RADIANS");
scalarFunctions.put("RAND","RAND");
scalarFunctions.put("ROUND","ROUND");
scalarFunctions.put("SIGN","SIGN");
scalarFunctions.put("SIN","SIN");
scalarFunctions.put("SQRT","SQRT");
scalarFunctions.put("TAN","TAN");

// All three map to the same call, so they return a full date-time rather than only a date or a
// time.
scalarFunctions.put("NOW","GETDATE");
scalarFunctions.put("CURDATE","GETDATE");
scalarFunctions.put("CURTIME","GETDATE");
}

static {
datePartFunctions.put("DAYNAME","DATENAME(dw,");
datePartFunctions.put("DAYOFMONTH","DATEPART(dd,");
datePartFunctions.put("DAYOFWEEK","DATEPART(dw,");
datePartFunctions.put("DAYOFYEAR","DATEPART(dy,");
datePartFunctions.put("HOUR","DATEPART(hh,");
datePartFunctions.put("MINUTE","DATEPART(mi,");
datePartFunctions.put("MONTH","DATEPART(mm,");
datePartFunctions.put("MONTHNAME","DATENAME(mm,");
datePartFunctions.put("QUARTER","DATEPART(qq,");
datePartFunctions.put("SECOND","DATEPART(ss,");
datePartFunctions.put("WEEK","DATEPART(wk,");
datePartFunctions.put("YEAR","DATEPART(yy,");
datePartFunctions.put("TIMESTAMPDIFF",dateDiffToken);
datePartFunctions.put("TIMESTAMPADD",dateAddToken);
}

static {
// MS SQL Server: {fn TIMESTAMPADD(SQL_TSI_MONTH,1,'20-Jan-01')}
timestampIntervals.put("SQL_TSI_FRAC_SECOND","ms");
timestampIntervals.put("SQL_TSI_SECOND","ss");
timestampIntervals.put("SQL_TSI_MINUTE","mi");
timestampIntervals.put("SQL_TSI_HOUR","hh");
timestampIntervals.put("SQL_TSI_DAY","dd");
timestampIntervals.put("SQL_TSI_WEEK","wk");
timestampIntervals.put("SQL_TSI_MONTH","mm");
timestampIntervals.put("SQL_TSI_QUARTER","qq");
timestampIntervals.put("SQL_TSI_YEAR","yy");
}

}
