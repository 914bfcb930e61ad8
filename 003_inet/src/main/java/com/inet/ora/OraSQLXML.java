/*
 * Holds an XML document as a String and exposes it through the SQLXML interface as text, streams
 * or parsed sources. The data arrives either through the constructor or through setString, which
 * accepts a value only while none is held. free clears the text, after which setString works
 * again. getSource builds a DOM, SAX or StAX source over the same text, each with external entity
 * handling switched off in its factory.
 */
package com.inet.ora;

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
import javax.xml.parsers.SAXParserFactory;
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
import org.xml.sax.XMLReader;

public class OraSQLXML implements SQLXML
{
    /**
     * Null means empty: setString is allowed and getString returns null.
     */
    private String xmlData = null;

    OraSQLXML()
    {
    }

    OraSQLXML( String xmlData )
    {
        this.xmlData = xmlData;
    }

    /**
     * {@inheritDoc}
     */
    public void free()
    {
        this.xmlData = null;
    }

    /**
     * {@inheritDoc}
     */
    public String getString()
    {
        return xmlData;
    }

    /**
     * {@inheritDoc}
     */
    public void setString( String value ) throws SQLException
    {
        // For example, an object built from a result set value already holds data, so setString
        // throws, while one built with the no-argument constructor accepts its first non-null
        // value.
        if( this.xmlData != null )
        {
            throw OraDriver.exceptionFactory.createErrorWithState("The SQLXML object is read-only as it contains data already", "S1000");
        }
        this.xmlData = value;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj )
    {
        if( obj instanceof SQLXML )
        {
            SQLXML xmlObj = (SQLXML) obj;
            try
            {
                // Compares the text with Objects.equals, so two SQLXML objects that both hold null
                // are equal; a getString failure on the other object yields false.
                return java.util.Objects.equals( getString(), xmlObj.getString() );
            }
            catch( SQLException e )
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public InputStream getBinaryStream()
    {
        // String.getBytes() encodes with the platform default charset.
        return new ByteArrayInputStream( xmlData.getBytes() );
    }

    public Reader getCharacterStream()
    {
        // Returns a fresh reader on each call, so every caller, including getSource, reads from
        // the start.
        return new StringReader( xmlData );
    }

    public Writer setCharacterStream()
    {
        return null;
    }

    public Source getSource( Class sourceClass ) throws SQLException
    {
        // A null class is treated as a request for a DOMSource.
        if( sourceClass == null || DOMSource.class.isAssignableFrom( sourceClass ) )
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or load external DTDs
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
                DocumentBuilder b = factory.newDocumentBuilder();
                Document d = b.parse( new InputSource( getCharacterStream() ) );
                // The source wraps the root element, not the Document node.
                return new DOMSource(d.getDocumentElement());
            }
            catch( Exception e )
            {
                // Factory configuration and parse errors are wrapped as connection errors without
                // a connection.
                throw OraDriver.exceptionFactory.createConnectionError(null, e);
            }
        }
        else if (SAXSource.class.isAssignableFrom(sourceClass))
        {
            try
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // do not resolve external entities or load external DTDs
                spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                spf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
                XMLReader reader = spf.newSAXParser().getXMLReader();
                // Nothing is parsed here; the reader parses the text only when the consumer uses
                // the SAXSource.
                return new SAXSource( reader, new InputSource( getCharacterStream() ) );
            }
            catch( Exception e )
            {
                throw OraDriver.exceptionFactory.createConnectionError(null, e);
            }
        }
        else if (StAXSource.class.isAssignableFrom(sourceClass))
        {
            try
            {
                XMLInputFactory xf = XMLInputFactory.newInstance();
                // do not resolve external entities
                xf.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
                // Reads the string directly, like DOM and SAX, without any byte conversion.
                return new StAXSource(xf.createXMLStreamReader(new StringReader(xmlData)));
            }
            catch( XMLStreamException e )
            {
                throw OraDriver.exceptionFactory.createConnectionError(null, e);
            }
            catch( FactoryConfigurationError e )
            {
                throw OraDriver.exceptionFactory.createConnectionError(null, e);
            }
        }
        // Reached for any other class; the message names the requested class.
        throw OraDriver.exceptionFactory.createConnectionStateError(null,
                "Source type \""+sourceClass+"\" not supported. Only DOMSource, SAXSource and StAXSource were supported", "S1000");
    }

    public OutputStream setBinaryStream()
    {
        return null;
    }

    public Result setResult( Class resultClass )
    {
        return null;
    }
}
