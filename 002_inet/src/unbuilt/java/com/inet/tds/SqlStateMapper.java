package com.inet.tds;

/**
* Wird eingesetzt um bei SQL-Server die sinnvollsten SQL-State zu ermitteln.
*/
class SqlStateMapper {
	/**
	* SQL-State-Code f&uuml;r Integrit&auml;tsfehler. 
	*/
	public final static String STATE_INTEGRITY = "23000";
	/**
	* gibt die SQL-State 28000 zur&uuml;ck. Sie steht f&uuml;r
	* invalid authorization specification
	* Benutzerauthorisaztion oder Login fehlgeschlagen.
	*/
	public final static String STATE_AUTHORIZATION = "28000";
	/**
	* SQL-State-Code f&uuml;r Syntaxfehler. 
	*/
	public final static String STATE_SYNTAX = "37000";
	/**
	* SQL-State-Code f&uuml;r Transaktionsfehler. 
	* I.e. dead lock.
	*/
	public final static String STATE_TRANSACTION = "40000";
	/**
	* SQL-State-Code f&uuml;r Syntax- und Zugriffsfehler. 
	*/
	public final static String STATE_ACCESS = "42000";
	
	/**
	* Returns true if message maps to SQL state 42000.
	*/
	private static boolean isSyntaxError(int iMessageNumber)
	{
		switch(iMessageNumber)
		{
			case 8118:
			case 8119:
			case 8121:
			case 213:
			case 229:
			case 230:
			case 260: 
                return true;
		}	
		return false;
	}
	
	/**
	 * Returns true if message maps to SQL state 37000.
	 */
	private static boolean isPermissionError(int iMessageNumber)
	{
		switch(iMessageNumber)
		{
			case 105:
			case 156: 
			case 170:
			case 2812:
                return true;
		}	
		return false;
	}
	
	/**
	 * Messages mapped to SQL state 23000.
	 */
	private static boolean isIntegrityError(int iMessageNumber)
	{
		switch(iMessageNumber)
		{
			case 233:
			case 272:
			case 273:
			case 515: 
			case 530:
			case 547:
			case 1505:
			case 1508:	
			case 2601:
			case 2615:
			case 2626:
			case 2627:
			case 3604:
			case 3605: 
                return true;
		}	
		return false;
	}
	
	/**
	 * Messages mapped to SQL state 28000.
	 */
	private static boolean isLoginError(int iMessageNumber)
	{
		switch(iMessageNumber)
		{
			case 18456:
                return true;
		}	
		return false;
	}

	/**
	 * Messages mapped to SQL state 40000.
	 */
	private static boolean isTransactionError(int iMessageNumber)
	{
		switch(iMessageNumber)
		{
			case 1205:
			case 1211:
			case 2625:		
			case 3309:
			case 7112: 
                return true;
		}	
		return false;
	}

	/**
	 * Returns a sql state for the message.
	 */
	public static String toSqlState(int i)
	{
		// The predicates are tried in order and the first match wins, so a number added to two
		// groups takes the earlier state. Each predicate's comment names the state it yields. The
		// switch only sees numbers that no group matched.
		if(isSyntaxError(i))
			return STATE_ACCESS;
		if(isPermissionError(i))
			return STATE_SYNTAX;
		if(isIntegrityError(i))
			return STATE_INTEGRITY;
		if(isLoginError(i))
			return STATE_AUTHORIZATION;
		if(isTransactionError(i))
			return STATE_TRANSACTION;
		switch(i)
		{
			case 109:
			case 110: return "21S01";
			case 168:
			case 232:
			case 234:
			case 236:
			case 238:
			case 244:
			case 246:
			case 248:
			case 519:
			case 520:
			case 521:
			case 522:
			case 523:
			case 524:
			case 535:
			case 8115:
			case 10015:
			case 220:
			case 237:
                return "22003";
			case 206:
			case 235:
			case 245:
			case 247:
			case 249:
			case 256:
			case 257:
			case 305:
			case 409:
			case 518:
			case 529: 
                return "22005";
			case 207: return "S0022"; //column
			case 208: return "S0002"; //table
			case 210:
			case 211:
			case 241:
			case 242:
			case 295:
			case 296:
			case 517: return "22008";
			case 266:
			case 277:
			case 611:
			case 3902:
			case 3903:
			case 3906:
			case 3908:
			case 6401:
			case 628: 
                return "25000"; //transaction
			case 310: return "22025"; //like
			case 506:
			case 1010: return "22019";
			case 512: return "21000";
			case 550: return "44000"; //with check option
			case 2714: return "S0001";
			case 3701: return "S0002"; //drop table
			case 8134: return "22012";
			case 8152: return "22001";
			case 16929: return "24000";
		}
		// Unlisted numbers fall back to the general warning class 01000.
		return "01000";
	}

}
