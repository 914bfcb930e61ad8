package com.inet.ora;

import java.sql.NClob;

/**
 * An empty, writable NClob held in memory, as Connection.createNClob returns it.
 */
public class OraNClob extends OraClob implements NClob {

    OraNClob() {
        super();
    }
}
