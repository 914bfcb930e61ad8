/*
 * Translates JDBC-style SQL into the server's dialect and holds the bind-parameter state of one
 * statement. The constructor scans the text once while holding the connection's shared parse
 * buffer. It rewrites each '?' outside quotes and comments into a numbered ':N' placeholder and
 * hands every '{...}' escape to parseEscape, which passes it on to the call, function, date/time,
 * outer-join or escape-clause translator. All of these advance the same paramCount, so placeholder
 * numbers follow their order in the text, and the params array is sized only after translation
 * ends. The setters and getters then address those slots by 0-based index, while the
 * ParameterMetaData methods take 1-based indexes; addBatch moves the live array into the batches
 * vector after reconciling its types with the first batch.
 */
package com.inet.ora;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance belongs to one statement text. The params array is the live binding set, and each
 * addBatch replaces it with a copy, so an array obtained before addBatch then belongs to the batch
 * list.
 */
public class ParamParser implements ParameterMetaData {

    private String sqlName;

    /**
     * Translated SQL; it is the input string itself when no '?' or escape was rewritten.
     */
    String sql;

    private OraConnection connection;

    /**
     * Number of bind slots found during translation: ':' followed by a digit, each rewritten '?',
     * and each placeholder produced inside escapes. Every index check is made against it.
     */
    int paramCount;

    /**
     * Current bind slots, one Param per parameter, indexed from 0; NO_PARAMS when the statement
     * has none.
     */
    Param[] params;

    /**
     * Param[] snapshots appended by addBatch in call order; null until the first addBatch of a
     * statement that has parameters.
     */
    Vector batches;

    /**
     * Shared empty array, so statements without parameters allocate nothing.
     */
    private static final Param[] NO_PARAMS = new Param[ 0 ];

    /*
	* The decoded SQL for using in server.
	* @param con        the connection
	* @param sql        the sql string to decode and parse.
	*/
    ParamParser( OraConnection con, String sql )
            throws SQLException
    {
        params = null;
        connection = con;
        this.sql = null;
        final int len = sql.length();
        final char[] chars = sql.toCharArray();
        // 0 while outside literals; otherwise holds the quote character that opened the literal,
        // so a '"' inside '...' does not end it.
        char state = 0;
        // Set only when the text is actually rewritten by a '?' or an escape; otherwise the
        // original string is kept at the end.
        boolean hasQuery = false;
        SqlBuffer buf = con.parseBuffer;
        // The buffer belongs to the connection and is reused by every parse on it, so reset, the
        // appends and toString run under its lock; a concurrent parse on the same connection would
        // otherwise interleave its output.
        synchronized ( buf ) {
            buf.reset();
            for ( int i = 0; i < len; i++ ) {
                char curr;
                switch ( curr = chars[ i ] ) {
                case ':':
                    // a number immediacy followed a colon is a
                    // name parameter for PL/SQL and counts.
                    //
                    if ( state == 0 && i < chars.length - 1 && Character.isDigit( chars[ i + 1 ] ) ) {
                        // Example: in "begin :1 := f; end;" the ':' before '1' raises paramCount
                        // to 1, and the text is copied unchanged.
                        paramCount++;
                    }
                    break;
                case '?':
                    if ( state == 0 ) {
                        hasQuery = true;
                        // Example: "where a=? and b=?" becomes "where a=:1 and b=:2"; the continue
                        // keeps the '?' itself from being appended below.
                        paramCount++;
                        buf.append( ':' );
                        buf.append( paramCount );
                        continue;
                    }
                    break;
                case '/':
                    // comments must be ignored
                    if ( state == 0 && i + 1 < len && chars[ i + 1 ] == '*' ) {
                        buf.append( curr );
                        curr = chars[ ++i ];
                        buf.append( curr );
                        while ( i + 2 < len ) {
                            if ( chars[ i + 1 ] == '*' && chars[ i + 2 ] == '/' ) {
                                break;
                            }
                            curr = chars[ ++i ];
                            buf.append( curr );
                        }
                        // the closing */ follows as plain characters
                        continue;
                    }
                    break;
                case '{':
                    if ( state == 0 ) {
                        hasQuery = true;
                        if ( buf.length() > 0 ) {
                            // The blank keeps the translation from fusing with a preceding word.
                            buf.append( ' ' );
                        }
                        // parseEscape returns the index of the matching '}', and the loop's i++
                        // then steps past it, so the brace itself is never copied.
                        i = parseEscape( chars, buf, i + 1 );
                        continue;
                    }
                    break;
                case '}':
                    if ( state == 0 ) {
                        // A closing brace outside quotes with no escape open is rejected rather
                        // than sent to the server.
                        throw OraDriver.exceptionFactory.createConnectionMessageError( con, "Right parenthesis } without left parenthesis. <" + sql + '>' );
                    }
                    break;
                case '"':
                case '\'':
                    // Only the character that opened a literal closes it. A doubled quote inside a
                    // literal toggles the state twice and stays inside.
                    if ( state == 0 ) {
                        state = curr;
                    } else if ( state == curr ) {
                        state = 0;
                    }
                    break;
                default:
                break;
                }
                buf.append( curr );
            }
            // Example: "select 1 from dual" never sets hasQuery, so the same String object is kept
            // as sql.
            this.sql = hasQuery ? buf.toString() : sql;
        }
        // The array is allocated only here because the escapes translated above also increment
        // paramCount.
        if ( paramCount > 0 ) {
            params = new Param[ paramCount ];
            initParams();
        } else {
            params = NO_PARAMS;
        }
    }

