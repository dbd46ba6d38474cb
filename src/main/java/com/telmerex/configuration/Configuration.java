package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an XML configuration file, with its attributes, child elements and text.
 */
public class Configuration {

    private final Element element;

    /**
     * Package-private, so outside this package a Configuration comes only from the reader or the
     * helper.
     */
    Configuration(Element element) {
        this.element = element;
    }

    Element getElement() {
        return element;
    }

    /**
     * Throws ConfigurationException when the element has no such attribute.
     */
    public String getAttribute(String name) throws ConfigurationException {
        // DOM getAttribute returns "" for a missing attribute, so hasAttribute is what tells a
        // missing attribute from an empty one.
        if (!hasAttribute(name)) {
            throw new ConfigurationException("Element " + element.getTagName() + " has no attribute " + name);
        }
        return element.getAttribute(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    /**
     * Returns the first child element of this name, and throws ConfigurationException when there is none.
     */
    public Configuration getChild(String name) throws ConfigurationException {
        List<Configuration> children = getChildrenByName(name);
        if (children.isEmpty()) {
            throw new ConfigurationException("Element " + element.getTagName() + " has no child " + name);
        }
        // The first match in document order; any later children of the same name are ignored.
        return children.get(0);
    }

    public boolean hasChild(String name) {
        return !getChildrenByName(name).isEmpty();
    }

    public List<Configuration> getChildren() {
        return getChildrenByName(null);
    }

    /**
     * The child elements of this name in document order; a null name matches every child element.
     */
    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> children = new ArrayList<Configuration>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element nodes count, so text and comments between children are skipped. The
            // name is compared with the node name, which includes any prefix.
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                children.add(new Configuration((Element) node));
            }
        }
        return children;
    }

    /**
     * The text of this element, untrimmed.
     */
    public String getContent() throws ConfigurationException {
        try {
            // getTextContent joins the text of all descendants, with whitespace kept.
            return element.getTextContent();
        } catch (DOMException e) {
            throw new ConfigurationException("Unable to read the content of element " + element.getTagName(), e);
        }
    }
}
