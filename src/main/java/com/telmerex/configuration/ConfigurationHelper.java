package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Looks up values and elements by XPath, either absolute or relative to the given element.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * The text of the first node that matches, or the default when nothing matches.
     */
    public static String getStringValue(Configuration config, String xpath, String defaultValue) {
        // Relative paths start at this element; a path beginning with "/" starts at its document
        // root.
        Node node = (Node) evaluate(config, xpath, XPathConstants.NODE);
        // An element with no text gives "", not the default; the default is used only when nothing
        // matches.
        return node != null ? node.getTextContent() : defaultValue;
    }

    /**
     * The first element that matches, or null.
     */
    public static Configuration getConfiguration(Configuration config, String xpath) {
        List<Configuration> configurations = getConfigurations(config, xpath);
        return configurations.isEmpty() ? null : configurations.get(0);
    }

    /**
     * Every element that matches, in document order; empty when nothing matches.
     */
    public static List<Configuration> getConfigurations(Configuration config, String xpath) {
        NodeList nodes = (NodeList) evaluate(config, xpath, XPathConstants.NODESET);
        List<Configuration> configurations = new ArrayList<Configuration>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Matches that are not elements, such as attributes or text, are dropped, so an
            // expression selecting an attribute gives an empty list.
            if (nodes.item(i) instanceof Element) {
                configurations.add(new Configuration((Element) nodes.item(i)));
            }
        }
        return configurations;
    }

    private static Object evaluate(Configuration config, String xpath, QName returnType) {
        try {
            // A new factory and XPath on each call; XPath objects are not thread-safe, so none is
            // shared.
            return XPathFactory.newInstance().newXPath().evaluate(xpath, config.getElement(), returnType);
        } catch (XPathExpressionException e) {
            // A bad expression is thrown unchecked, not as a ConfigurationException.
            throw new IllegalArgumentException("Invalid XPath expression: " + xpath, e);
        }
    }
}
