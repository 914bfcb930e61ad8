/*
 * Keeps the per-column description of a query result in parallel arrays that share one 0-based
 * index, running from 0 to columnCount - 1. A caller fills each slot through the setters after
 * construction and reads it back through the getters. Every indexed setter and getter first passes
 * its index through checkIndex, so a bad index becomes an SQLException rather than an
 * ArrayIndexOutOfBoundsException. findColumn maps a column name to that index, following the case
 * flag fixed at construction. Custom writeObject and readObject serialize the fields in one fixed
 * order, and the two methods must keep that order identical.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class ColumnBuffer implements Serializable
{
    /**
     * Fixed at construction; decides whether findColumn compares names with equals or with
     * equalsIgnoreCase.
     */
    private boolean caseSensitive;
    /**
     * Upper bound for checkIndex; each array below is allocated with exactly this length.
     */
    private int columnCount;
    private int[] types;
    private int[] precision;
    private int[] scale;
    private int[] displaySize;
    private int[] nullable;
    private int[] maxLength;
    private int[] flags;
    /**
     * One byte array per column; unlike typeName and schemaName, each entry starts as an empty
     * array rather than null.
     */
    private byte[][] rawData;
    private int[] charsetId;
    private int[] maxChars;
    private int[] csForm;
    private boolean[] signed;
    private int[] extra;
    private String[] columnName;
    private byte[][] typeName;
    private byte[][] schemaName;

    ColumnBuffer( boolean caseSensitive, int columnCount ) throws SQLException 
    {
        // Zero or negative counts are refused before any array is allocated, so a constructed
        // buffer has at least one column.
        if( columnCount <= 0 )
        {
            throw OraDriver.exceptionFactory.createError( new StringBuffer().append( "Invalid number of columns. <" ).append( columnCount ).append( ">" ).toString() );
        }
        this.caseSensitive = caseSensitive;
        this.columnCount = columnCount;
        types = new int[columnCount];
        precision = new int[columnCount];
        scale = new int[columnCount];
        displaySize = new int[columnCount];
        nullable = new int[columnCount];
        maxLength = new int[columnCount];
        flags = new int[columnCount];
        // new byte[columnCount][0] gives every column a zero-length array, so getRawData returns
        // an empty array, not null, for a column whose data was never set.
        rawData = new byte[columnCount][0];
        charsetId = new int[columnCount];
        maxChars = new int[columnCount];
        csForm = new int[columnCount];
        signed = new boolean[columnCount];
        extra = new int[columnCount];
        columnName = new String[columnCount];
        // Leaving the second dimension open keeps the typeName and schemaName entries null until
        // their setters run.
        typeName = new byte[columnCount][];
        schemaName = new byte[columnCount][];
    }
    
    final void setType( int i, int type ) throws SQLException
    {
        checkIndex( i );
        types[i] = type;
    }
    
    final void setPrecision( int i, int precision ) throws SQLException
    {
        checkIndex( i );
        this.precision[i] = precision;
    }
    
    final void setScale( int i, int scale ) throws SQLException
    {
        checkIndex( i );
        this.scale[i] = scale;
    }
    
    final void setDisplaySize( int i, int displaySize ) throws SQLException
    {
        checkIndex( i );
        this.displaySize[i] = displaySize;
    }
    
    final void setNullable( int i, int nullable ) throws SQLException
    {
        checkIndex( i );
        this.nullable[i] = nullable;
    }

    final void setMaxLength( int i, int maxLength ) throws SQLException
    {
        checkIndex( i );
        this.maxLength[i] = maxLength;
    }

    final void setFlags( int i, int flags ) throws SQLException
    {
        checkIndex( i );
        this.flags[i] = flags;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array are visible
     * through getRawData.
     */
    final void setRawData( int i, byte[] rawData ) throws SQLException 
    {
        checkIndex( i );
        this.rawData[i] = rawData;
    }
    
    final void setCharsetId( int i, int charsetId ) throws SQLException
    {
        checkIndex( i );
        this.charsetId[i] = charsetId;
    }

    final void setSigned( int i, boolean signed ) throws SQLException
    {
        checkIndex( i );
        this.signed[i] = signed;
    }
    
    final void setMaxChars( int i, int maxChars ) throws SQLException
    {
        checkIndex( i );
        this.maxChars[i] = maxChars;
    }
    
    final void setCsForm( int i, int csForm ) throws SQLException
    {
        checkIndex( i );
        this.csForm[i] = csForm;
    }
    
    final void setExtra( int i, int extra ) throws SQLException
    {
        checkIndex( i );
        this.extra[i] = extra;
    }
    
    final void setColumnName( int i, String columnName )  throws SQLException
    {
        checkIndex( i );
        this.columnName[i] = columnName;
    }
    
    final void setTypeName( int i, byte[] typeName ) throws SQLException
    {
        checkIndex( i );
        this.typeName[i] = typeName;
    }
    
    final void setSchemaName( int i, byte[] schemaName ) throws SQLException
    {
        checkIndex( i );
        this.schemaName[i] = schemaName;
    }
    
    final int getType( int i ) throws SQLException
    {
        checkIndex( i );
        return types[i];
    }
    
    final int getScale( int i ) throws SQLException
    {
        checkIndex( i );
        return scale[i];
    }
    
    final int getDisplaySize( int i ) throws SQLException
    {
        checkIndex( i );
        return displaySize[i];
    }
    
    final int getNullable( int i )  throws SQLException
    {
         checkIndex( i );
         return nullable[i];
    }
    
    final byte[] getRawData( int i ) throws SQLException 
    {
        checkIndex( i );
         return rawData[i];
    }
    
    final int getCharsetId( int i ) throws SQLException
    {
        checkIndex( i );
        return charsetId[i];
    }
    
    final int getMaxChars( int i )  throws SQLException
    {
         checkIndex( i );
         return maxChars[i];
    }
    
    final int getCsForm( int i ) throws SQLException
    {
        checkIndex( i );
        return csForm[i];
    }
    
    final boolean isSigned( int i ) throws SQLException
    {
        checkIndex( i );
        return signed[i];
    }
    
    final String getColumnName( int i )  throws SQLException
    {
         checkIndex( i );
         return columnName[i];
    }
    
    final byte[] getTypeName( int i ) throws SQLException
    {
        checkIndex( i );
        return typeName[i];
    }
    
    final byte[] getSchemaName( int i ) throws SQLException
    {
        checkIndex( i );
        return schemaName[i];
    }
    
    
    private void checkIndex( int i ) throws SQLException
    {
        // Valid indexes run from 0 to columnCount - 1. The message adds 1 to show the caller's
        // 1-based column number, so index 3 on a three-column buffer is reported as <4>.
        if( i < 0 || i >= columnCount )
        {
            throw OraDriver.exceptionFactory.createError( new StringBuffer().append( "Invalid column index. <" ).append( i+1 ).append( ">" ).toString() );
        }
    }
    
    /**
     * Scans the names in order and returns the first matching index, so with duplicate names the
     * lowest index wins; -1 means no column matched. The loop bound is the array length, which
     * equals columnCount after construction.
     */
    final int findColumn( String columnName )
    {
        int len = this.columnName.length;
        for( int j = 0; j < len; j++)
        {
            // The case flag is tested for each column; for example, with caseSensitive false,
            // "NAME" matches a column stored as "name".
            if( caseSensitive )
            {
                if( this.columnName[j].equals( columnName ) )
                {
                    return j;
                }
            }
            else
            {
                if( this.columnName[j].equalsIgnoreCase( columnName ) )
                {
                    return j;
                }
            }
        }
        return -1;
    }
    
    final int getColumnCount()
    {
        return columnCount;
    }
 
    /**
     * Writes the two scalars first and then the arrays. rawData goes last even though it is
     * declared earlier, and readObject depends on exactly this order.
     */
    private void writeObject( ObjectOutputStream o ) throws IOException
    {
        o.writeBoolean( caseSensitive );
        o.writeInt( columnCount );
        o.writeObject( types );
        o.writeObject( precision );
        o.writeObject( scale );
        o.writeObject( displaySize );
        o.writeObject( nullable );
        o.writeObject( maxLength );
        o.writeObject( flags );
        o.writeObject( charsetId );
        o.writeObject( maxChars );
        o.writeObject( csForm );
        o.writeObject( signed );
        o.writeObject( extra );
        o.writeObject( columnName );
        o.writeObject( typeName );
        o.writeObject( schemaName );
        o.writeObject( rawData );
        // Flushing pushes the buffered bytes to the underlying stream once the whole buffer has
        // been written.
        o.flush();
    }

    /**
     * Reads the fields back in the order writeObject produced them. Reordering only one of the two
     * methods would assign arrays to the wrong fields or fail with a ClassCastException.
     */
    private void readObject( ObjectInputStream o ) throws IOException, ClassNotFoundException
    {
        caseSensitive = o.readBoolean();
        columnCount = o.readInt();
        types = (int[]) o.readObject();
        precision = (int[]) o.readObject();
        scale = (int[]) o.readObject();
        displaySize = (int[]) o.readObject();
        nullable = (int[]) o.readObject();
        maxLength = (int[]) o.readObject();
        flags = (int[]) o.readObject();
        charsetId = (int[]) o.readObject();
        maxChars = (int[]) o.readObject();
        csForm = (int[]) o.readObject();
        signed = (boolean[]) o.readObject();
        extra = (int[]) o.readObject();
        columnName = (String[]) o.readObject();
        typeName = (byte[][]) o.readObject();
        schemaName = (byte[][]) o.readObject();
        rawData = (byte[][]) o.readObject();
    }
}
