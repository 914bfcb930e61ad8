package com.inet.ora;

import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class handles result sets with TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY
 * and scrollable TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_UPDATABLE if possible.
 */
abstract public class ScrollableRowSet extends UpdatableResultSet implements ResultSet {

    /**
     * Get the raw bytes of a column.
     */
    final byte[] getColumnBytes(int columnIndex) throws SQLException {
        try {
            checkOpen();
            checkColumn(columnIndex);
            checkValidRow();

            // Each row is an Object[] of per-column byte arrays, and columnIndex is 1-based, so
            // column 1 sits at index 0.
            byte[] data = (byte[]) ((Object[]) (rows.elementAt(currentRow)))[columnIndex-1];
            // An empty byte array stands for SQL NULL, so null is returned and wasNull is set for
            // the following wasNull() call.
            if (data.length != 0) {
                wasNull = false;
            } else {
                wasNull = true;
                data = null;
            }

            return data;
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }

    /**
     * Determines the scroll type of this result set.
     *
     * @return the scroll type: finest support.
     */
    public int getType() {
        // All rows are read into memory at construction, so later changes made by others are not
        // seen.
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * Determines the concurrency of this ResultSet object.
     *
     * @return CONCUR_UPDATATABLE or CONCUR_READ_ONLY depending on the updates capability.
     */
    public int getConcurrency() {
        // Only the updatable constructor sets rowIds. Without them no row can be addressed in the
        // table, so the set is read-only; so is a set the constructor downgraded for want of a
        // table name.
        if (rowIds == null || resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) {
            return ResultSet.CONCUR_READ_ONLY;
        }

        return ResultSet.CONCUR_UPDATABLE;
    }

    // ************************************************
    // *************** Updates ************************
    // ************************************************

    /**
     * Updates the current row in the ResultSet. For each updated column value for the current row in the
     * ResultSet, updateRow will update the corresponding column value in the database. If updateRow
     * is invoked while the cursor is on the insert row, an SQLException will be thrown. If updateRow
     * is invoked before any of the new* methods for this row has been invoked, no update will occur
     * in the DB, and no exception will be thrown
     *
     * @throws SQLException if a database access error.
     */
    public void updateRow() throws SQLException {
        checkUpdatable();
        if (onInsertRow == true) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Cannot update row while standing on insertrow.");
        }
        checkValidRow();

        // check if we have changed something.
        if (pendingUpdates == null) {
            return;
        }

        // create the query.
        try {
            OraStringBuffer buff = new OraStringBuffer();
            int componentCount = pendingUpdates.length;
            Vector columnNames = new java.util.Vector();
            buff.append("update ").append(tableName).append(" set ");
            boolean firstSet = true;

            // Only columns with a pending value enter the SET list, in column order. The bind loop
            // walks the same order, so pending columns 0 and 2 give set "A" = ?,"C" = ? where
            // rowid=?.
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] != null) {
                    if (firstSet == false) {
                        buff.append(',');
                    } else {
                        firstSet = false;
                    }

                    // build the column names.
                    String columnName = columns.getColumnName(i);
                    columnNames.add(columnName);
                    // Quoted names match the column exactly as the metadata reports it, case
                    // included.
                    buff.append('\"').append(columnName).append("\" = ?");
                }
            }

            buff.append(" where rowid=?");
            OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(buff.toString());

            // bind the values.
            int paramRow=0;

            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                // Stream values are bound through the public setters together with their length,
                // and all other types go straight into the binding table.
                switch (pendingUpdates[i].type) {
                    case 9: // ascii stream
                        paramRow++;
                        ps.setAsciiStream(paramRow, (InputStream) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    case 10: // unicode stream
                        paramRow++;
                        ps.setUnicodeStream(paramRow, (InputStream) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    case 12: // character stream
                        paramRow++;
                        ps.setCharacterStream(paramRow, (Reader) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    default:
                        ps.bindings.setBinding(paramRow++, pendingUpdates[i]);
                        break;
                }

                // Each value is cleared once bound so it is not applied again.
                pendingUpdates[i] = null; // clear the update array.
            }

    		byte[] rowId = (byte[]) rowIds.elementAt(currentRow);
    		// With hibyte 0 this String constructor maps each byte to one char, so the rowid bytes
    		// pass through unchanged as text.
    		String rowIdStr = new String(rowId, 0, 0, rowId.length);

            // The rowid is the last parameter, after all SET values.
            paramRow++;
            ps.setString(paramRow, rowIdStr);

            // execute.
            try {
                ps.executeUpdate();
            } finally {
                ps.close();
            }

            // now reload the changed rows via their rowids.
            loadRowBytes(currentRow, columnNames, rowIdStr);
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }

    /**
     * Deletes the current row from the ResultSet and from the underlying database. This method
     * cannot be called when the cursor is on the insert row.
     *
     * @throws SQLException if database error or the cursor is on the insert row.
     */
    public void deleteRow() throws SQLException {
        checkUpdatable();

        if (onInsertRow == true) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Currently on insertrow.");
        }

        checkValidRow();

        // delete the row in the database.
        byte[] rowId = (byte[]) rowIds.elementAt(currentRow);
        Statement stmt = connection.createStatement();
        try {
            stmt.execute("delete from " + tableName + " where rowid ='" + connection.formatRowId(rowId, -1) + "'");
        } finally {
            stmt.close();
        }

        // remove the row from the local table.
        rows.removeElementAt(currentRow);
        // rows and rowIds are parallel by index, so both lose the same element.
        rowIds.removeElementAt(currentRow);
        rowCount--;

        // With no rows left, the cursor goes to -1, which checkValidRow rejects.
        if (rowCount == 0) {
            currentRow = -1;
            return;
        }

        // When the last row is deleted, the cursor moves onto the new last row. Otherwise the same
        // index now holds the following row. Five rows with cursor 4 become four rows with cursor
        // 3.
        if (currentRow == rowCount) {
            currentRow--;
        }
    }

