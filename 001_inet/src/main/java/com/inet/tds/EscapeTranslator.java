/*
 * Rewrites the body of a JDBC {fn ...} escape into server SQL. translate trims the input and takes
 * the upper-cased text before the first '(' as the function name. It looks that name up in three
 * static tables, filled once at class load: a direct rename table, a table of date-function
 * prefixes, and an interval table used only for TIMESTAMPDIFF and TIMESTAMPADD. A name found in
 * neither of the first two tables is returned wrapped as {fn ...}.
 */
package com.inet.tds;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Translates JDBC escape scalar functions into their TDS equivalents.
 * <p/>
 * Functions with a direct counterpart are looked up by name. Date and time functions
 * are mapped to DATEPART, DATENAME, DATEDIFF or DATEADD, where the interval constants
 * of TIMESTAMPDIFF and TIMESTAMPADD are translated into TDS date parts.
 * Unknown functions are returned in escape syntax.
 */

public class EscapeTranslator {
    /**
     * Keys are upper case because translate upper-cases the name before lookup.
     */
    private static final Hashtable FUNCTION_NAMES = new Hashtable();
    /**
     * Each value is a prefix that already carries its own '(' and, for date parts, the part code
     * and a comma.
     */
    private static final Hashtable TIMESTAMP_FUNCTIONS = new Hashtable();
    private static final Hashtable INTERVAL_UNITS = new Hashtable();

    /**
     * translate tells these two prefixes apart from the other entries by reference, so the map
     * must hold these same constants.
     */
    private static final String DATEDIFF_PREFIX = "DATEDIFF(", DATEADD_PREFIX = "DATEADD(";

    static {
        // Numeric functions
        FUNCTION_NAMES.put("ABS", "ABS");
        FUNCTION_NAMES.put("ACOS", "ACOS");
        FUNCTION_NAMES.put("ASIN", "ASIN");
        FUNCTION_NAMES.put("ATAN", "ATAN");
        FUNCTION_NAMES.put("ATAN2", "ATAN2");
        FUNCTION_NAMES.put("CEILING", "CEILING");
        FUNCTION_NAMES.put("COS", "COS");
        FUNCTION_NAMES.put("COT", "COT");
        FUNCTION_NAMES.put("DEGREES", "DEGREES");
        FUNCTION_NAMES.put("EXP", "EXP");
        FUNCTION_NAMES.put("FLOOR", "FLOOR");
        FUNCTION_NAMES.put("LOG", "LOG");
        FUNCTION_NAMES.put("LOG10", "LOG10");
        FUNCTION_NAMES.put("PI", "PI");
        FUNCTION_NAMES.put("POWER", "POWER");
        FUNCTION_NAMES.put("RADIANS", "RADIANS");
        FUNCTION_NAMES.put("RAND", "RAND");
        FUNCTION_NAMES.put("ROUND", "ROUND");
        FUNCTION_NAMES.put("SIGN", "SIGN");
        FUNCTION_NAMES.put("SIN", "SIN");
        FUNCTION_NAMES.put("SQRT", "SQRT");
        FUNCTION_NAMES.put("TAN", "TAN");

        // NOW, CURDATE and CURTIME all become GETDATE.
        FUNCTION_NAMES.put("NOW", "GETDATE");
        FUNCTION_NAMES.put("CURDATE", "GETDATE");
        FUNCTION_NAMES.put("CURTIME", "GETDATE");
    }


    static {
        // time and date functions
        TIMESTAMP_FUNCTIONS.put("DAYNAME", "DATENAME(dw,");
        TIMESTAMP_FUNCTIONS.put("DAYOFMONTH", "DATEPART(dd,");
        TIMESTAMP_FUNCTIONS.put("DAYOFWEEK", "DATEPART(dw,");
        TIMESTAMP_FUNCTIONS.put("DAYOFYEAR", "DATEPART(dy,");
        TIMESTAMP_FUNCTIONS.put("HOUR", "DATEPART(hh,");
        TIMESTAMP_FUNCTIONS.put("MINUTE", "DATEPART(mi,");
        TIMESTAMP_FUNCTIONS.put("MONTH", "DATEPART(mm,");
        TIMESTAMP_FUNCTIONS.put("MONTHNAME", "DATENAME(mm,");
        TIMESTAMP_FUNCTIONS.put("QUARTER", "DATEPART(qq,");
        TIMESTAMP_FUNCTIONS.put("SECOND", "DATEPART(ss,");
        TIMESTAMP_FUNCTIONS.put("WEEK", "DATEPART(wk,");
        TIMESTAMP_FUNCTIONS.put("YEAR", "DATEPART(yy,");
        TIMESTAMP_FUNCTIONS.put("TIMESTAMPDIFF", DATEDIFF_PREFIX);
        TIMESTAMP_FUNCTIONS.put("TIMESTAMPADD", DATEADD_PREFIX);

        INTERVAL_UNITS.put("SQL_TSI_FRAC_SECOND", "ms");
        INTERVAL_UNITS.put("SQL_TSI_SECOND", "ss");
        INTERVAL_UNITS.put("SQL_TSI_MINUTE", "mi");
        INTERVAL_UNITS.put("SQL_TSI_HOUR", "hh");
        INTERVAL_UNITS.put("SQL_TSI_DAY", "dd");
        INTERVAL_UNITS.put("SQL_TSI_WEEK", "wk");
        INTERVAL_UNITS.put("SQL_TSI_MONTH", "mm");
        INTERVAL_UNITS.put("SQL_TSI_QUARTER", "qq");
        INTERVAL_UNITS.put("SQL_TSI_YEAR", "yy");
    }

    /**
     * Translates the body of a {fn ...} escape into TDS syntax.
     */
    public static String translate(String s) throws SQLException {
        s = s.trim();
        // The body must contain '('.
        int p = s.indexOf('(');
        // Input with no '(' fails with SQLState 37000.
        if (p < 0)
            throw TdsDriver.factory.createException(null, "Invalid function escape: " + s, "37000");
        String fnName = s.substring(0, p).trim().toUpperCase();
        String tdsName = (String) FUNCTION_NAMES.get(fnName);
        if (tdsName != null) {
            // Only the name is replaced, and the argument text from '(' on is kept unchanged, e.g.
            // "abs( x )" gives " ABS( x ) ", padded with a space on each side.
            return ' ' + tdsName + s.substring(p) + ' ';
        }
        if ((tdsName = (String) TIMESTAMP_FUNCTIONS.get(fnName)) != null) {
            // Steps past '(' because the prefix already supplies one.
            p++;
            if (tdsName == DATEDIFF_PREFIX || tdsName == DATEADD_PREFIX) {
                // The text between '(' and the first comma is the interval; with no comma, indexOf
                // returns -1 and substring throws.
                int comma = s.indexOf(",", p);
                String interval = s.substring(p, comma).trim().toUpperCase();
                String datePart = (String) INTERVAL_UNITS.get(interval);
                // An unknown interval passes through upper-cased, e.g. "dd" becomes "DD".
                if (datePart == null)
                    datePart = interval;
                // Example: "TIMESTAMPADD(SQL_TSI_DAY, 1, d)" gives " DATEADD(dd, 1, d) ".
                return ' ' + tdsName + datePart + s.substring(comma) + ' ';
            }
            // Example: "year(d)" gives " DATEPART(yy,d) ".
            return ' ' + tdsName + s.substring(p) + ' ';
        }
        // The trimmed body is returned in escape syntax.
        return "{fn " + s + '}';
    }
}
