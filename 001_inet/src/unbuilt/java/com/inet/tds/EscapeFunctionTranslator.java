package com.inet.tds;

import java.util.Hashtable;

/**
 * Translates escape functions from jdbc to transact sql. This class should not be extended, and it does not have an external interface.
 */
final class EscapeFunctionTranslator {

	/**
	 * Compared by identity in translate, so the map must hold these same instances.
	 */
	private static final String DATEDIFF_PREFIX = "DATEDIFF(";

	private static final String DATEADD_PREFIX = "DATEADD(";

	// Map escape function to transact sql function.
	private static final Hashtable functionMap = new Hashtable();

	// initialize the functionMap
	static {
		// Numeric functions:
		functionMap.put("ABS", "ABS");
		functionMap.put("ACOS", "ACOS");
		functionMap.put("ASIN", "ASIN");
		functionMap.put("ATAN", "ATAN");
		// ATAN2 is the only numeric function whose name changes.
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

		// Time and date functions:
		functionMap.put("NOW", "GETDATE");
		// CURDATE and CURTIME also become GETDATE, so they yield a full date and time.
		functionMap.put("CURDATE", "GETDATE");
		functionMap.put("CURTIME", "GETDATE");
	}

	// map for functions that need time or date type
	private static final Hashtable timestampFunctionMap = new Hashtable();

	// initialize the timestampFunctionMap, each value is the opening of the transact sql call, e.g. DATEPART(dd,
	static {
		// Time and date functions:
		timestampFunctionMap.put("DAYNAME", "DATENAME(dw,");
		timestampFunctionMap.put("DAYOFMONTH", "DATEPART(dd,");
		timestampFunctionMap.put("DAYOFWEEK", "DATEPART(dw,");
		timestampFunctionMap.put("DAYOFYEAR", "DATEPART(dy,");
		timestampFunctionMap.put("HOUR", "DATEPART(hh,");
		timestampFunctionMap.put("MINUTE", "DATEPART(mi,");
		timestampFunctionMap.put("MONTH", "DATEPART(mm,");
		timestampFunctionMap.put("MONTHNAME", "DATENAME(mm,");
		timestampFunctionMap.put("QUARTER", "DATEPART(qq,");
		timestampFunctionMap.put("SECOND", "DATEPART(ss,");
		timestampFunctionMap.put("WEEK", "DATEPART(wk,");
		timestampFunctionMap.put("YEAR", "DATEPART(yy,");

		// datediff and dateadd are special cases, a little more code is needed to process these
		timestampFunctionMap.put("TIMESTAMPDIFF", DATEDIFF_PREFIX);
		timestampFunctionMap.put("TIMESTAMPADD", DATEADD_PREFIX);
	}

	// map from JDBC interval name to transact sql date part names
	private static final Hashtable intervalUnitMap = new Hashtable();

	// initialize the intervalUnitMap
	static {
		// Fractional seconds are expressed as milliseconds.
		intervalUnitMap.put("SQL_TSI_FRAC_SECOND", "ms");
		intervalUnitMap.put("SQL_TSI_SECOND", "ss");
		intervalUnitMap.put("SQL_TSI_MINUTE", "mi");
		intervalUnitMap.put("SQL_TSI_HOUR", "hh");
		intervalUnitMap.put("SQL_TSI_DAY", "dd");
		intervalUnitMap.put("SQL_TSI_WEEK", "wk");
		intervalUnitMap.put("SQL_TSI_MONTH", "mm");
		intervalUnitMap.put("SQL_TSI_QUARTER", "qq");
		intervalUnitMap.put("SQL_TSI_YEAR", "yy");
	}

	/**
	 * Translates a jdbc escape function to a corresponding transact sql function, or returns it wrapped in {fn ...} again if the function is not
	 * known. Doesn't throw an exception because the function might still be valid on the server.
	 */
	public static String translate(String esc) {

		// it's a functionCall like "ABS(1.1234)", "LTRIM('  hello')", etc.

		// Retrieve the jdbc function name.
		String args = esc.trim();
		// if esc includes "ABS          (1.1234)" the blanks before '(' should be dropt
		int le = args.indexOf('(');
		// esc must contain '(', otherwise le is -1 and substring throws.
		String name = args.substring(0, le).trim();

		// Upper-casing makes every lookup case-insensitive.
		String uname = name.toUpperCase();

		// look up name in functionTable
		String otherName = (String) functionMap.get(uname);
		// if found then it's a simple name change, i.e {fn ABS(1.1234)} becomes "ABS(1.1234)"
		if (otherName != null) {
			// return immediatley
			return ' ' + otherName + args.substring(le) + ' ';
		}

		// look up name in timestampfunctionTable
		otherName = (String) timestampFunctionMap.get(uname);
		if (otherName != null) {
			// Skips the '(' because each prefix already ends with its own opening, so "YEAR(d)"
			// becomes " DATEPART(yy,d) ".
			le++;
			// DataDiff & DateAdd require special handling
			if (otherName == DATEDIFF_PREFIX || otherName == DATEADD_PREFIX) {
				// the first argument is the interval, translate it to a date part name
				int lle = args.indexOf(",", le);
				// A comma must follow the interval, otherwise lle is -1 and substring throws.
				name = args.substring(le, lle).trim().toUpperCase();
				String unitName = (String) intervalUnitMap.get(name);
				// no mapping is available so pass the interval on unchanged
				if (unitName == null) {
					// An unknown interval is passed on upper-cased.
					unitName = name;
				}
				// "TIMESTAMPADD(SQL_TSI_DAY, 1, d)" becomes " DATEADD(dd, 1, d) ". The surrounding
				// blanks keep the result from merging with adjacent SQL tokens.
				return ' ' + otherName + unitName + args.substring(lle) + ' ';
			}
			return ' ' + otherName + args.substring(le) + ' ';
		}
		// put back in the enclosing braces for passing to the server
		return "{fn " + args + '}';
	}
}
