package com.inet.tds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Creates a TdsDataSource from a JNDI Reference. The class name is stored in
 * the references created by TdsDataSource.getReference().
 *
 * @see javax.naming.spi.ObjectFactory
 */
public class f implements ObjectFactory {
  
  /**
   * Create a new default ObjectFactory
   */
  public f() {   
  }
  
  /**
   * Creates the DataSource class of the reference and sets all addresses
   * of the reference as properties. The JNDI name is taken from the context and name.
   */
  public Object getObjectInstance( Object obj, Name name, Context context, Hashtable env ) throws Exception {
    Reference ref = (Reference) obj;
    // The class named in the reference is created by its no-argument constructor and must be a
    // TdsDataSource, otherwise the cast throws.
    TdsDataSource source =
      (TdsDataSource) Class.forName( ref.getClassName() ).newInstance();

    java.util.Enumeration en = ref.getAll();
    while( en.hasMoreElements() ) {
      RefAddr ra = (RefAddr) en.nextElement();
      // loginTimeout is a field, not a property, so it is set directly rather than through
      // setProperty.
      if( "loginTimeout".equals( ra.getType() ) ) {
        source.setLoginTimeout( Integer.parseInt( (String)ra.getContent() ) );
        continue;
      }
      String value = (String) ra.getContent();
      // setProperty maps names and parses "mode"; addresses with null content are skipped.
      if( value != null )
        source.setProperty( ra.getType(), value );
    }

    // The JNDI name is set only after all properties, because each setProperty call clears
    // cachedConnectionString; if the namespace name cannot be read, the name alone is used.
    try {
      String ns = null;
      try {
        ns = context.getNameInNamespace();
      } catch( Throwable e ) {
      }
      if( ns != null && name != null )
        source.cachedConnectionString = ns+'/'+name.toString();
      else if( name != null )
        source.cachedConnectionString = name.toString();
      else if( ns != null )
        source.cachedConnectionString = ns;
    } catch( Throwable e ) {
    }
    return source;
  }
  
}
