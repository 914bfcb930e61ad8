package com.inet.tds;

import java.util.Properties;

/**
 * <p>
 * This represents a connection to the TDS database. It is based on TdsConnection3.
 * </p>
 * 
 */
final class TdsConnection extends TdsConnection3{

   /**
    * Creates a new instance and initilaizes it.
    * @param driver the driver
    */
   TdsConnection(TdsDriver driver) {
      // All setup happens in TdsConnection3; this class adds no state or behavior of its own.
      super( driver );
   }
   
   /**
    * Create a new connection to the server
    * 
    * @param socket  the connected socket
    * @param props the properties to use
    * @param driver the driver
    */
   TdsConnection( TdsSocket socket, Properties props, TdsDriver driver){
       // Passes the connected socket and properties unchanged to TdsConnection3.
       super(socket, props, driver);
   }
   

}
