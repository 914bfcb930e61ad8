package com.inet.tds;

import java.sql.ResultSetMetaData;

/**
 * Information about the types and properties of the columns in a result set.
 */
class TdsResultSetMetaData extends ColumnInfo implements ResultSetMetaData{

    /**
     * Statement and result set are handed to ColumnInfo, which supplies all column details.
     */
    TdsResultSetMetaData( TdsStatement st, TdsResultSet rs ){
        super( st, rs );
    }

}
