package com.inet.ora;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * A factory class to support JNDI. This class can be used to create OraDataSource objects if a naming service is
 * available.
 */
public class OraDataSourceFactory implements ObjectFactory
{

  /**
   * Creates an object instance using the name and naming context to get
   * the information to create the OraDataSource object.
   *
   * @param obj
   *            an obj instance of Reference that contains all information to restore the datasource
   * @param name
   *            the jndi name of the datasource
   * @param nameCtx
   *            the context of the jndi server
   * @param env
   *            the environment, not used
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // obj must be a Reference naming an OraDataSource class with an accessible no-arg constructor;
    // otherwise a cast or reflection exception is thrown.
    Reference ref = (Reference)obj;
    OraDataSource ds = (OraDataSource)Class.forName(ref.getClassName()).newInstance();
    Enumeration e = ref.getAll();
    while (e.hasMoreElements())
    {
      RefAddr ra = (RefAddr)e.nextElement();
      // Every address content is cast to String.
      ds.setProperty(ra.getType(), (String)ra.getContent());
    }

    // get name
    try
    {
      String context = null;
      try
      {
        // A failing lookup just leaves context null.
        context = nameCtx.getNameInNamespace();
      }
      catch (Throwable t)
      {
      }
      // cachedUrl becomes "context/name", or whichever part exists; with neither it is left
      // unchanged.
      if ((context != null) && (name != null))
      {
        ds.cachedUrl = context + '/' + name.toString();
      }
      else if (name != null)
      {
        ds.cachedUrl = name.toString();
      }
      else if (context != null)
      {
        ds.cachedUrl = context;
      }
    }
    catch (Throwable e2)
    {
    }
    // Errors while building the name are ignored; the datasource is returned regardless.
    return ds;
  }
}