    // ************************************************
    // ***************  private methods  **************
    // ************************************************

    ScrollableRowSet() {
        super();
    }

    /**
     * Creates a ScrollableRowSet.
     *
     * @param stmt         the statement executing the query.
     * @param columnBuffer the column information for the query fetched.
     * @throws SQLException on failure.
     */
    ScrollableRowSet(OraStatement2 stmt, ColumnBuffer columnBuffer, CachedStatement cst) throws SQLException {
        super(stmt, columnBuffer, cst);
        // All rows are read here, so rowCount is final once construction ends, apart from local
        // inserts and deletes.
        this.rows = fetchRows(); // fetch all rows at once.
    }

    /**
     * Creates a scrollable updatable ResultSet.
     *
     * @param stmt         the statement executing the query.
     * @param columnBuffer the column information for the query fetched.
     * @param rowIds       the vector with all the rowids matching the query.
     * @param sqlStr       the sql statement of the query.
     * @throws SQLException on failure.
     */
    ScrollableRowSet(OraStatement2 stmt, ColumnBuffer columnBuffer, CachedStatement cst,
                     Vector rowIds, String sqlStr) throws SQLException {
        this(stmt, columnBuffer, cst);
        // rowIds must stay index-aligned with rows, because update and delete use currentRow on
        // both.
        this.rowIds = rowIds;
        this.sqlText = sqlStr;

        // find the tablename for the result set.
        tableName = extractTableName(sqlStr);
        resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;

        // there is no tablename name, so downgrade the concurrency.
        if (tableName == null) {
            resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
            addWarning("Cannot determine tablename from statement. Downgrade to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY.");
        }
    }

    // Checks the current row if it is valid.
    private void checkValidRow()  throws SQLException {
        // currentRow is an index into rows, and -1 means there is no current row.
        if (((rowCount != 0) && (currentRow != -1)) && (currentRow < rows.size())) {
            return;
        }

        throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Not on a valid row. <" + currentRow + ">");
    }

    // get all the rows which are at the time of execution selected.
    private Vector fetchRows() throws SQLException {
        try {
            Vector rows = new Vector();
            long oracleMode = 32848L;

            // A one-element array serves as an out parameter, so the fetch call can hand back the
            // rows of each round trip.
            Vector newRows[] = new Vector[1];
            rowCount = 0;
            int localFetchSize = fetchSize;

            // rowCount grows by each batch at the end of every round, including the final batch
            // that reports eof.
            for (boolean eof = false; !eof; rowCount += newRows[0].size()) {
                // limit the fetch size until maxrows is reached.
                boolean limitReached = ((maxRows != 0) && (rowCount + fetchSize > maxRows));
                if (limitReached && ((localFetchSize = (maxRows - rowCount)) == 0)) {
                    break; // the maxrows limit is reached.
                }

                // mark the fetch limited by maxrows.
                if (limitReached) {
                    // Once set, this flag stays set for all later rounds.
                    oracleMode |= 0x80L;
                }

                // get the data; false means no more rows are available.
                eof = !connection.fetch(cached.getCursor(), columns, oracleMode, localFetchSize,
                                             newRows, maxFieldSize, queryMode);

                // append the rows.
                int fetchedRows = newRows[0].size();
                for (int i = 0; i < fetchedRows; i++) {
                    rows.addElement(newRows[0].elementAt(i));
                }
            }

            return rows;
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }

    /**
     * Inserts the pending values as a new row into the table. The rowid of the inserted row is
     * added to the rowids, and the inserted row is selected again by its rowid and appended to the
     * local rows.
     */
    final void applyInsert() throws SQLException {
        try {
            OraStringBuffer buff = new OraStringBuffer();
            int componentCount = pendingUpdates.length;
            boolean firstSet = true;
            java.util.Vector columnNames = new java.util.Vector();

            // build the insert statement
            buff.append("insert into ").append(tableName).append('(');
            // The column list and the placeholder list below are built from the same non-null
            // entries, so their counts match.
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] != null) {
                    if (firstSet != true) {
                        buff.append(',');
                    } else {
                        firstSet = false;
                    }

                    // build the column names.
                    String columnName = columns.getColumnName(i);
                    columnNames.addElement(columnName);
                    buff.append('\"').append(columnName).append('\"');
                }
            }

