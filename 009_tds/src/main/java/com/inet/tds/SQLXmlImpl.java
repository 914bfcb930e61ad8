package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * <p> Implementation of SQLXML interface. Currently only String are supported.
 */

public class  SQLXmlImpl implements SQLXML {


    //inner data representation
    private String data = null;

    /**Default constructor */
    SQLXmlImpl() {
        //nothing to do here
    }

    /**@param data the string this object needs to parse/represent */
    SQLXmlImpl(String data) {
        // The string is kept as given. Parsing happens only when a Source is requested.
        this.data = data;
    }

    /**<p> This method is set to allow an SQLXML object instance to explicitly
     * release its resources. Allows DBMS to reuse the resources for the SQLXML
     * object as the SQLXML object is no longer in use. */
    public void free()
    {
      // After free, getString returns null and setString accepts a new value again.
      data=null;
    }

    /**<p> This method sets specified String (<code>value</code>) in the SQLXML object.
     *
     * @throws SQLException if this object already contains data.
     */
    public void setString(String value) throws SQLException {
        // The content is write-once. setString succeeds only while no data is held, that is, after
        // the no-arg constructor or after free.
        if (data != null) {
            throw TdsDriver.factory.createException(null, "The SQLXML object is read-only as it contains data already", "S1000");
        } else {
            data = value;
        }
    }

    public String toString() {
        // String.valueOf renders null content as "null" instead of throwing.
        return String.valueOf(data);
    }

    public boolean equals(Object obj) {
        if (obj instanceof SQLXML) {
            SQLXML other = (SQLXML) obj;
            try {
                // Content is compared against any SQLXML implementation. A SQLException from the
                // other object counts as unequal.
                return java.util.Objects.equals(getString(), other.getString());
            } catch (SQLException e) {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }

    public InputStream getBinaryStream() {
      // getBytes without a charset uses the platform default encoding. The DOM and SAX sources
      // read the characters instead.
      return new ByteArrayInputStream(data.getBytes());
    }

    public Reader getCharacterStream() {
      return new StringReader(data);
    }

    public String getString() {
      return data;
    }

    public OutputStream setBinaryStream() throws SQLFeatureNotSupportedException {
      // Content can only be supplied through setString or the constructor, never through streams.
      throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();

    }

    public Source getSource(Class sourceClass) throws SQLException {
      // Each branch accepts the named Source class or a subclass of it. The branches are checked
      // in the order DOM, SAX, StAX.
      if (sourceClass == null) {
        sourceClass = DOMSource.class;
      }
      if (DOMSource.class.isAssignableFrom(sourceClass)) {
        try {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // do not resolve external entities or external DTDs
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          factory.setExpandEntityReferences(false);
          DocumentBuilder builder = factory.newDocumentBuilder();
          Document dom = builder.parse(new InputSource(getCharacterStream()));
          return new DOMSource(dom.getDocumentElement());
        } catch (Exception e) {
          throw TdsDriver.factory.createException(null, e);
        }
      } else if (SAXSource.class.isAssignableFrom(sourceClass)) {
        // Nothing is parsed here. Malformed XML only surfaces when the consumer reads the SAX
        // source.
        return new SAXSource(new InputSource(getCharacterStream()));
      } else if (StAXSource.class.isAssignableFrom(sourceClass)) {
        try {
          XMLInputFactory inputFactory = XMLInputFactory.newInstance();
          // do not resolve external entities
          inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
          // StAX reads the string directly, so no byte encoding is involved on this path.
          return new StAXSource(inputFactory.createXMLStreamReader(new StringReader(data)));
        } catch (XMLStreamException e) {
          throw TdsDriver.factory.createException(null, e);
        } catch (FactoryConfigurationError e) {
          throw TdsDriver.factory.createException(null, e);
        }
      }
      throw TdsDriver.factory.createException(null, "Source type \"" + sourceClass + "\" not supported. Only DOMSource, SAXSource and StAXSource were supported", "S1000");
    }

    public Result setResult(Class resultClass) throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
    }
}