    /**
     * Translates one escape body starting at pos, just after '{', into buf and returns the index
     * of its closing '}'. The first word after blanks is the keyword. A leading '?' marks the "{?
     * = call ...}" form: everything up to '=' is skipped and the word after it becomes the
     * keyword. Example: "{? = call f(?)}" gives token "call" and body "f(?)", rendered by
     * parseCall as "begin :1 := f(:2); end;" when no earlier parameter exists.
     */
    private int parseEscape( char chars[], SqlBuffer buf, int pos )
            throws SQLException
    {
        while ( pos < chars.length && chars[ pos ] == ' ' ) {
            pos++;
        }
        // Fewer than two characters left after the blanks cannot hold a keyword plus a closing
        // brace, as with "{}" at the end of the text.
        if ( pos + 1 >= chars.length ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "No valid token found in escape sequence. <" + new String( chars )
                    + '>' );
        }
        boolean isInstance = false;
        if ( chars[ pos ] == '?' ) { // ?= must be replaced by paramters set ":1 := "
            while ( pos < chars.length - 1 && chars[ pos ] != '=' ) {
                pos++;
            }
            while ( ++pos < chars.length && chars[ pos ] == ' ' ) {
                // skip blanks
            }
            isInstance = true;
        }
        int start = pos;
        // The keyword runs to the first blank; the bound at length - 1 keeps pos inside the array
        // when no blank follows.
        while ( pos < chars.length - 1 && chars[ pos ] != ' ' ) {
            pos++;
        }
        final String token = new String( chars, start, pos - start );
        // The body starts one past the blank that ended the keyword, so escLen covers neither the
        // keyword nor the '}'.
        start = pos + 1;
        // Read to end of escape.
        char state = 0;
        int depth = 0;
        char curr;
        // Scanning starts at that blank. Brace depth is counted only outside quotes, so a '}'
        // inside a string literal or a nested escape does not end this escape.
        while ( pos < chars.length ) {
            switch ( curr = chars[ pos ] ) {
            case '{':
                if ( state == 0 ) {
                    depth++;
                }
                break;
            case '}':
                if ( state == 0 ) {
                    if ( depth > 0 ) {
                        depth--;
                        break;
                    }
                    final int escLen = pos - start;
                    if ( token.equalsIgnoreCase( "call" ) || token.equalsIgnoreCase( "?" ) ) {
                        parseCall( chars, buf, start, escLen, isInstance );
                    } else if ( token.equalsIgnoreCase( "fn" ) ) {
                        parseFunction( chars, buf, start, escLen );
                    } else if ( token.equalsIgnoreCase( "t" ) ) { // generate to_date function for time values
                        appendTimestamp( chars, buf, start, escLen );
                    } else if ( token.equalsIgnoreCase( "d" ) ) { // generate to_date function for date values
                        appendDate( chars, buf, start, escLen );
                    } else if ( token.equalsIgnoreCase( "ts" ) ) { // generate a TIMESTAMP literal or to_date function for timestamp
                                                                   // values
                        appendTimestampEscape( chars, buf, start, escLen );
                    } else if ( token.equalsIgnoreCase( "oj" ) ) {
                        parseOuterJoin( chars, buf, start, escLen );
                        // a following WHERE is joined to the generated one with AND
                        final int idx = OraConnection.indexOf(
                                chars,
                                WHERE_CHARS,
                                pos,
                                chars.length );
                        if ( idx > 0 ) {
                            System.arraycopy(
                                    AND_CHARS,
                                    0,
                                    chars,
                                    idx,
                                    AND_CHARS.length );
                        }
                    } else if ( token.equalsIgnoreCase( "escape" ) ) {
                        appendEscape( chars, buf, start, escLen );
                    } else {
                        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown token in escape sequence. <" + token + "> in <"
                                + new String( chars ) + '>' );
                    }
                    // Returning the '}' position lets the caller's loop increment step past it.
                    return pos;
                }
                break;
            case '"':
            case '\'':
                if ( state == 0 ) {
                    state = curr;
                } else if ( state == curr ) {
                    state = 0;
                }
                break;
            default:
            break;
            }
            pos++;
        }
        // Reached when the text ends before a balancing '}'.
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "No right parenthesis } in escape sequense. <" + new String( chars ) + '>' );
    }

    /**
     * Rewrites "T1 LEFT|RIGHT OUTER JOIN T2 ON c1 = c2" or "T1 INNER JOIN T2 ON c1 = c2" into a
     * comma join with a where clause, putting (+) on the column of the optional side; table names
     * may be one or two words. Blanks, line breaks and '=' all separate tokens. Example: "a LEFT
     * OUTER JOIN b ON a.x = b.y" gives 8 tokens, JOIN at index 3 and type 1, and the output "a,b
     * where (a.x=b.y(+))".
     */
    private static void parseOuterJoin( char[] chars, SqlBuffer buf, int start, int escLen )
            throws SQLException
    {
        final String s = new String( chars, start, escLen );
        StringTokenizer st;
        final int len = ( st = new StringTokenizer( s, " \t\n\r=" ) ).countTokens();
        // Seven tokens is the shortest form (INNER JOIN with one-word names: 1+2+1+1+2). Ten is
        // the longest (two-word names with OUTER JOIN: 2+3+2+1+2).
        if ( len < 7 || len > 10 ) {
            throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. <" + s + ">" );
        }
        final String[] token = new String[ len ];
        for ( int i = 0; i < len; i++ ) {
            token[ i ] = st.nextToken();
        }
        // JOIN must be token 2, 3 or 4; the loop throws once index 4 also fails to match.
        int index = 2;
        while ( index < 5 && !"join".equalsIgnoreCase( token[ index ] ) ) {
            if ( index == 4 ) {
                throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. Keyword JOIN not found." );
            }
            index++;
        }
        int type; // left outer = 1, right outer = 2, inner = 3
        boolean isFirstTableName2; // table name has two words
        if ( "OUTER".equalsIgnoreCase( token[ index - 1 ] ) ) {
            if ( "LEFT".equalsIgnoreCase( token[ index - 2 ] ) ) {
                type = 1;
            } else if ( "RIGHT".equalsIgnoreCase( token[ index - 2 ] ) ) {
                type = 2;
            } else {
                throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax near " + token[ index - 2 ] + "." );
            }
            // With OUTER, JOIN at index 2 would leave LEFT or RIGHT as token 0 with no table name;
            // JOIN at index 4 means the first table has two words.
            if ( index < 3 ) {
                throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. To few token before OUTER JOIN. <" + s + '>' );
            }
            isFirstTableName2 = index > 3;
        } else if ( "INNER".equalsIgnoreCase( token[ index - 1 ] ) ) {
            type = 3;
            // With INNER, JOIN at index 2 means a one-word first table and at index 3 a two-word
            // one; index 4 is rejected.
            if ( index > 3 ) {
                throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. To many token before INNER JOIN. <" + s + '>' );
            }
            isFirstTableName2 = index > 2;
        } else {
            throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. Keyword OUTER or INNER is missing. <" + s + '>' );
        }
        final String firstTable = isFirstTableName2 ? token[ 0 ] + ' ' + token[ 1 ] : token[ 0 ];
        // Steps over JOIN, so index now points at the first token of the second table.
        index++;
        boolean isSecondTableName2; // table name has two words
        // Whether ON sits one or two tokens further decides if the second table has one or two
        // words.
        if ( "ON".equalsIgnoreCase( token[ index + 1 ] ) ) {
            isSecondTableName2 = false;
        } else if ( "ON".equalsIgnoreCase( token[ index + 2 ] ) ) {
            isSecondTableName2 = true;
        } else {
            throw OraDriver.exceptionFactory.createError( "Invalid oj escape syntax. Keyword ON is missing." );
        }
        // The index moves past the second table here, so that leftColumn and rightColumn are read
        // after the ON token.
        final String secondTable = isSecondTableName2 ? token[ index++ ] + ' ' + token[ index++ ] : token[ index++ ];
        index++; // ON token
        final String leftColumn = token[ index++ ];
        final String rightColumn = token[ index ];
        // For type 2 (RIGHT) the (+) goes on the left column and for type 1 on the right; INNER
        // gets neither.
        buf.append( firstTable ).append( ',' ).append( secondTable ).append( ' ' ).append( " where (" ).append( leftColumn );
        if ( type == 2 ) {
            buf.append( "(+)" );
        }
        buf.append( '=' ).append( rightColumn );
        if ( type == 1 ) {
            buf.append( "(+)" );
        }
        buf.append( ')' );
    }

    /**
     * Wraps the call body in an anonymous PL/SQL block and numbers each '?' outside quotes in
     * order. With isInstance the return-value placeholder is numbered first because it comes first
     * in the text. Example: body "p(?, 'a?')" with no earlier parameters gives "begin p(:1, 'a?');
     * end;", keeping the quoted '?'.
     */
    private void parseCall( char[] chars, SqlBuffer buf, int pos, int len, boolean isInstance )
    {
        buf.append( "begin " );
        if ( isInstance ) {
            paramCount++;
            buf.append( ':' ).append( paramCount ).append( " := " );
        }
        char state = 0;
        char curr;
        for ( int i = pos; i < pos + len; i++ ) {
            switch ( curr = chars[ i ] ) {
            case '?':
                if ( state == 0 ) {
                    paramCount++;
                    buf.append( ':' ).append( paramCount );
                    continue;
                }
                break;
            case '"':
            case '\'':
                if ( state == 0 ) {
                    state = curr;
                } else if ( state == curr ) {
                    state = 0;
                }
                break;
            default:
            break;
            }
            buf.append( curr );
        }
        buf.append( "; end;" );
    }

    private static void appendEscape( char[] chars, SqlBuffer buf, int pos, int len )
    {
        // The body, quotes included, follows the keyword unchanged; "{escape '!'}" becomes "escape
        // '!'".
        buf.append( "escape " ).append( chars, pos, len );
    }

    private static void appendTimestamp( char[] chars, SqlBuffer buf, int pos, int len )
    {
        // Example: {t '10:20:30'} becomes a to_date call that concatenates the fixed date prefix
        // with '10:20:30' on the server and parses it with the hh24:mi:ss mask.
        buf.append( "to_date('1970-01-01 '||" ).append( chars, pos, len ).append( ",'yyyy-mm-dd hh24:mi:ss')" );
    }

    private static void appendDate( char[] chars, SqlBuffer buf, int pos, int len )
    {
        // The quoted literal of {d '...'} becomes the first argument of to_date with the
        // yyyy-mm-dd mask.
        buf.append( "to_date(" ).append( chars, pos, len ).append( ",'yyyy-mm-dd')" );
    }

    /**
     * With timestampToDate, fractional seconds are cut at the first '.', and the quote is
     * closed again. Example: '2001-02-03 04:05:06.7' gives to_date('2001-02-03
     * 04:05:06','yyyy-mm-dd hh24:mi:ss').
     */
    private void appendTimestampEscape( char[] chars, SqlBuffer buf, int pos, int len )
    {
        // Without timestampToDate the body is emitted as a TIMESTAMP literal, keeping any
        // fractional seconds.
        if ( !connection.timestampToDate ) {
            buf.append( "TIMESTAMP " ).append( chars, pos, len );
        } else {
            int i = pos;
            // The search for '.' is not limited to the body. When the first '.' lies at or beyond
            // pos + len, the whole body is used unchanged.
            while ( i < chars.length && chars[ i ] != '.' ) {
                i++;
            }
            buf.append( "to_date(" );
            if ( i < pos + len ) {
                buf.append( chars, pos, i - pos ).append( "','yyyy-mm-dd hh24:mi:ss')" );
            } else {
                buf.append( chars, pos, len ).append( ",'yyyy-mm-dd hh24:mi:ss')" );
            }
        }
    }

    /*
     * Parse a JDBC escaped string to SQL. Find the end of the aktual argument.
     */
    private int parseArgument( char[] chars, SqlBuffer buf, int p, int end )
            throws SQLException
    {
        char state = 0;
        char curr;
        int braks = 0;
        for ( int i = p; i < end; i++ ) {
            switch ( curr = chars[ i ] ) {
            case '(':
                if ( state == 0 ) {
                    braks++;
                }
                break;
            case ')':
                if ( state == 0 ) {
                    // The post-decrement tests the depth before decrementing, so only a ')' at
                    // depth zero ends the argument.
                    if ( braks-- == 0 ) {
                        return i;
                    }
                }
                break;
            case ',':
                if ( state == 0 && braks == 0 ) {
                    return i + 1;
                }
                break;
            case '?':
                if ( state == 0 ) {
                    paramCount++;
                    buf.append( ':' ).append( paramCount );
                    continue;
                }
                break;
            case '"':
            case '\'':
                if ( state == 0 ) {
                    state = curr;
                } else if ( state == curr ) {
                    state = 0;
                }
                break;
            case '{':
                if ( state == 0 ) {
                    // The blank keeps the nested translation apart from preceding argument text.
                    i = parseEscape( chars, buf.append( ' ' ), i + 1 );
                    continue;
                }
                break;
            default:
            break;
            }
            buf.append( curr );
        }
        return end;
    }

    /**
     * Copies every remaining argument and writes back each separating comma that parseArgument
     * swallowed. The check at pos - 1 works because parseArgument returns one past a comma;
     * stopping at ')' or end ends the list.
     */
    private void parseArguments( char chars[], SqlBuffer buf, int pos, int end )
            throws SQLException
    {
        while ( pos < end && chars[ pos ] != ')' ) {
            pos = parseArgument( chars, buf, pos, end );
            if ( chars[ pos - 1 ] == ',' ) {
                buf.append( ',' );
            }
        }
    }

    /**
     * Handles "{fn name(args)}". The name up to the first blank or '(' is lower-cased and looked
     * up in FUNCTIONS, and the id picks a template. Arguments lie between the first '(' and the
     * last ')' of the body, so [end, down) excludes both. Example: "ucase(?)" gives key "ucase",
     * id 57, end at '?' and down at ')', producing "upper(:1)".
     */
    private void parseFunction( char[] chars, SqlBuffer buf, int start, int len )
            throws SQLException
    {
        int end = start;
        while ( end < start + len && chars[ end ] != ' ' && chars[ end ] != '(' ) {
            end++;
        }
        final String key = new String( chars, start, end - start ).toLowerCase();
        final Number n = (Number)FUNCTIONS.get( key );
        if ( n == null ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(
                    connection,
                    "Function in escape sequence is not supported. <" + new String( chars, start, len ) + ">" );
        }
        final int id = n.intValue();
        end = start;
        while ( end < start + len && chars[ end ] != '(' ) {
            end++;
        }
        // The test runs before the increment and catches a missing '('; afterwards end points at
        // the first argument character.
        if ( end++ >= start + len ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(
                    connection,
                    "Missing left parenthesis in function. <" + new String( chars, start, len ) + ">" );
        }
        int down = start + len - 1;
        while ( down >= start && chars[ down ] != ')' ) {
            down--;
        }
        if ( down < start ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(
                    connection,
                    "Missing right parenthesis in function. <" + new String( chars, start, len ) + ">" );
        }
        // end past down means the last ')' comes before the first '(', as in "f)(".
        if ( end > down ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(
                    connection,
                    "Braces are not properly set. <" + new String( chars, start, len ) + ">" );
        }
        int p;
        switch ( id ) {
        case 102: // "USER("
            // Takes no arguments; any text between the parentheses is ignored.
            buf.append( "user" );
            break;
        case 6: // "CEILING("
            buf.append( "ceil(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 8: // "COT("
            // COT is written as the reciprocal of tan over all the arguments.
            buf.append( "1.0 / tan(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 9: // "DEGREES("
            // Only the first argument is copied; the product is then divided by the constant also
            // used for PI.
            buf.append( "(180.0 * " );
            parseArgument( chars, buf, end, down );
            buf.append( ") / 3.1415926535897932384626433832795028842" );
            break;
        case 12: // "LOG("
            buf.append( "ln(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 13: // "LOG10("
            buf.append( "log( 10, " );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 15: // "PI("
            buf.append( "3.1415926535897932384626433832795028842" );
            break;
        case 17: // "RADIANS("
            buf.append( "(3.1415926535897932384626433832795028842 * " );
            parseArgument( chars, buf, end, down );
            buf.append( ") / 180.0" );
            break;
        case 18: // "RAND("
            // A literal seed such as 5 is evaluated here with java.util.Random and the resulting
            // double is inlined, so the server sees a constant. Any other argument, a column or
            // ':N', fails Long.parseLong and becomes abs(sin(arg)); its placeholder number is
            // still taken in the side buffer.
            SqlBuffer firstArg = new SqlBuffer();
            parseArgument( chars, firstArg, end, down );
            final String s = firstArg.toString().trim();
            try {
                final long seed = Long.parseLong( s );
                buf.append( Double.toString( ( new Random( seed ) ).nextDouble() ) );
            } catch ( Throwable t ) {
                buf.append( "abs(sin(" ).append( s ).append( "))" );
            }
            break;
        case 24: // "TRUNCATE("
            buf.append( "trunc(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        // These names exist on the server with the same arguments, so only placeholders and nested
        // escapes are rewritten, e.g. "abs(?)" becomes "abs(:1)".
        case 1: // Functions witch match SQL
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 10:
        case 11:
        case 14:
        case 16:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 40:
        case 42:
        case 47:
        case 49:
        case 51:
        case 53:
        case 54:
            buf.append( key );
            buf.append( '(' );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 56: // "SUBSTRING("
            buf.append( "substr(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 41: // "CHAR("
            buf.append( "chr(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        // LOCATE(search, string[, start]) becomes instr(string, search[, start]). The search
        // argument is parsed first, into secondArg, so its placeholder number is lower even though
        // it is written after the string.
        case 48: // "LOCATE("
            buf.append( "instr(" );
            SqlBuffer secondArg = new SqlBuffer();
            p = parseArgument( chars, buf, parseArgument( chars, secondArg, end, down ), down );
            buf.append( ',' );
            buf.append( secondArg.toString() );
            if ( chars[ p - 1 ] == ',' ) { // "," of the third argument after the function
                buf.append( ',' );
            }
            parseArguments( chars, buf, p, down );
            buf.append( ')' );
            break;
        case 55: // "SPACE("
            // The count must be an integer literal; its absolute value sets how many blanks go
            // into a quoted literal, e.g. space(3) gives three blanks between quotes and space(0)
            // gives ''.
            firstArg = new SqlBuffer();
            parseArgument( chars, firstArg, end, down );
            String a = firstArg.toString().trim();
            int spaceCount;
            try {
                spaceCount = java.lang.Math.abs( Integer.parseInt( a ) );
            } catch ( Throwable t ) {
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Cannot determine count value at runtime. <" + a + ">" );
            }
            buf.append( '\'' );
            for ( int i = 0; i < spaceCount; i++ ) {
                buf.append( ' ' );
            }
            buf.append( '\'' );
            break;
        case 45: // "LCASE("
            buf.append( "lower(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 57: // "UCASE("
            buf.append( "upper(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 44: // "INSERT("
            // INSERT(source, start, length, new) becomes replace(source, substr(source, start,
            // length), new). The source is emitted twice from one side buffer, so a '?' in it is
            // counted once and the same ':N' appears twice.
            SqlBuffer source = new SqlBuffer();
            p = parseArgument( chars, source, end, down );
            buf.append( "replace( " );
            buf.append( source );
            buf.append( ", substr( " );
            buf.append( source );
            buf.append( ',' );
            p = parseArgument( chars, buf, p, down );
            buf.append( ',' );
            p = parseArgument( chars, buf, p, down );
            buf.append( ")," );
            parseArgument( chars, buf, p, down );
            buf.append( ')' );
            break;
        case 52: // "RIGHT("
            // A negative start makes substr count from the end; abs keeps it negative whatever the
            // sign of n.
            buf.append( "substr( " );
            p = parseArgument( chars, buf, end, down );
            buf.append( ", -abs( " );
            parseArgument( chars, buf, p, down );
            buf.append( " ) )" );
            break;
        case 46: // "LEFT("
            // LEFT(s, n) becomes substr(s, 1, abs(n)).
            buf.append( "substr( " );
            p = parseArgument( chars, buf, end, down );
            buf.append( ",1, abs( " );
            parseArgument( chars, buf, p, down );
            buf.append( " ) )" );
            break;
        case 70: // "CURDATE("
        case 80: // "NOW("
        case 71: // "CURTIME("
            // All three map to sysdate and ignore any argument text.
            buf.append( "sysdate" );
            break;
        case 76: // "HOUR("
        case 82: // "SECOND("
        case 77: // "MINUTE("
        case 75: // "DAYOFYEAR("
        case 78: // "MONTH("
        case 86: // "YEAR("
        case 85: // "WEEK("
        case 81: // "QUARTER("
        case 74: // "DAYOFWEEK("
        case 73: // "DAYOFMONTH("
            // Only the first argument is copied; the format mask picks the field and to_number
            // turns it back into a number, e.g. month(d) becomes to_number( to_char( d, 'mm' ) ).
            buf.append( "to_number( to_char( " );
            p = parseArgument( chars, buf, end, down );
            switch ( id ) {
            case 73:
                buf.append( ", 'dd' ) )" );
                break;
            case 74:
                buf.append( ", 'd' ) )" );
                break;
            case 75:
                buf.append( ", 'ddd' ) )" );
                break;
            case 76:
                buf.append( ", 'hh24' ) )" );
                break;
            case 77:
                buf.append( ", 'mi' ) )" );
                break;
            case 78:
                buf.append( ", 'mm' ) )" );
                break;
            case 81:
                buf.append( ", 'q' ) )" );
                break;
            case 82:
                buf.append( ", 'ss' ) )" );
                break;
            case 85:
                buf.append( ", 'iw' ) )" );
                break;
            case 86:
                buf.append( ", 'yyyy' ) )" );
                break;
            }
            break;
        case 72: // "DAYNAME("
        case 79: // "MONTHNAME("
            // rtrim removes the padding that to_char adds to day and month names.
            buf.append( "rtrim(to_char( " );
            parseArguments( chars, buf, end, down );
            buf.append( ( id == 72 ) ? ", 'day' ))" : ", 'month' ))" );
            break;
        case 83: // "TIMESTAMPADD("
            // TIMESTAMPADD(interval, count, ts): interval and count go to side buffers first and
            // ts straight into buf, giving "ts + ( ... )". Date arithmetic counts in days, so
            // sql_tsi_hour with count 3 adds 3/24. Month, quarter and year use interval literals
            // with the trimmed count, e.g. count 2 months gives interval '2' month(9).
            SqlBuffer interval = new SqlBuffer();
            SqlBuffer count = new SqlBuffer();
            p = parseArgument( chars, interval, end, down );
            p = parseArgument( chars, count, p, down );
            parseArgument( chars, buf, p, down );
            final String addInterval = interval.toString().toLowerCase();
            buf.append( " + ( " );
            if ( addInterval.equals( "sql_tsi_frac_second" ) ) {
                buf.append( count ).append( " / 86400000 )" );
            } else if ( addInterval.equals( "sql_tsi_second" ) ) {
                buf.append( count ).append( " / 86400 )" );
            } else if ( addInterval.equals( "sql_tsi_minute" ) ) {
                buf.append( count ).append( " / 1440 )" );
            } else if ( addInterval.equals( "sql_tsi_hour" ) ) {
                buf.append( count ).append( " / 24 )" );
            } else if ( addInterval.equals( "sql_tsi_day" ) ) {
                buf.append( count ).append( " )" );
            } else if ( addInterval.equals( "sql_tsi_week" ) ) {
                buf.append( count ).append( " * 7 )" );
            } else if ( addInterval.equals( "sql_tsi_month" ) ) {
                buf.append( "interval '" ).append( count.toString().trim() ).append( "' month(9) )" );
            } else if ( addInterval.equals( "sql_tsi_quarter" ) ) {
                buf.append( "(interval '" ).append( count.toString().trim() ).append( "' month(9)) * 3 )" );
            } else if ( addInterval.equals( "sql_tsi_year" ) ) {
                buf.append( "interval '" ).append( count.toString().trim() ).append( "' year(9) )" );
            } else {
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown interval. <" + interval + ">" );
            }
            break;
        case 84: // "TIMESTAMPDIFF("
            // TIMESTAMPDIFF(interval, t1, t2): the day difference t2 - t1 is scaled to the unit,
            // or MONTHS_BETWEEN(t2, t1) is used for month-based units, then truncated, e.g.
            // sql_tsi_minute gives TRUNC( (t2-t1)*1440). The TRUNC parenthesis is closed after the
            // branches.
            interval = new SqlBuffer();
            count = new SqlBuffer();
            SqlBuffer count2 = new SqlBuffer();
            p = parseArgument( chars, interval, end, down );
            p = parseArgument( chars, count, p, down );
            p = parseArgument( chars, count2, p, down );
            final String diffInterval = interval.toString().toLowerCase();
            if ( diffInterval.equals( "sql_tsi_frac_second" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
                buf.append( "*86400000" );
            } else if ( diffInterval.equals( "sql_tsi_second" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
                buf.append( "*86400" );
            } else if ( diffInterval.equals( "sql_tsi_minute" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
                buf.append( "*1440" );
            } else if ( diffInterval.equals( "sql_tsi_hour" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
                buf.append( "*24" );
            } else if ( diffInterval.equals( "sql_tsi_day" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
            } else if ( diffInterval.equals( "sql_tsi_week" ) ) {
                buf.append( "TRUNC( (" ).append( count2 ).append( '-' ).append( count ).append( ')' );
                buf.append( "/7" );
            } else if ( diffInterval.equals( "sql_tsi_month" ) ) {
                buf.append( "TRUNC(MONTHS_BETWEEN(" ).append( count2 ).append( ',' ).append( count ).append( ')' );
            } else if ( diffInterval.equals( "sql_tsi_quarter" ) ) {
                buf.append( "TRUNC(MONTHS_BETWEEN(" ).append( count2 ).append( ',' ).append( count ).append( ')' );
                buf.append( "/3" );
            } else if ( diffInterval.equals( "sql_tsi_year" ) ) {
                buf.append( "TRUNC(MONTHS_BETWEEN(" ).append( count2 ).append( ',' ).append( count ).append( ')' );
                buf.append( "/12" );
            } else {
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown interval. <" + interval + ">" );
            }
            buf.append( ')' );
            break;
        case 50: // "REPEAT("
            // The count must be an integer literal; the first argument is concatenated abs(count)
            // times with ||, e.g. repeat('ab', 3) gives 'ab'||'ab'||'ab'. A count of 0 appends
            // nothing, and a '?' in the text is counted once however often it is emitted.
            firstArg = new SqlBuffer();
            p = parseArgument( chars, firstArg, end, down );
            secondArg = new SqlBuffer();
            p = parseArgument( chars, secondArg, p, down );
            int repeatCount;
            try {
                repeatCount = java.lang.Math.abs( Integer.parseInt( secondArg.toString().trim() ) );
            } catch ( Throwable t ) {
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Cannot determine repeat value at runtime. <" + secondArg + ">" );
            }
            for ( int i = 0; i < repeatCount; i++ ) {
                if ( i != 0 ) {
                    buf.append( "||" );
                }
                buf.append( firstArg );
            }
            break;
        case 100: // "DATABASE("
            // Emits the connection property "service" as a quoted string literal, with a built-in
            // fallback when the property is not set.
            buf.append( "'" + connection.properties.getProperty( "service", "orcl" ) + "'" );
            break;
        case 101: // "IFNULL("
            buf.append( "nvl(" );
            parseArguments( chars, buf, end, down );
            buf.append( ')' );
            break;
        case 120: // "CONVERT("
            firstArg = new SqlBuffer();
            p = parseArgument( chars, firstArg, end, down );
            secondArg = new SqlBuffer();
            p = parseArgument( chars, secondArg, p, down );
            // Lower-casing, trimming and stripping the sql_ prefix make SQL_INTEGER and integer
            // select the same branch. The integer types are additionally truncated after
            // to_number.
            a = secondArg.toString().toLowerCase().trim();
            if ( a.startsWith( "sql_" ) ) {
                a = a.substring( 4 );
            }
            if ( a.equals( "bigint" ) || a.equals( "bit" ) || a.equals( "decimal" ) || a.equals( "double" )
                    || a.equals( "float" ) || a.equals( "real" ) ) {
                buf.append( "to_number(" ).append( firstArg ).append( ')' );
            } else if ( a.equals( "smallint" ) || a.equals( "tinyint" ) || a.equals( "integer" ) ) {
                buf.append( "trunc(to_number(" ).append( firstArg ).append( ')' ).append( ')' );
            } else if ( a.equals( "binary" ) || a.equals( "varbinary" ) || a.equals( "longvarbinary" ) ) {
                buf.append( "hextoraw(" ).append( firstArg ).append( ')' );
            } else if ( a.equals( "char" ) || a.equals( "varchar" ) || a.equals( "longvarchar" ) ) {
                buf.append( "to_char(" ).append( firstArg ).append( ')' );
            } else if ( a.equals( "date" ) ) {
                buf.append( "to_date(" ).append( firstArg ).append( ",'yyyy-mm-dd')" );
            } else if ( a.equals( "time" ) ) {
                buf.append( "to_date(" ).append( firstArg ).append( ",'hh24:mi:ss')" );
            } else if ( a.equals( "timestamp" ) ) {
                buf.append( "to_date(" ).append( firstArg ).append( ",'yyyy-mm-dd hh24:mi:ss')" );
            } else {
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown SQL type: <" + a + ">." );
            }
            break;
        default:
            // Every id in FUNCTIONS has a case above, so this is reached only if the table and the
            // switch get out of step.
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown function number. <" + id + ">" );
        }
    }

    final String getSql()
    {
        return sql;
    }

    public int getParameterCount()
    {
        return paramCount;
    }

    /**
     * Converts a 0-based parameter index into its position among the output parameters by counting
     * the outputs before it. Example: with outputs at 0 and 2, toOutIndex(2) is 1. An index at or
     * past paramCount returns the total number of outputs.
     */
    final int toOutIndex( int i )
    {
        int outIndex = 0;
        for ( int j = 0; j < paramCount; j++ ) {
            if ( i == j ) {
                return outIndex;
            } else if ( params[ j ].output ) {
                outIndex++;
            }
        }
        return outIndex;
    }

    final void initParams()
    {
        // Requires params already sized to paramCount; each slot gets its own Param.
        for ( int i = 0; i < paramCount; i++ ) {
            params[ i ] = new Param();
        }
    }

    /**
     * Index is 0-based and is checked before the length, so a bad index is reported first. The
     * output flag is left alone, so a registered in/out parameter stays an output.
     */
    final void setParam( int index, int type, Object value, int length, int scaleOrSQLType, int scale )
            throws SQLException
    {
        if ( connection.driver.isLoggingEnabled() ) {
            String s = " in parameter( " + ( index + 1 ) + ", " + type + ", " + length + ", " + scaleOrSQLType + ", "
                    + scale + ", ";
            s = ( value == null ) ? s + "null )" : s + value.getClass().getName()
                    + ( ( value == null ) ? "" : ", >" + value.toString() ) + "< )";
            connection.driver.logMessage( connection, s );
        }
        final Param param = getParam( index );
        checkLength( length );
        param.value = value;
        param.type = type;
        param.length = length;
        param.sqlType = scaleOrSQLType;
        param.scale = scale;
        param.input = true;
    }

    final void setStream( int index, int targetType, InputStream x, int length, int scaleOrSQLType, int scale )
            throws SQLException
    {
        // A negative length means unknown: the stream is spooled through TempFileInputStream and
        // the length taken from available().
        if ( x != null && length < 0 ) {
            try {
                x = TempFileInputStream.fromStream( x );
                length = x.available();
            } catch ( IOException e ) {
                throw OraDriver.exceptionFactory.createConnectionError( connection, e );
            }
        }
        // Streams longer than one byte without mark support are wrapped in a BufferedInputStream
        // of at most 2048 bytes (2 << 10). The scaleOrSQLType and scale arguments are passed on as
        // 0.
        if ( x != null && length > 1 ) {
            if ( !x.markSupported() ) {
                x = new BufferedInputStream( x, Math.min( length, 2 << 10 ) );
            }
        }
        setParam( index, targetType, x, length, 0, 0 );
    }

    final void setReader( int index, int targetType, Reader x, int length, int scaleOrSQLType, int scale )
            throws SQLException
    {
        // Same scheme as setStream for readers; the slot is always stored with type 12 whatever
        // targetType says, and a null reader is stored with the given length.
        if ( x != null ) {
            if ( length < 0 ) {
                try {
                    x = TempFileReader.fromReader( x );
                    length = ( (TempFileReader) x ).getLength();
                } catch ( IOException e ) {
                    throw OraDriver.exceptionFactory.createConnectionError( connection, e );
                }
            }
            // Reached when the spooled reader still reports a negative length.
            if ( length < 0 ) {
                throw OraDriver.exceptionFactory.createConnectionStateError( connection,
                        "Wrong length for setCharacterStream:" + length,
                        "IM001" );
            }
            if ( length > 1 ) {
                if ( !x.markSupported() ) {
                    x = new BufferedReader( x, Math.min( length, 2 << 10 ) );
                }
            }
        }
        setParam( index, 12, x, length, 0, 0 );
    }

    final void setBinding( int index, Param param )
    {
        // Stores the caller's Param object itself, without an index check.
        params[ index ] = param;
    }

    final void registerOutParam( int index, int jdbcType, int scaleOrSqlType, int scale )
            throws SQLException
    {
        final Param param = getParam( index );
        // A type set by an earlier setter takes precedence over jdbcType; sqlType and scale are
        // always overwritten.
        if ( !param.input ) {
            param.type = jdbcType;
        }
        param.sqlType = scaleOrSqlType;
        param.scale = scale;
        param.output = true;
        // The cursor type OraDriver.CURSOR also marks the parameter as input.
        if ( scaleOrSqlType == OraDriver.CURSOR ) {
            param.input = true;
        }
    }

    final boolean isInputUnset( int index )
            throws SQLException
    {
        final Param param = getParam( index );
        // True only when the slot was neither set nor registered as an output.
        if ( param.input || param.output ) {
            return false;
        }
        return true;
    }

    /**
     * Looks at every stored batch when isBatch, otherwise only at the current bindings.
     */
    final boolean hasStreamParams( boolean isBatch )
    {
        if ( isBatch ) {
            final int size = getBatchCount();
            for ( int i = 0; i < size; i++ ) {
                if ( hasStreamIn( (Param[]) batches.elementAt( i ) ) ) {
                    return true;
                }
            }
        } else {
            if ( hasStreamIn( params ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the first paramCount entries of the given array; types 13, 14 and 16 count only when
     * the value is non-null and not a LobValue.
     */
    private boolean hasStreamIn( Param[] params )
    {
        for ( int i = 0; i < paramCount; i++ ) {
            final Param param = params[ i ];
            final int type = param.type;
            if ( type == 13 || type == 14 || type == 16 ) {
                final Object value = param.value;
                if ( value != null && !( value instanceof LobValue ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    final boolean anyParamSet()
    {
        for ( int i = 0; i < paramCount; i++ ) {
            if ( params[ i ].input ) {
                return true;
            }
        }
        return false;
    }

    final boolean isParamSet( int index )
            throws SQLException
    {
        final Param param = getParam( index );
        return param.input;
    }

    final boolean isBatchParamSet( int index, int i )
            throws SQLException
    {
        // Validation against paramCount also covers the batches, since every snapshot from
        // addBatch has that length.
        getParam( index ); // Index check of the first batch.
        checkBatchIndex( i );
        return ( (Param[]) batches.elementAt( i ) )[ index ].input;
    }

    final int getBatchParamType( int index, int i )
            throws SQLException
    {
        getParam( index ); // Index check of the first batch.
        checkBatchIndex( i );
        return ( (Param[]) batches.elementAt( i ) )[ index ].type;
    }

    final int getLength( int index )
            throws SQLException
    {
        return getParam( index ).length;
    }

    final int getMaxLength( int index )
            throws SQLException
    {
        // Once any batch is stored, only stored lengths count and the current unbatched values are
        // ignored.
        final int size = getBatchCount();
        if ( size == 0 ) {
            return getLength( index );
        }
        int max = 0;
        for ( int i = 0; i < size; i++ ) {
            max = Math.max( max, ( (Param[]) batches.elementAt( i ) )[ index ].length );
        }
        return max;
    }

    final Object getBatchValue( int index, int i )
            throws SQLException
    {
        getParam( index ); // Index check of the first batch.
        checkBatchIndex( i );
        return ( (Param[]) batches.elementAt( i ) )[ index ].value;
    }

    private Param getBatchParam( int batchIndex, int index )
    {
        return ( (Param[]) batches.elementAt( batchIndex ) )[ index ];
    }

    final Param[] getBatch( int batchIndex )
    {
        // Returns the stored array itself, not a copy.
        return (Param[]) batches.elementAt( batchIndex );
    }

    final boolean isOut( int index )
            throws SQLException
    {
        final Param param = getParam( index );
        return param.output;
    }

    final void setInOut( int index, boolean in, boolean out )
            throws SQLException
    {
        final Param param = getParam( index );
        // Overwrites both flags, unlike the setters, which only ever set input.
        param.input = in;
        param.output = out;
    }

    final Object getValue( int index )
            throws SQLException
    {
        final Param param = getParam( index );
        return param.value;
    }

    public int getScale( int index )
            throws SQLException
    {
        // The ParameterMetaData methods take 1-based indexes, hence index - 1.
        final Param param = getParam( index - 1 );
        return param.scale;
    }

    public String getParameterClassName( int index )
            throws SQLException
    {
        // This and the metadata methods below validate the index and then return fixed answers,
        // since no server type information is kept.
        getParam( index - 1 );
        return "java.lang.Object";
    }

    public String getParameterTypeName( int index )
            throws SQLException
    {
        getParam( index - 1 );
        return "";
    }

    public int getParameterType( int index )
            throws SQLException
    {
        getParam( index - 1 );
        return Types.OTHER;
    }

    public int getPrecision( int index )
            throws SQLException
    {
        getParam( index - 1 );
        return 0;
    }

    public int getParameterMode( int index )
            throws SQLException
    {
        // Both flags give in/out; neither gives unknown.
        final Param param = getParam( index - 1 );
        if ( param.input ) {
            return param.output ? parameterModeInOut : parameterModeIn;
        }
        return param.output ? parameterModeOut : parameterModeUnknown;
    }

    public int isNullable( int index )
            throws SQLException
    {
        getParam( index - 1 );
        return parameterNullableUnknown;
    }

    public boolean isSigned( int index )
            throws SQLException
    {
        getParam( index - 1 );
        return true;
    }

    /**
     * JDBC 4.0
     */
    public Object unwrap( Class iface )
            throws SQLException
    {
        // Returns this only when iface is a supertype of the runtime class; otherwise throws with
        // SQLState S1000.
        if ( isWrapperFor( iface ) ) {
            return this;
        }
        throw OraDriver.exceptionFactory.createErrorWithState( getClass().getName() + " does not implements " + iface.getName() + ".", "S1000" );
    }

    /**
     * JDBC 4.0
     */
    public boolean isWrapperFor( Class iface )
    {
        return iface.isAssignableFrom( getClass() );
    }

    final int getSqlType( int index )
            throws SQLException
    {
        final Param param = getParam( index );
        return param.sqlType;
    }

    final int getOutSqlType( int outIndex )
            throws SQLException
    {
        // outIndex is checked only against paramCount, not against the number of outputs.
        getParam( outIndex ); // Out index check
        int currOutIndex = -1;
        for ( int i = 0; i < paramCount; i++ ) {
            // The counter starts at -1 and reaches outIndex exactly at the (outIndex + 1)-th
            // output. Example: outputs at 1 and 3, outIndex 1 returns params[3].sqlType; with
            // fewer outputs 0 is returned.
            if ( params[ i ].output ) {
                currOutIndex++;
            }
            if ( currOutIndex == outIndex ) {
                return params[ i ].sqlType;
            }
        }
        return 0;
    }

    final int getTypeCode( int index )
            throws SQLException
    {
        // Keeps only the low 16 bits of the stored type.
        return getParam( index ).type & 0xFFFF;
    }

    final int getNormalizedType( int index )
            throws SQLException
    {
        final int v = getParam( index ).type;
        // When bit 0x10000 is set the low bits are dropped, e.g. 0x1000C gives 0x10000; otherwise
        // the full value is returned.
        if ( ( v & 0x10000 ) == 0x10000 ) {
            return 0x10000;
        }
        return v;
    }

    final Param getParam( int index )
            throws SQLException
    {
        // 0-based; the message reports the 1-based index, with SQLState 07001.
        if ( index >= 0 && index < paramCount ) {
            return params[ index ];
        }
        throw OraDriver.exceptionFactory.createErrorWithState( "Invalid parameter index. <" + ( index + 1 ) + ">", "07001" );
    }

    private void checkBatchIndex( int batchIndex )
            throws SQLException
    {
        if ( batchIndex < 0 || batchIndex >= getBatchCount() ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Invalid batch index. <" + batchIndex + ">" );
        }
    }

    private void checkLength( int length )
            throws SQLException
    {
        if ( length < 0 ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Invalid negative length. <" + length + ">" );
        }
    }

    final void addBatch()
            throws SQLException
    {
        // batches stays null, so getBatchCount keeps returning 0.
        if ( paramCount == 0 ) {
            return; // The statement has no params
        }
        if ( batches == null ) {
            batches = new Vector();
        } else {
            final int size = batches.size();
            // The first batch after creation or clearBatch is accepted as is and sets the
            // reference types for later ones.
            if ( size > 0 ) { // If already more batches then the same types must be set.
                final Param[] batch0 = (Param[]) batches.elementAt( 0 );
                // Converting reader, stream and string mixes first lets the strict comparison
                // below pass for them.
                unifyBatchTypes();
                for ( int i = 0; i < paramCount; i++ ) {
                    if ( params[ i ].type != batch0[ i ].type ) {
                        // A null value adopts the first batch's type.
                        if ( params[ i ].value == null ) {
                            params[ i ].type = batch0[ i ].type;
                        } else if ( batch0[ i ].value == null ) {
                            // If the first batch held null, stored batches from index 1 must also
                            // be null; they and batch0 then take the new type. If both sides hold
                            // values of different types, the change is rejected.
                            for ( int j = 1; j < batches.size(); j++ ) {
                                final Param[] batch = (Param[]) batches.elementAt( j );
                                if ( batch[ i ].value != null ) {
                                    throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "The data type of parameter " + ( i + 1 )
                                            + " was changed." );
                                }
                                batch[ i ].type = params[ i ].type;
                            }
                            batch0[ i ].type = params[ i ].type;
                        } else {
                            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "The data type of parameter " + ( i + 1 )
                                    + " was changed." );
                        }
                    }
                }
            }
        }
        // The current array moves into the list and a copy becomes the live one, so later setters
        // do not alter the stored batch while values carry forward.
        batches.addElement( params );
        Param[] newParams = new Param[ paramCount ];
        for ( int i = 0; i < paramCount; i++ ) {
            newParams[ i ] = params[ i ].copy();
        }
        params = newParams;
    }

    /**
     * If in different batches (or the first) the value is a stream a reader 'unify' the type of the batches.
     */
    private void unifyBatchTypes()
    {
        // Types 12, 14, 5 and 16 count as interchangeable. When the current value is non-null and
        // its type differs within that group, the current slot and all stored ones become 14 if
        // streamsToLob, else 12. Example: first batch type 12, current 14, streamsToLob false, so
        // all become 12.
        final Param[] batch0 = (Param[]) batches.elementAt( 0 );
        for ( int i = 0; i < paramCount; i++ ) {
            final int firstType = batch0[ i ].type;
            final int currentType = params[ i ].type;
            if ( firstType != currentType && params[ i ].value != null ) {
                if ( ( firstType == 12 || firstType == 14 || firstType == 5 || firstType == 16 )
                        && ( currentType == 12 || currentType == 14 || currentType == 16 || currentType == 5 ) ) {
                    final int newType = connection.streamsToLob ? 14 : 12;
                    setBatchType( i, newType );
                    continue;
                }
            }
        }
    }

    /**
     * Sets a new type for a parameter in all batches. The value itself will be converted. That means all values of a parameter have the 
     * same type. 
     * @param paramIndex parameter index 0..n
     * @param type new type
     */
    private void setBatchType( int paramIndex, int type )
    {
        // The current slot is converted first and then every stored batch.
        convertParam( type, params[ paramIndex ] );
        for ( int i = 0; i < batches.size(); i++ ) {
            convertParam( type, ( (Param[]) batches.elementAt( i ) )[ paramIndex ] );
        }
    }

    private static void convertParam( int newType, Param param )
    {
        // With 12 a String becomes a StringReader whose length is the character count. Control
        // then falls into case 14, where the value is no longer a String, so nothing more happens.
        // With 14 a String becomes a Clob; if creating it throws, the String stays but the type is
        // still changed. Any other type is only relabelled.
        switch ( newType ) {
        case 12:
            if ( param.value != null && param.value instanceof String ) {
                final String s = (String) param.value;
                param.value = new StringReader( s );
                param.length = s.length();
            }
        case 14: // CLOB
            if ( param.value != null && param.value instanceof String ) {
                try {
                    final String s = (String) param.value;
                    param.value = OraDriver.exceptionFactory.createClobFromReaderLength( new StringReader( s ), s.length() );
                } catch ( SQLException e ) {
                }
            }
            break;
        }
        param.type = newType;
    }

    final void clearBatch()
    {
        if ( batches != null ) {
            // The vector is kept, so the next addBatch treats its snapshot as the first batch.
            batches.removeAllElements();
        }
    }

    final int getBatchCount()
    {
        if ( batches == null ) {
            return 0;
        }
        return batches.size();
    }
    
    /**
     * Same length as AND_CHARS, so overwriting in place keeps the array length and all later
     * positions.
     */
    private static final char[] WHERE_CHARS = { 'w', 'h', 'e', 'r', 'e' };

    private static final char[] AND_CHARS = { ' ', 'a', 'n', 'd', ' ' };

    /**
     * Maps lower-case JDBC scalar function names to the ids switched on in parseFunction; the key
     * is lower-cased before lookup, so names match in any case.
     */
    private static final Hashtable FUNCTIONS;

    static {
        FUNCTIONS = new Hashtable();
        FUNCTIONS.put( "abs", new Integer( 1 ) );
        FUNCTIONS.put( "acos", new Integer( 2 ) );
        FUNCTIONS.put( "asin", new Integer( 3 ) );
        FUNCTIONS.put( "atan", new Integer( 4 ) );
        FUNCTIONS.put( "atan2", new Integer( 5 ) );
        FUNCTIONS.put( "ceiling", new Integer( 6 ) );
        FUNCTIONS.put( "cos", new Integer( 7 ) );
        FUNCTIONS.put( "cot", new Integer( 8 ) );
        FUNCTIONS.put( "degrees", new Integer( 9 ) );
        FUNCTIONS.put( "exp", new Integer( 10 ) );
        FUNCTIONS.put( "floor", new Integer( 11 ) );
        FUNCTIONS.put( "log", new Integer( 12 ) );
        FUNCTIONS.put( "log10", new Integer( 13 ) );
        FUNCTIONS.put( "mod", new Integer( 14 ) );
        FUNCTIONS.put( "pi", new Integer( 15 ) );
        FUNCTIONS.put( "power", new Integer( 16 ) );
        FUNCTIONS.put( "radians", new Integer( 17 ) );
        FUNCTIONS.put( "rand", new Integer( 18 ) );
        FUNCTIONS.put( "round", new Integer( 19 ) );
        FUNCTIONS.put( "sign", new Integer( 20 ) );
        FUNCTIONS.put( "sin", new Integer( 21 ) );
        FUNCTIONS.put( "sqrt", new Integer( 22 ) );
        FUNCTIONS.put( "tan", new Integer( 23 ) );
        FUNCTIONS.put( "truncate", new Integer( 24 ) );
        FUNCTIONS.put( "ascii", new Integer( 40 ) );
        FUNCTIONS.put( "char", new Integer( 41 ) );
        FUNCTIONS.put( "concat", new Integer( 42 ) );
        FUNCTIONS.put( "insert", new Integer( 44 ) );
        FUNCTIONS.put( "lcase", new Integer( 45 ) );
        FUNCTIONS.put( "left", new Integer( 46 ) );
        FUNCTIONS.put( "length", new Integer( 47 ) );
        FUNCTIONS.put( "locate", new Integer( 48 ) );
        FUNCTIONS.put( "ltrim", new Integer( 49 ) );
        FUNCTIONS.put( "repeat", new Integer( 50 ) );
        FUNCTIONS.put( "replace", new Integer( 51 ) );
        FUNCTIONS.put( "right", new Integer( 52 ) );
        FUNCTIONS.put( "rtrim", new Integer( 53 ) );
        FUNCTIONS.put( "soundex", new Integer( 54 ) );
        FUNCTIONS.put( "space", new Integer( 55 ) );
        FUNCTIONS.put( "substring", new Integer( 56 ) );
        FUNCTIONS.put( "ucase", new Integer( 57 ) );
        FUNCTIONS.put( "curdate", new Integer( 70 ) );
        FUNCTIONS.put( "curtime", new Integer( 71 ) );
        FUNCTIONS.put( "dayname", new Integer( 72 ) );
        FUNCTIONS.put( "dayofmonth", new Integer( 73 ) );
        FUNCTIONS.put( "dayofweek", new Integer( 74 ) );
        FUNCTIONS.put( "dayofyear", new Integer( 75 ) );
        FUNCTIONS.put( "hour", new Integer( 76 ) );
        FUNCTIONS.put( "minute", new Integer( 77 ) );
        FUNCTIONS.put( "month", new Integer( 78 ) );
        FUNCTIONS.put( "monthname", new Integer( 79 ) );
        FUNCTIONS.put( "now", new Integer( 80 ) );
        FUNCTIONS.put( "quarter", new Integer( 81 ) );
        FUNCTIONS.put( "second", new Integer( 82 ) );
        FUNCTIONS.put( "timestampadd", new Integer( 83 ) );
        FUNCTIONS.put( "timestampdiff", new Integer( 84 ) );
        FUNCTIONS.put( "week", new Integer( 85 ) );
        FUNCTIONS.put( "year", new Integer( 86 ) );
        FUNCTIONS.put( "database", new Integer( 100 ) );
        FUNCTIONS.put( "ifnull", new Integer( 101 ) );
        FUNCTIONS.put( "user", new Integer( 102 ) );
        FUNCTIONS.put( "convert", new Integer( 120 ) );
    }
}