            buff.append(") values(");
            java.util.Vector lobValues = new java.util.Vector();
            firstSet = true;
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                if (!firstSet) {
                    buff.append(',');
                } else {
                    firstSet = false;
                }

                buff.append('?');

                lobValues.addElement("?");
            }
            buff.append(")");

            // get a statement and prepare all the lobs.
            OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(buff.toString());
            ps.paramMode = 1;
            ps.tableName = tableName;
            ps.lobColumns = columnNames;
            ps.lobValues = lobValues;

            // bind the new values.
            int paramRow = 0;
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                // Values go into the 0-based binding table in the same order as the column list.
                ps.bindings.setBinding(paramRow++, pendingUpdates[i]);

                pendingUpdates[i] = null; // clear the update array.
            }

            // execute it and get the last row added.
            byte[] oracleRowId;
            try {
                ps.executeUpdate();

                // now add to the scrollable resultset the new row.
                oracleRowId = ps.generatedKeyValue.getBytes();
            } finally {
                ps.close();
            }

            // The old size is the index of the appended rowid, so the cursor lands on the new row.
            currentRow = rowIds.size();
            rowIds.addElement(oracleRowId);
            rowCount++;

            // execute the statement and get the added row.
            buff.setLength(0); // clear the buffer for the next building operation.
            // The new row is read back in full, so values filled in by the database appear in the
            // local copy.
            buff.append("select ");
            for (int i = 0; i < columns.getColumnCount(); i++) {
                buff.append('\"').append(columns.getColumnName(i)).append('\"');
                if (i < columns.getColumnCount()-1) {
                    buff.append(',');
                }
            }

            buff.append(" from ").append(tableName).append(" where rowid = '").append(ps.generatedKeyValue.toString()).append('\'');

            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(buff.toString());
            // A select by one rowid yields at most one row, and element 0 of its buffered rows
            // becomes the new local row.
            rs.next();
            // Both rows and rowIds were appended at the end, so they stay aligned.
            rows.addElement(((OraResultSet2) rs).rows.elementAt(0));
            rs.close();
            stmt.close();
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }

    /**
     * Updates the changed columns of the current row in the table by its rowid and reloads the
     * changed values into the local row.
     */
    private void updateCurrentRow() throws SQLException {
        try {
            OraStringBuffer buff = new OraStringBuffer();
            int componentCount = pendingUpdates.length;
            java.util.Vector columnNames = new java.util.Vector();
            buff.append("update ").append(tableName).append(" set ");
            boolean firstSet = true;

            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] != null) {
                    if (firstSet == false) {
                        buff.append(',');
                    } else {
                        firstSet = false;
                    }

                    // build the column names.
                    String columnName = columns.getColumnName(i);
                    // The SET columns and the bind loop follow the same order, so each ? gets its
                    // value.
                    columnNames.add(columnName);
                    buff.append('\"').append(columnName).append("\" = ?");
                }
            }

            buff.append(" where rowid=?");
            OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(buff.toString());

            // bind the new values.
            int paramRow = 0;
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                switch (pendingUpdates[i].type) {
                    case 9: // ascii stream
                        paramRow++;
                        ps.setAsciiStream(paramRow, (InputStream) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    case 10: // unicode stream
                        paramRow++;
                        ps.setUnicodeStream(paramRow, (InputStream) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    case 12: // character stream
                        paramRow++;
                        ps.setCharacterStream(paramRow, (Reader) pendingUpdates[i].value, pendingUpdates[i].length);
                        break;
                    default:
                        ps.bindings.setBinding(paramRow++, pendingUpdates[i]);
                        break;
                }

                pendingUpdates[i] = null; // clear the update array.
            }

    		byte[] rowId = (byte[]) rowIds.elementAt(currentRow);
    		String rowIdStr = new String(rowId, 0, 0, rowId.length);

            paramRow++;
            ps.setString(paramRow, rowIdStr);
            ps.executeUpdate();
            ps.close();

            // now reload the changed rows via their rowids.
            loadRowBytes(currentRow, columnNames, rowIdStr);
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }
}
