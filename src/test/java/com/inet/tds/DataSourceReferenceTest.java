/*
 * Sends each of the driver's data sources through its JNDI Reference and back.
 * NamingManager.getObjectInstance rebuilds the object with the factory that the Reference names.
 * configure fills every setting that the Reference has to carry, so equality after the trip shows
 * that none was lost. A name passed at lookup makes the rebuilt object differ from the original
 * until any setter runs.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;

/**
 * A data source stored in JNDI as its Reference comes back through the object factory the Reference names.
 */
class DataSourceReferenceTest {

    private static TdsDataSource dataSource() {
        return configure( new TdsDataSource() );
    }

    /**
     * Takes the data source to fill and returns it, so each subclass keeps its own type through
     * the round trip.
     */
    private static TdsDataSource configure( TdsDataSource ds ) {
        ds.setServerName( "dbhost" );
        ds.setInstanceName( "sql1" );
        ds.setPortNumber( 1499 );
        ds.setDatabaseName( "sales" );
        ds.setUser( "sa" );
        ds.setPassword( "secret" );
        ds.setAppname( "Reports" );
        ds.setMode( TdsDataSource.MODE_SQLSERVER_70_ASCII );
        ds.setLoginTimeout( 7 );
        return ds;
    }

    @Test
    void referenceTurnsBackIntoAnEqualDataSource() throws Exception {
        // The last entry is the pool package's class with the same simple name, so the loop checks
        // that the exact class comes back, not only the settings.
        TdsDataSource[] kinds = { new TdsDataSource(), new PDataSource(), new XDataSource(), new DTCDataSource(), new com.inet.pool.PDataSource() };
        for( TdsDataSource kind : kinds ) {
            TdsDataSource ds = configure( kind );
            Object back = NamingManager.getObjectInstance( ds.getReference(), null, null, null );
            assertEquals( ds.getClass(), back.getClass() );
            assertEquals( ds, back );
        }
    }

    @Test
    void theJndiNameIsPartOfTheRestoredDataSourceUntilASettingChanges() throws Exception {
        TdsDataSource ds = dataSource();
        Reference ref = ds.getReference();
        TdsDataSource named = (TdsDataSource)NamingManager.getObjectInstance( ref, new CompositeName( "jdbc/sales" ), null, null );
        assertNotEquals( ds, named );
        assertEquals( named, NamingManager.getObjectInstance( ref, new CompositeName( "jdbc/sales" ), null, null ) );
        // Setting the database name it already had is enough to drop the JNDI name, after which
        // the object equals the unnamed original again.
        named.setDatabaseName( "sales" );
        assertEquals( ds, named );
    }
}
