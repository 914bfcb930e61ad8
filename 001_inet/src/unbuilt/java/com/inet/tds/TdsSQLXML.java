/*
 * Holds an XML value as one String and gives it out through the java.sql.SQLXML reading methods:
 * as text, as a character or byte stream, or as a parsed DOM, SAX or StAX source. The text can be
 * set once, by the constructor or by setString, and free clears it so that setString can fill it
 * again. getSource picks the kind of source from the requested class, and its DOM and StAX paths
 * set up their parsers not to resolve external entities.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * represents a XML for the encoding of java.sql.SQLXML
 */
public final class TdsSQLXML implements SQLXML {

  /**
   * Null means empty or freed; setString accepts a value only while this is null.
   */
  private String text = null;

  TdsSQLXML() {}

  /**
   * A non-null text here makes later setString calls fail.
   */
  TdsSQLXML(String text) {
    this.text = text;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#free()
   */
  public final void free() {
    this.text = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#getString()
   */
  public final String getString() {
    return text;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#setString(java.lang.String)
   */
  public final void setString(String value) throws SQLException {
    // Once set, the value cannot be replaced, only cleared with free; setting null on an empty
    // object leaves it empty.
    if (this.text != null) {
      throw TdsDriver.connectionFactory.newSqlException( null, "The SQLXML object is read-only as it contains data already", "S1000");
    }
    this.text = value;
  }

  @Override
  public final boolean equals(Object obj) {
    // Equality compares getString results, so this can equal another SQLXML type holding the same
    // text, and two empty objects are equal; a SQLException from the other object gives false.
    if (obj instanceof SQLXML) {
      SQLXML other = (SQLXML)obj;
      try {
        String value = getString();
        return value == null ? other.getString() == null : value.equals( other.getString());
      } catch (SQLException e) {
      }
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#getBinaryStream()
   */
  public final InputStream getBinaryStream() {
    // The bytes use the platform default charset, while the parsers read the text directly.
    return new ByteArrayInputStream( text.getBytes());
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#getCharacterStream()
   */
  public final Reader getCharacterStream() {
    // Each call makes a new reader over the current text, so every read starts from the beginning.
    return new StringReader( text);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#getSource(java.lang.Class)
   */
  public final Source getSource(Class sourceType) throws SQLException {
    // Each branch asks whether the requested class can receive that source type, so asking for
    // Source.class itself matches none and ends in the unsupported-type error.
    if (DOMSource.class.isAssignableFrom( sourceType)) {
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder b;
        b = dbf.newDocumentBuilder();
        Document doc = b.parse( new InputSource( getCharacterStream()));
        // The DOMSource holds the root element, not the Document node; any setup or parse failure,
        // malformed XML included, becomes a SQLException.
        return new DOMSource( doc.getDocumentElement());
      } catch (Exception e) {
        throw TdsDriver.connectionFactory.newSqlException( null, e);
      }
    } else if (SAXSource.class.isAssignableFrom( sourceType)) {
      // The SAX path builds no parser, so parsing and its entity settings are left to the code
      // that reads the source.
      InputSource input = new InputSource( getCharacterStream());
      return new SAXSource( input);
    } else if (StAXSource.class.isAssignableFrom( sourceType)) {
      try {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // A new StringReader is used here as well; both a stream error and a factory configuration
        // error are turned into SQLException.
        XMLStreamReader xsr = xif.createXMLStreamReader( new StringReader( text));
        return new StAXSource( xsr);
      } catch (XMLStreamException e) {
        throw TdsDriver.connectionFactory.newSqlException( null, e);
      } catch (FactoryConfigurationError e) {
        throw TdsDriver.connectionFactory.newSqlException( null, e);
      }
    }
    // Any other type ends here with SQLState S1000, and the message names the requested class and
    // the three supported ones.
    throw TdsDriver.connectionFactory.newSqlException( null, "Source type \"" + sourceType + "\" not supported. Only " + DOMSource.class.getSimpleName() + ", " + SAXSource.class.getSimpleName()
                                                             + " and " + StAXSource.class.getSimpleName() + " were supported", "S1000");
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#setBinaryStream()
   */
  public final OutputStream setBinaryStream() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#setCharacterStream()
   */
  public final Writer setCharacterStream() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.SQLXML#setResult(java.lang.Class)
   */
  public final Result setResult(Class resultType) {
    return null;
  }

}
