package com.inet.tds;

import java.util.Hashtable;

/**
 * Utility class for translating string JDBC function sequences to SQL Server
 * function sequences
 * 
 */
class FunctionEscape {
  /** Numeric and simple string functions */
  private static final Hashtable functionMap = new Hashtable();

  // YEAR(date), QUARTER(date), MONTH(date), DAYOFYEAR(date), DAYOFMONTH(date),
  // DAYOFWEEK(date), HOUR(time), MINUTE(time), SECOND(time), HOUR(timestamp)
  // MINUTE(timestamp), SECOND(timestamp), DAYNAME(date), MONTHNAME(date)
  // We turn all of the above into SQL Server date functions
  /** Date/Time functions */
  private static final Hashtable dateFunctionMap = new Hashtable();

  // Used with TimestampAdd and TimestampDiff
  private static final Hashtable timeUnitMap = new Hashtable();

  private static final String DATEDIFF_PREFIX = "DATEDIFF(";

  private static final String DATEADD_PREFIX = "DATEADD(";

  static {
    // Numeric Functions
    functionMap.put("ABS", "ABS");
    functionMap.put("ACOS", "ACOS");
    functionMap.put("ASIN", "ASIN");
    functionMap.put("ATAN", "ATAN");
    functionMap.put("ATAN2", "ATN2");
    functionMap.put("CEILING", "CEILING");
    functionMap.put("COS", "COS");
    functionMap.put("COT", "COT");
    functionMap.put("DEGREES", "DEGREES");
    functionMap.put("EXP", "EXP");
    functionMap.put("FLOOR", "FLOOR");
    functionMap.put("LOG", "LOG");
    functionMap.put("LOG10", "LOG10");
    functionMap.put("PI", "PI");
    functionMap.put("POWER", "POWER");
    functionMap.put("RADIANS", "RADIANS");
    functionMap.put("RAND", "RAND");
    functionMap.put("ROUND", "ROUND");
    functionMap.put("SIGN", "SIGN");
    functionMap.put("SIN", "SIN");
    functionMap.put("SQRT", "SQRT");
    functionMap.put("TAN", "TAN");
    // Time-Date Functions
    functionMap.put("NOW", "GETDATE");
    functionMap.put("CURDATE", "GETDATE");
    functionMap.put("CURTIME", "GETDATE");
    // Date functions
    dateFunctionMap.put("DAYNAME", "DATENAME(dw,");
    dateFunctionMap.put("DAYOFMONTH", "DATEPART(dd,");
    dateFunctionMap.put("DAYOFWEEK", "DATEPART(dw,");
    dateFunctionMap.put("DAYOFYEAR", "DATEPART(dy,");
    dateFunctionMap.put("HOUR", "DATEPART(hh,");
    dateFunctionMap.put("MINUTE", "DATEPART(mi,");
    dateFunctionMap.put("MONTH", "DATEPART(mm,");
    dateFunctionMap.put("MONTHNAME", "DATENAME(mm,");
    dateFunctionMap.put("QUARTER", "DATEPART(qq,");
    dateFunctionMap.put("SECOND", "DATEPART(ss,");
    dateFunctionMap.put("WEEK", "DATEPART(wk,");
    dateFunctionMap.put("YEAR", "DATEPART(yy,");

    dateFunctionMap.put("TIMESTAMPDIFF", DATEDIFF_PREFIX);
    dateFunctionMap.put("TIMESTAMPADD", DATEADD_PREFIX);
    timeUnitMap.put("SQL_TSI_FRAC_SECOND", "ms");
    timeUnitMap.put("SQL_TSI_SECOND", "ss");
    timeUnitMap.put("SQL_TSI_MINUTE", "mi");
    timeUnitMap.put("SQL_TSI_HOUR", "hh");
    timeUnitMap.put("SQL_TSI_DAY", "dd");
    timeUnitMap.put("SQL_TSI_WEEK", "wk");
    timeUnitMap.put("SQL_TSI_MONTH", "mm");
    timeUnitMap.put("SQL_TSI_QUARTER", "qq");
    timeUnitMap.put("SQL_TSI_YEAR", "yy");
  }

  /**
   * If there is a problem locating the function or parsing and arguments an
   * exception is thrown
   * 
   * @param str -
   *          JDBC function escape input sequence, e.g. CURTIME()
   * @return String representation of the function that can be executed on SQL
   *         Server
   */
  public static String translate(String str) throws java.sql.SQLException {
    String funcStr = str.trim();
    String searchFunc = null;
    String newFunc = null;
    int index = funcStr.indexOf('(');
    // All functions must have parentheses
    if (index < 0) {
      throw new java.sql.SQLException("Invalid function escape: " + funcStr);
    }
    searchFunc = funcStr.substring(0, index).trim().toUpperCase();
    newFunc = (String) functionMap.get(searchFunc);
    if (newFunc != null) {
      return ' ' + newFunc + funcStr.substring(index) + ' ';// Add a space to 
      //start and end to allow process step to determine tokens
    }
    
    newFunc = (String) dateFunctionMap.get(searchFunc);
    if (newFunc != null) {
      if ((newFunc == DATEADD_PREFIX) || (newFunc == DATEDIFF_PREFIX)) {
        index = index + 1;// Add 1 to index to skip the paren
        int comma = funcStr.indexOf(",", index);
        String dateField = funcStr.substring(index, comma).trim().toUpperCase();
        String trans = (String) timeUnitMap.get(dateField);
        if (trans == null) {
          trans = dateField;
        }
        return ' ' + newFunc + trans + funcStr.substring(comma) + ' ';
      }
      return ' ' + newFunc + funcStr.substring(index + 1) + ' ';
    }
    return "{fn " + funcStr + '}';// Return function unchanged
  }
}
