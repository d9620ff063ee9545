/*
 * Reads untyped XML into a record field as a serialized string. For type None it takes every child
 * node of the first child element with this name. For any other type it takes each child element
 * of the parent whose namespace the wildcard's constraint admits. The selected nodes are written
 * one after another without XML declarations and stored under the field map's name. Nothing is
 * stored when the element is absent or when no element is admitted.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads untyped XML as a String: the content of an xs:anyType element (type None), or the child
 * elements of the parent that an xs:any wildcard admits, its namespace constraint held in
 * namespaceURI.
 */
public class XmlAnyDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;

    public XmlAnyDataNodeBuilder(String namespaceURI, String name, MappingType type, boolean qualified,
                                 FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.type = type;
    }

    @Override
    public void build(Node parent, DataNode target) {
        List<Node> nodes = new ArrayList<>();
        if (type == MappingType.None) {
            Element element = getChildElement(parent, name);
            if (element == null) {
                return;
            }
            // All child nodes, not just elements, are taken, so the text and comments of the
            // content are kept; an element that is present but empty stores an empty string.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                nodes.add(child);
            }
        } else {
            // A wildcard searches all the parent's child elements, including ones that named
            // builders also read, and filters them by a constraint relative to the parent's
            // namespace.
            getChildElements(parent, null).stream()
                    .filter(element -> admits(element.getNamespaceURI(), parent.getNamespaceURI()))
                    .forEach(nodes::add);
            if (nodes.isEmpty()) {
                return;
            }
        }
        target.put(fieldMap.getName(), serialize(nodes));
    }

    /**
     * Whether the wildcard's namespace constraint admits an element in namespace ns.
     */
    private boolean admits(String ns, String parentNs) {
        // No constraint, or one that contains ##any, admits every namespace.
        if (namespaceURI == null || namespaceURI.contains("##any")) {
            return true;
        }
        if (namespaceURI.equals("##other")) {
            // ##other admits any namespace other than the parent's; Objects.equals treats two
            // missing namespaces as equal, so under a parent with no namespace, an element with no
            // namespace is excluded.
            return !Objects.equals(ns, parentNs);
        }
        // Otherwise the constraint is a space-separated list, where ##targetNamespace stands for
        // the parent's namespace and ##local for no namespace; e.g. "##local urn:x" admits an
        // element with no namespace or one in urn:x.
        for (String token : namespaceURI.trim().split("\\s+")) {
            String uri = token.equals("##targetNamespace") ? parentNs : token.equals("##local") ? null : token;
            if (Objects.equals(uri, ns)) {
                return true;
            }
        }
        return false;
    }

    private String serialize(List<Node> nodes) {
        StringWriter writer = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node node : nodes) {
                // One transformer writes each node in turn into the same writer, so the result is
                // the nodes' markup joined with no separator.
                transformer.transform(new DOMSource(node), new StreamResult(writer));
            }
        } catch (TransformerException e) {
            throw new XmlDataNodeBuilderException("Unable to write XML of " + name + ": " + e.getMessage());
        }
        return writer.toString();
    }
}
