/*
 * Stand-in for an Oracle server, part of OracleStandIn (see there): a PL/SQL block of one call, as
 * the driver sends it for {call name(...)} and {? = call name(...)}: begin [:r :=] name(args); end;
 * The arguments are binds (:n) or literals. H2 runs the call as CALL name(?, literal, ...).
 */
package stubs.ora;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlsqlCall {

    private static final Pattern BLOCK = Pattern.compile( "(?is)\\s*begin\\s+(:\\w+\\s*:=\\s*)?([\\w$#.\"]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*" );

    /**
     * The called name in upper case.
     */
    final String name;

    /**
     * The bind, counted from 0 in the order of the text, that receives the result of a function;
     * -1 for a procedure.
     */
    final int result;

    /**
     * For each argument its bind, or -1 for a literal, and its text.
     */
    final int[] binds;
    final String[] texts;

    private PlsqlCall( String name, int result, int[] binds, String[] texts ) {
        this.name = name;
        this.result = result;
        this.binds = binds;
        this.texts = texts;
    }

    /**
     * The call of a block, or null for another block.
     */
    static PlsqlCall parse( String sql ) {
        Matcher m = BLOCK.matcher( sql );
        if( !m.matches() ) {
            return null;
        }
        int bind = 0;
        int result = -1;
        if( m.group( 1 ) != null ) {
            result = bind++;
        }
        List<String> args = split( m.group( 3 ) );
        int[] binds = new int[args.size()];
        for( int i = 0; i < binds.length; i++ ) {
            binds[i] = args.get( i ).matches( ":\\w+" ) ? bind++ : -1;
        }
        return new PlsqlCall( m.group( 2 ).toUpperCase(), result, binds, args.toArray( new String[0] ) );
    }

    /**
     * The parts of a list, split at the commas outside of literals and parentheses.
     */
    static List<String> split( String args ) {
        List<String> list = new ArrayList<String>();
        if( args == null || args.trim().isEmpty() ) {
            return list;
        }
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for( int i = 0; i < args.length(); i++ ) {
            char c = args.charAt( i );
            if( c == '\'' ) {
                quoted = !quoted;
            } else if( !quoted && c == '(' ) {
                depth++;
            } else if( !quoted && c == ')' ) {
                depth--;
            } else if( !quoted && depth == 0 && c == ',' ) {
                list.add( args.substring( start, i ).trim() );
                start = i + 1;
            }
        }
        list.add( args.substring( start ).trim() );
        return list;
    }

    /**
     * Whether the call goes to a package of the server rather than to H2.
     */
    boolean isBuiltIn() {
        return name.startsWith( "DBMS_LOB." ) || name.startsWith( "JAVA_XA." );
    }

    /**
     * The H2 statement of the call, with ? for each bind argument.
     */
    String toH2() {
        StringBuilder sb = new StringBuilder( "CALL " ).append( name ).append( '(' );
        for( int i = 0; i < binds.length; i++ ) {
            sb.append( i > 0 ? ", " : "" ).append( binds[i] >= 0 ? "?" : texts[i] );
        }
        return sb.append( ')' ).toString();
    }
}
