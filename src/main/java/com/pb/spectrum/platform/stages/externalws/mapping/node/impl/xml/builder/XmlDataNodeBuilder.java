package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads what one schema node maps from XML into a record, under its FieldMap's name. Elements and
 * attributes are matched by local name.
 */
public abstract class XmlDataNodeBuilder {

    protected String namespaceURI;
    protected String name;
    protected boolean qualified;
    protected FieldMap fieldMap;

    protected XmlDataNodeBuilder(String namespaceURI, String name, boolean qualified, FieldMap fieldMap) {
        this.namespaceURI = namespaceURI;
        this.name = name;
        this.qualified = qualified;
        this.fieldMap = fieldMap;
    }

    /**
     * Reads from the children or attributes of parent (the Document for the root) into target.
     * Nothing is stored when what this builder maps is absent.
     */
    public abstract void build(Node parent, DataNode target);

    /**
     * The child elements of parent with the given local name, or all of them for a null name.
     */
    protected static List<Element> getChildElements(Node parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null || name.equals(getLocalName(child)))) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * The list entries named entryName, inside the child element named name when wrapped, else
     * inside parent. Null when the list is absent: no wrapper, or no entries unwrapped.
     */
    protected List<Element> getEntries(Node parent, boolean wrapped, String entryName) {
        Node container = wrapped ? getChildElement(parent, name) : parent;
        if (container == null) {
            return null;
        }
        List<Element> entries = getChildElements(container, entryName);
        return wrapped || !entries.isEmpty() ? entries : null;
    }

    protected static Element getChildElement(Node parent, String name) {
        List<Element> elements = getChildElements(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * Nodes created without a namespace have no local name, only a node name.
     */
    protected static String getLocalName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
