/*
 * Writes a primitive value or a list of primitives as repeated XML elements, one per value, each
 * named entryName and holding the value's toString text. setValue decides where entries go: into a
 * new wrapper named by its fieldName argument when wrapped, or directly into the parent otherwise.
 * addValue builds each entry, then lets the optional child builders add content under it with no
 * source record. Entries and wrapper both use namespaceURI only when qualified is true.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlPrimitiveListMapperBuilder extends AbstractPrimitiveMapperBuilder<Node> {

    private String namespaceURI;
    private boolean qualified;
    /**
     * Names every entry element; the fieldName argument of setValue names only the wrapper.
     */
    private String entryName;
    /**
     * Child builders run once under each entry element; this list is kept here and not passed to
     * the superclass constructor.
     */
    private List<MapperBuilder> builders;
    private boolean wrapped;

    public XmlPrimitiveListMapperBuilder() {
    }

    public XmlPrimitiveListMapperBuilder(String sourceNodePath,
                                         String namespaceURI,
                                         String fieldName,
                                         MappingType type,
                                         boolean required,
                                         boolean qualified,
                                         boolean wrapped,
                                         String entryName,
                                         String defaultValue,
                                         Conditional conditional,
                                         List<MapperBuilder> builders,
                                         FieldMap fieldMap) {

        super(sourceNodePath, fieldName, type, required, defaultValue, conditional, fieldMap);
        this.entryName = entryName;
        this.namespaceURI = namespaceURI;
        this.qualified = qualified;
        this.wrapped = wrapped;
        this.builders = builders;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public boolean isQualified() {
        return qualified;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    /**
     * Example with values "a" and "b", fieldName "tags" and entryName "tag": wrapped gives a tags
     * element holding two tag elements, while unwrapped appends the two tag elements straight to
     * the parent.
     */
    @Override
    protected void setValue(Node parentNode, String fieldName, Object value) {

        // A null value writes nothing, not even a wrapper.
        if (value == null) {
            return;
        }

        // getOwnerDocument returns null for a Document, so a top-level parent is used directly.
        Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();

        // Add to a new or our parent node, depending on whether we need to wrap the list
        if (value instanceof List) {

            // Raw List: each entry is rendered through toString in addValue, so a null entry
            // throws NullPointerException there.
            List values = (List) value;

            // An empty list still produces an empty wrapper when wrapped, but adds nothing at all
            // when unwrapped.
            if (wrapped) {

                Element valueElement;

                // The wrapper follows the same three-way naming rule as entries: namespaceURI when
                // qualified, namespace-aware without that URI when a URI is set, and createElement
                // when none is.
                if (qualified) {
                    valueElement = doc.createElementNS(namespaceURI, fieldName);
                } else if (namespaceURI != null) {
                    valueElement = doc.createElementNS("", fieldName);
                } else {
                    valueElement = doc.createElement(fieldName);
                }

                parentNode.appendChild(valueElement);

                values.forEach(v -> addValue(valueElement, entryName, v));
            } else {
                // Entries are appended to parentNode in list order, after any children it already
                // has.
                values.forEach(v -> addValue(parentNode, entryName, v));
            }

        } else if (!wrapped) {
            // A single non-list value is written as a one-entry list: "a" becomes <tag>a</tag>
            // here, and <tags><tag>a</tag></tags> when wrapped.
            addValue(parentNode, entryName, value);
        } else {

            Element listElement;

            if (qualified) {
                listElement = doc.createElementNS(namespaceURI, fieldName);
            } else if (namespaceURI != null) {
                listElement = doc.createElementNS("", fieldName);
            } else {
                listElement = doc.createElement(fieldName);
            }

            parentNode.appendChild(listElement);

            addValue(listElement, entryName, value);
        }
    }

    /**
     * The fieldName parameter here receives entryName from setValue, not the builder's own field
     * name.
     */
    private void addValue(final Node parentNode, final String fieldName, final Object value) {

        final Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();

        Element valueElement;

        if (qualified) {
            valueElement = doc.createElementNS(namespaceURI, fieldName);
        } else if (namespaceURI != null) {
            valueElement = doc.createElementNS("", fieldName);
        } else {
            valueElement = doc.createElement(fieldName);
        }

        parentNode.appendChild(valueElement);

        // Text is set before the child builders run, because setTextContent replaces all children
        // and would discard anything they had appended.
        valueElement.setTextContent(value.toString());

        // builders is null after the no-arg constructor or when none were supplied; each builder
        // gets a null source and the entry element as parent.
        if (builders != null) {
            builders.forEach(builder -> builder.build(null, valueElement));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        XmlPrimitiveListMapperBuilder that = (XmlPrimitiveListMapperBuilder) o;
        return Objects.equals(qualified, that.qualified) &&
                Objects.equals(namespaceURI, that.namespaceURI) &&
                Objects.equals(entryName, that.entryName) &&
                Objects.equals(wrapped, that.wrapped);
    }

    /**
     * wrapped is left out of the hash, which still agrees with equals, since builders that are
     * equal also share that flag.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), namespaceURI, qualified, entryName);
    }

    @Override
    public String toString() {
        return "XmlPrimitiveListMapperBuilder{" +
                "fieldName=" + fieldName +
                ", type=" + type +
                ", namespaceURI='" + namespaceURI + '\'' +
                ", qualified=" + qualified +
                ", entryName='" + entryName + '\'' +
                ", wrapped='" + wrapped + '\'' +
                ", conditional=" + conditional +
                ", query=" + query +
                '}';
    }
}
