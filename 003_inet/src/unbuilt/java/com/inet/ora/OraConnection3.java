/*
 * Concrete connection class that adds nothing to OraConnection2; both constructors simply defer to
 * the parent's.
 */
package com.inet.ora;

import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

public final class OraConnection3 extends OraConnection2 {
    OraConnection3() {
    }

    OraConnection3(OraDriver driver, Properties properties, Socket socket) throws SQLException {
        super(driver, properties, socket);
    }
}
