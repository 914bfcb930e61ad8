package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rewriting of SQL before it is sent: ? to :n outside literals, JDBC escapes, comments kept.
 */
class ParamParserTest {

    @Test
    void rewritesPlaceholdersAndEscapes() throws Exception {
        OraConnection con = new OraConnection();
        assertEquals( "select a from t where b = :1 and c = '?' and d = :2", con.nativeSQL( "select a from t where b = ? and c = '?' and d = ?" ) );
        assertEquals( "select  upper(name) from t", con.nativeSQL( "select {fn ucase(name)} from t" ) );
        assertEquals( "select  lower(name) from t", con.nativeSQL( "select {fn lcase(name)} from t" ) );
        // a comment comes through unchanged
        assertEquals( "select /*+ INDEX(t i) */ a from t where b = :1", con.nativeSQL( "select /*+ INDEX(t i) */ a from t where b = ?" ) );
        assertEquals( "select /**/ a from t where b = :1", con.nativeSQL( "select /**/ a from t where b = ?" ) );
        // the binds a statement already names are counted
        assertEquals( 2, new ParamParser( con, "begin :1 := f(:2); end;" ).getParameterCount() );
    }

    /**
     * A slash-star inside a literal starts no comment, so the placeholders after it are numbered
     * and counted.
     */
    @Test
    void commentStartInLiteral() throws Exception {
        OraConnection con = new OraConnection();
        String sql = "select a from t where c like '/*%' and d = ?";
        assertEquals( "select a from t where c like '/*%' and d = :1", con.nativeSQL( sql ) );
        assertEquals( 1, new ParamParser( con, sql ).getParameterCount() );
    }

    /**
     * The literal count of repeat may stand between blanks.
     */
    @Test
    void repeatCountWithBlanks() throws Exception {
        assertEquals( "select  'ab'||'ab'||'ab' from dual", new OraConnection().nativeSQL( "select {fn repeat('ab', 3 )} from dual" ) );
    }
}
