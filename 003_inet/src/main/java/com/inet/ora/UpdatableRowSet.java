package com.inet.ora;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class handles scrollable result sets (TYPE_SCROLL_SENSITIVE) with concurrency set either
 * to ResultSet.CONCUR_UPDATABLE or ResultSet.CONCUR_READ_ONLY.
 */
abstract public class UpdatableRowSet extends UpdatableResultSet implements ResultSet {

    private OraPreparedStatement2 preparedStatement = null;

    // we read with a fetchsize.
    private int windowStart = -1; // start in fetch.
    /**
     * windowStart and windowEnd are inclusive indexes into rowIds for the loaded window; -1 means
     * nothing is loaded yet.
     */
    private int windowEnd = -1; // end in fetch.
    private static int DIRECTION_FORWARD = 1;
    private static int DIRECTION_REVERSE = 2;
    private int direction = DIRECTION_FORWARD;
    private int rowOffset = 0;
    /**
     * rowOffset is the cursor's index in rows at load time, and windowBaseRow is the cursor at
     * that time. Row r is found at r - windowBaseRow + rowOffset, which equals r - windowStart.
     */
    private int windowBaseRow = 0;
    /**
     * The number of parameters of the original query, which come before the rowid placeholders in
     * the row statement.
     */
    private int hiddenColumnCount = 0;
    private boolean windowLoaded = false;
    private boolean needsRefetch = false;

    /**
     * Hint to set the fetch size. This method is not supported be result sets with TYPE_SCROLL_SENSITIVE.
     *
     * @param size   NOT USED.
     */
    public void setFetchSize(int size) { }

    public void close() {
        super.close();
        // The row statement is created by this set and closed with it.
        if (this.preparedStatement != null) {
            this.preparedStatement.close();
        }
    }

    // ************************************************
    // ***************  private methods  **************
    // ************************************************

