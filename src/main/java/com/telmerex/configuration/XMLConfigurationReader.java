package com.telmerex.configuration;

import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads an XML configuration file from the class path and validates it against its schema.
 */
public class XMLConfigurationReader {

    /**
     * Both names are resolved by the thread's context class loader, so in a web application the
     * files may lie in WEB-INF/classes.
     *
     * @return the root element of the file
     * @throws ConfigurationException when the file or schema is missing, the XML is malformed or
     *             it breaks the schema
     */
    public Configuration readConfiguration(String fileName, String schemaPath) throws ConfigurationException {
        // The thread's context class loader, so a web application reads its own files; the tests
        // replace this loader to switch configurations.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL file = classLoader.getResource(fileName);
        if (file == null) {
            throw new ConfigurationException("Configuration file not found on the class path: " + fileName);
        }
        // The schema is looked up before any parsing, so a missing schema fails even when the file
        // itself is fine.
        URL schema = classLoader.getResource(schemaPath);
        if (schema == null) {
            throw new ConfigurationException("Schema of " + fileName + " not found on the class path: " + schemaPath);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the schema match elements by their namespace.
            factory.setNamespaceAware(true);
            // Parsed from the URL, so relative references in the file resolve against its
            // location.
            Document document = factory.newDocumentBuilder().parse(file.toString());
            // Malformed XML already fails in parse; a breach of the schema fails here. Both arrive
            // as SAXException.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                    .validate(new DOMSource(document));
            return new Configuration(document.getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The message names the file, which ConfigurationTest checks.
            throw new ConfigurationException("Invalid configuration file " + fileName + ": " + e.getMessage(), e);
        }
    }
}
