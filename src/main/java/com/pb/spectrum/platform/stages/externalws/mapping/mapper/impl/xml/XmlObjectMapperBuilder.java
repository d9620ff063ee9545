/*
 * Maps one source object to a single XML element named after the field and appends it to the given
 * parent node. createNode is the only hook overridden here. It resolves the owning document, picks
 * namespace-aware or plain element creation from qualified and namespaceURI, attaches the element
 * and returns it. Source path, child builders, conditional and field map are handed to the
 * superclass constructor.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractObjectMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlObjectMapperBuilder extends AbstractObjectMapperBuilder<Node> {

    private String namespaceURI;
    private boolean qualified;

    public XmlObjectMapperBuilder() {
    }

    public XmlObjectMapperBuilder(String sourcePath,
                                  String namespaceURI, String fieldName,
                                  boolean required,
                                  boolean qualified,
                                  List<MapperBuilder> mapperBuilders,
                                  Conditional conditional,
                                  FieldMap fieldMap) {
        super(sourcePath, fieldName, required, mapperBuilders, conditional, fieldMap);
        this.namespaceURI = namespaceURI;
        this.qualified = qualified;
    }

    /**
     * Each call adds a new element, so two calls for the same parent produce two sibling elements
     * with the same name.
     */
    @Override
    protected Node createNode(Node parentNode) {

        Element element;

        // A Document has no owner document, so it is used itself; this lets the new element become
        // the document element.
        Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();

        // For example, with qualified true, namespace "urn:x" and field "order" give order in
        // urn:x. With qualified false, a non-null URI still yields a namespace-aware element but
        // without that URI, and a null URI falls back to createElement.
        if (qualified) {
            element = doc.createElementNS(namespaceURI, fieldName);
        } else if (namespaceURI != null) {
            element = doc.createElementNS("", fieldName);
        } else {
            element = doc.createElement(fieldName);
        }

        // The element is appended before it is returned, so the returned node is already part of
        // the tree.
        parentNode.appendChild(element);

        return element;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public boolean isQualified() {
        return qualified;
    }

    /**
     * Two builders are equal only if the superclass fields, the qualified flag and namespaceURI
     * all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        XmlObjectMapperBuilder that = (XmlObjectMapperBuilder) o;
        return Objects.equals(qualified, that.qualified) &&
                Objects.equals(namespaceURI, that.namespaceURI);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), namespaceURI, qualified);
    }

    @Override
    public String toString() {
        return "XmlObjectMapperBuilder{" +
                "fieldName=" + fieldName +
                ", type=" + type +
                ", namespaceURI='" + namespaceURI + '\'' +
                ", qualified=" + qualified +
                ", builders=" + builders +
                ", conditional=" + conditional +
                ", query=" + query +
                '}';
    }
}
