/*
 * Turns a list of source records into XML DOM content by running the same child mapper builders
 * once per record. When wrapped, one element named after the field is created under the parent,
 * and every record's output is appended to it. Otherwise the records write straight into the
 * parent, which must then be an Element. A lone DataNode source is handled like a one-item list,
 * and element creation depends on qualified and namespaceURI.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractObjectListMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.ListNode;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlObjectListMapperBuilder extends AbstractObjectListMapperBuilder<Node> {

    /**
     * Becomes the element namespace only when qualified is true; when qualified is false, a
     * non-null value still selects createElementNS over createElement.
     */
    private String namespaceURI;
    private boolean qualified;
    /**
     * When true, one wrapper element named fieldName holds all record output; when false, the
     * parent receives that output directly.
     */
    private boolean wrapped;

    public XmlObjectListMapperBuilder() {
    }

    public XmlObjectListMapperBuilder(String sourceListPath,
                                      String namespaceURI, String fieldName,
                                      boolean required,
                                      boolean qualified,
                                      boolean wrapped,
                                      List<MapperBuilder> builders,
                                      Conditional conditional,
                                      FieldMap fieldMap) {
        super(sourceListPath, fieldName, required, builders, conditional, fieldMap);
        this.namespaceURI = namespaceURI;
        this.qualified = qualified;
        this.wrapped = wrapped;
    }

    @Override
    protected void handleListNode(ListNode sourceFields, Node parentNode) {

        // A null list adds nothing, not even a wrapper; an empty list still gets an empty wrapper
        // when wrapped.
        if (sourceFields == null) {
            return;
        }

        Element listElement;

        if (wrapped) {

            // getOwnerDocument returns null for a Document node, so a top-level parent is used as
            // the document itself.
            Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();

            // With qualified the wrapper takes namespaceURI; otherwise a configured URI gives a
            // namespace-aware element without that URI, and no URI gives a plain createElement
            // node.
            if (qualified) {
                listElement = doc.createElementNS(namespaceURI, fieldName);
            } else if (namespaceURI != null) {
                listElement = doc.createElementNS("", fieldName);
            } else {
                listElement = doc.createElement(fieldName);
            }

            parentNode.appendChild(listElement);
        } else {

            // Without wrapping the parent is cast to Element, so a Document parent here fails with
            // ClassCastException.
            listElement = (Element) parentNode;
        }

        // All records share one target element: for records r1, r2 and builders b1, b2 the calls
        // run b1(r1), b2(r1), b1(r2), b2(r2), so output appears record by record. Each list entry
        // is cast to DataNode.
        sourceFields.forEach(dataNode -> builders.forEach(builder -> builder.build((DataNode) dataNode, listElement)));
    }

    /**
     * Treats a single record like a one-item list: the wrapper is created the same way and every
     * child builder writes into it once.
     */
    @Override
    protected void handleDataNode(DataNode sourceField, Node parentNode) {

        Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();

        Element listElement;

        if (wrapped) {

            if (qualified) {
                listElement = doc.createElementNS(namespaceURI, fieldName);
            } else if (namespaceURI != null) {
                listElement = doc.createElementNS("", fieldName);
            } else {
                listElement = doc.createElement(fieldName);
            }

            parentNode.appendChild(listElement);
        } else {

            listElement = (Element) parentNode;
        }

        // sourceField is passed to the child builders as given.
        builders.forEach(builder -> builder.build(sourceField, listElement));
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public boolean isQualified() {
        return qualified;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        XmlObjectListMapperBuilder that = (XmlObjectListMapperBuilder) o;
        // Equality needs the superclass fields plus matching namespace, qualification and
        // wrapping; the booleans are autoboxed by Objects.equals.
        return Objects.equals(qualified, that.qualified) &&
                Objects.equals(namespaceURI, that.namespaceURI) &&
                Objects.equals(wrapped, that.wrapped);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), namespaceURI, qualified, wrapped);
    }
}