    /**
     * Get the raw bytes of a column. The rows around the current row are reloaded by their rowids
     * when the current row is outside the loaded window.
     */
    final byte[] getColumnBytes(int columnIndex) throws SQLException {
        if (this.rowIds.size() == 0) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "No rows available.");
        }

        if (isBeforeFirst() || isAfterLast()) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Not on a valid row.");
        }

        // check if we need to move in the window of the rows.
        if ((currentRow > windowEnd) || (currentRow < windowStart) || (!windowLoaded) || needsRefetch) {
            int rowIdsSize = rowIds.size();
            // now make a select from the rowids.
            if (currentRow > previousRow) {
                direction = DIRECTION_FORWARD;
            } else {
                direction = DIRECTION_REVERSE;
            }

            if (direction == DIRECTION_FORWARD) {
                // forward row.
                windowEnd = currentRow + fetchSize - 1;
                if (windowEnd > (rowIdsSize-1)) {
                    windowEnd = rowIdsSize-1;
                }

                windowStart = windowEnd - fetchSize + 1;
                if (windowStart < 0) {
                    windowStart = 0;
                }
            } else {
                // reverse row.
                windowStart = currentRow - fetchSize + 1;
                if (windowStart < 0) {
                    windowStart = 0;
                }

                windowEnd = windowStart + fetchSize - 1;
                if (windowEnd > (rowIdsSize-1)) {
                    windowEnd = rowIdsSize-1;
                }
            }

            rowOffset = currentRow - windowStart;
            windowBaseRow = currentRow;

            // bind the rowids of the window.
            for (int i = 0; i < fetchSize; i++) {
                if (i < rowIdsSize) {
                    preparedStatement.bindings.setParam(Math.min(rowIdsSize, fetchSize)-i+hiddenColumnCount-1, 6, rowIds.elementAt(windowStart+i),
                            0, 11, 0);
                } else {
                    preparedStatement.bindings.setParam(i+hiddenColumnCount, 6, null, 0, 11, 0);
                }
            }

            OraResultSet2 rsWindow = (OraResultSet2) preparedStatement.executeQuery();
            rsWindow.next();
            // rows is allocated once and cleared on every reload.
            if (this.rows == null) {
                // allocate a vector at once not more.
                rows = new Vector(fetchSize);
            }

            // get the new data.
            rows.clear();

            // set up the new array for the new fetch size.
            int copyCount = Math.min(rowIds.size() - windowStart, fetchSize);
            int fetchedRows = rsWindow.rows.size();

            // now do fetchsize copies.
            for (int i = 0; i < copyCount; i++) {
                byte[] rowId = (byte[]) rowIds.elementAt(windowStart + i);

                // simple case same order.
                Object[] data = null;
                // Fast path for when the row for rowid i came back at position i.
                if (i < fetchedRows) {
                    data = (Object[]) rsWindow.rows.get(i);
                    // The last column of each fetched row holds its rowid. Matching on it ties
                    // fetched data to the rowid it belongs to.
                    byte[] confirm = (byte[]) data[data.length - 1];
                    if (OraConnection2.rowIdEquals(rowId, confirm)) {
                        rows.add(data);
                        continue;
                    }
                }

                // complex case different order. Find the data within the fetched rows.
                boolean found = false;
                for (int j = 0; j < fetchedRows; j++) {
                    data = (Object[]) rsWindow.rows.get(j);
                    byte[] confirm = (byte[]) data[data.length - 1];
                    if (OraConnection2.rowIdEquals(rowId, confirm)) {
                        rows.add(data);
                        found = true;
                        break;
                    }
                }

                // A rowid with no matching fetched row is dropped from rowIds. i and copyCount
                // step back so the rowid that moved into this index is tried next, which keeps
                // rows aligned with the window.
                if (!found) {
                    /*
                     * The row id was not found.
                     * Probably the row was deleted by another connection.
                     * Just remove this rowid.
                     */
                    rowIds.removeElementAt(windowStart + i);
                    copyCount--;
                    i--;
                }
            }

            rsWindow.close();
            windowLoaded = true;
            needsRefetch = false;
        }

        // Maps the cursor to its index in rows, which holds only the window. For example,
        // windowStart 15 and cursor 20 give 20 - windowBaseRow + rowOffset = 5.
        int internalRow = (currentRow - windowBaseRow) + rowOffset;

        byte[] data;
        // If rowids were dropped during the reload, the window holds fewer rows than expected and
        // the cursor can point past them. This is reported with SQLState 01001.
        if (internalRow >= rows.size()) {
            throw OraDriver.exceptionFactory.createConnectionStateError(connection, "Current row was deleted.", "01001");
        }

        data = (byte[]) ((Object[]) (rows.elementAt(internalRow)))[columnIndex-1];

        if (data.length != 0) {
            wasNull = false;
        } else {
            wasNull = true;
            data = null;
        }

        return data;
    }

    /**
     * The row count follows rowIds, which shrink on delete and grow on insert, while rows holds
     * only the window.
     */
    final int getRowCount() {
        // special implementation for scrollable result sets.
        return rowIds.size();
    }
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
        checkValidRow();

        if (onInsertRow) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Cannot update row while standing on insertrow.");
        }

        // check if we have changed something.
        if (pendingUpdates == null) {
            return;
        }

        // create the query.
        try {
            OraStringBuffer buff = new OraStringBuffer();
            Vector columnValues = new Vector();
            int componentCount = pendingUpdates.length;
            Vector columnNames = new Vector();

            buff.append("update ").append(tableName).append(" set ");
            boolean firstSet = true;

            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    continue;
                }

                if (!firstSet) {
                    buff.append(',');
                }
                firstSet = false;

                // build the column names.
                columnValues.addElement(new Integer(i+1));
                String columnName = columns.getColumnName(i);
                columnNames.add(columnName);
                buff.append('\"').append(columnName).append("\"=?");
            }

            buff.append(" where rowid=?");

            byte[] rowId = (byte[]) rowIds.elementAt(currentRow);
            // With hibyte 0 this String constructor maps each byte to one char, so the rowid bytes
            // pass through unchanged as text.
            String rowIdStr = new String(rowId, 0, 0, rowId.length);
            OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(buff.toString());

            // bind the values.
            int paramRow = 0;

            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                ps.bindings.setBinding(paramRow++, pendingUpdates[i]);
                pendingUpdates[i] = null; // clear the update array.
            }

            // paramRow now equals the number of SET values, so the rowid goes into the next
            // 1-based parameter; two changed columns put it at 3.
            ps.setString(paramRow+1, rowIdStr);

            // execute.
            try {
                ps.executeUpdate();
            } finally {
                ps.close();
            }

            // now reload the changed rows via their rowids.
            loadRowBytes(currentRow - windowBaseRow + rowOffset, columnNames, rowIdStr);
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

        if (onInsertRow) {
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
        this.rowIds.removeElementAt(this.currentRow);
        // The cursor steps back so that moving forward lands on the row after the deleted one;
        // delete at 7 leaves the cursor at 6. Window indexes have shifted, so a reload is forced.
        this.currentRow--;
        this.needsRefetch = true;
    }

    /**
     * Creates an UpdatableRowSet.
     *
     * @param stmt         the statement executing the query.
     * @param columnBuffer the column information for the query fetched.
     * @param rowIds       a vector with all the row ids.
     * @param sqlStr       the sql statement of the query.
     * @throws SQLException on failure.
     */
    UpdatableRowSet(OraStatement2 stmt, ColumnBuffer columnBuffer, CachedStatement cst,
                    Vector rowIds, String sqlStr, boolean isUpdatable, ParamParser pParams) throws SQLException {
        super(stmt, columnBuffer, cst);
        // fetchSize is capped because the row statement gets one placeholder per window row.
        if (this.fetchSize > 64) { // only reasonable number of rows are allowed.
            this.fetchSize = 64;
        }

        // find the tablename for the result set.
        resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
        if (isUpdatable) {
            tableName = extractTableName(sqlStr);
            if (tableName != null) {
                resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
            } else {
                // there is no tablename name, so downgrade the concurrency.
                addWarning("Cannot determine tablename from statement. Downgrade to ResultSet." +
                           "TYPE_SCROLL_SENSITIVE / ResultSet.CONCUR_READ_ONLY.");
                resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
            }
        } else {
            resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        }

        this.rowIds = rowIds;
        this.sqlText = sqlStr;

        // prepare the statement which reloads a window of rows by their rowids.
        this.preparedStatement = prepareRowStatement(sqlStr, pParams);
    }

    /**
     * Inserts the pending values as a new row into the table. The rowid of the inserted row is
     * added to the rowids and the rows are marked to be fetched again.
     */
    final void applyInsert() throws SQLException {
        // create the query.
        try {
            OraStringBuffer buff = new OraStringBuffer();
            int componentCount = pendingUpdates.length;
            java.util.Vector columnNames = new java.util.Vector();

            // build the insert statement
            buff.append("insert into ").append(tableName).append("( ");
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
                    columnNames.add(columnName);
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

            // The cursor moves onto the appended rowid. Its data is read on the next
            // getColumnBytes because needsRefetch is set.
            currentRow = rowIds.size();
            rowIds.addElement(oracleRowId);
            this.needsRefetch = true;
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
            java.util.Vector columnValues = new java.util.Vector();
            java.util.Vector columnNames = new java.util.Vector();

            buff.append("update ").append(tableName).append(" set ");
            boolean firstSet = true;

            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] != null) {
                    if (firstSet == false) {
                        buff.append(',');
                    }

                    firstSet = false;

                    // build the column names.
                    columnValues.addElement(new Integer(i+1));
                    String columnName = columns.getColumnName(i);
                    columnNames.add(columnName);
                    buff.append('\"').append(columnName).append("\"=?");
                }
            }

            buff.append(" where rowid=?");
            byte[] rowId = (byte[]) rowIds.elementAt(currentRow);
            String rowIdStr = new String(rowId, 0, 0, rowId.length);
            OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(buff.toString());

            // bind the new values.
            int paramRow = 0;
            for (int i = 0; i < componentCount; i++) {
                if (pendingUpdates[i] == null) {
                    // no update for this column.
                    continue;
                }

                ps.bindings.setBinding(paramRow++, pendingUpdates[i]);
                pendingUpdates[i] = null; // clear the update array.
            }

            // paramRow equals the number of SET values, so the rowid is bound to the following
            // 1-based parameter.
            ps.setString(paramRow+1, rowIdStr);
            ps.executeUpdate();
            ps.close();

            // now reload the changed rows via their rowids.
            loadRowBytes(currentRow - windowBaseRow + rowOffset, columnNames, rowIdStr);
        } catch (Throwable ex) {
            throw OraDriver.exceptionFactory.createConnectionError(connection, ex);
        }
    }

    /**
     * Builds "<row query> where rowid in(?,?,...)" with one placeholder per window row; fetchSize
     * 3 gives in(?,?,?).
     */
    private OraPreparedStatement2 prepareRowStatement(String sql, ParamParser pParams) throws SQLException {
        OraStringBuffer query = OraStatement2.buildRowIdQuery(connection, sql, true, null);
        query.append(" where rowid in(?");
        for (int i = 1; i < this.fetchSize; i++) {
            query.append(",?");
        }
        query.append(')');

        OraPreparedStatement2 ps = (OraPreparedStatement2) connection.prepareStatement(query.toString());
        ps.setFetchSize(this.fetchSize);
        ps.setMaxFieldSize(maxFieldSize);
        ps.setMaxRows(maxRows);
        if (pParams != null) {
            // Parameters beyond the fetchSize rowid placeholders belong to the original query.
            // They come first, and their values are copied from pParams.
            hiddenColumnCount = ps.bindings.paramCount - this.fetchSize; // search out the hidden columns in parameters.
            for (int i = 0; i < hiddenColumnCount; i++) {
                ps.bindings.params[i] = pParams.params[i];
            }
        }

        return ps;
    }

    /**
     * Only before-first and after-last positions are rejected here; whether the row is present is
     * checked when data is read.
     */
    final void checkValidRow()  throws SQLException {
        if (isBeforeFirst() || isAfterLast()) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Not on a valid row.");
        }
    }
}
