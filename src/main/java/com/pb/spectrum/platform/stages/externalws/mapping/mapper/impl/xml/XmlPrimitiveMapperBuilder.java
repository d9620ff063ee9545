/*
 * Writes one primitive value into XML, either as an attribute on the parent element or as a child
 * element whose text is the value's toString. setValue rejects lists and picks the attribute or
 * element path from the attribute flag. addValue creates the child element, then lets optional
 * child builders add content beneath it with no source record. Both paths handle namespaces by the
 * same three-way rule on qualified and namespaceURI.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlPrimitiveMapperBuilder extends AbstractPrimitiveMapperBuilder<Node> {

    private String namespaceURI;
    private boolean qualified;
    /**
     * Defaults to false, so the no-arg constructor writes elements rather than attributes.
     */
    private boolean attribute = false;

    /**
     * This class's own child builders; they run only on the element path, never for attributes.
     */
    private List<MapperBuilder> builders;

    public XmlPrimitiveMapperBuilder() {
    }

    public XmlPrimitiveMapperBuilder(String sourceNodePath,
                                     String namespaceURI,
                                     String fieldName,
                                     MappingType type,
                                     boolean required,
                                     boolean qualified,
                                     boolean attribute,
                                     String defaultValue,
                                     Conditional conditional,
                                     List<MapperBuilder> builders,
                                     FieldMap fieldMap) {

        super(sourceNodePath, fieldName, type, required, defaultValue, conditional, fieldMap);
        this.attribute = attribute;
        this.namespaceURI = namespaceURI;
        this.qualified = qualified;
        this.builders = builders;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public boolean isQualified() {
        return qualified;
    }

    public boolean isAttribute() {
        return attribute;
    }

    /**
     * Returns the list held by this class, since it is not handed to the superclass constructor.
     */
    @Override
    public List<MapperBuilder> getBuilders() {
        return builders;
    }

    @Override
    protected void setValue(Node parentNode, String fieldName, Object value) {

        // A null value writes neither an element nor an attribute.
        if (value == null) {
            return;
        }

        // Any List value, including an empty one, raises MapperException naming the field instead
        // of being written.
        if (value instanceof List) {
            throw new MapperException("Nested lists not supported: " + fieldName);
        }

        if (attribute) {

            // Attributes need an Element parent, so a Document parent fails here and the message
            // reports node type 9, the DOM DOCUMENT_NODE.
            if (!(parentNode instanceof Element)) {
                throw new MapperException("Unsupported parent node type: " + parentNode.getNodeType());
            }

            // With qualified the attribute takes namespaceURI; a URI with qualified false gives a
            // namespace-aware attribute without it, and no URI gives a plain attribute. An
            // existing attribute with the same name is overwritten.
            if (qualified) {
                ((Element) parentNode).setAttributeNS(namespaceURI, fieldName, value.toString());
            } else if (namespaceURI != null) {
                ((Element) parentNode).setAttributeNS("", fieldName, value.toString());
            } else {
                ((Element) parentNode).setAttribute(fieldName, value.toString());
            }

        } else {
            addValue(parentNode, fieldName, value);
        }
    }

    /**
     * Creates, appends and fills one child element per call: for field "city" and value 42 the
     * parent gains a city element with text "42".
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
        // and would discard anything they appended.
        valueElement.setTextContent(value.toString());

        // Null after the no-arg constructor or when none were given; each builder gets a null
        // source and the new element as its parent.
        if (builders != null) {
           builders.forEach(builder -> builder.build(null, valueElement));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        XmlPrimitiveMapperBuilder that = (XmlPrimitiveMapperBuilder) o;
        // Equality adds qualified, attribute and namespaceURI to the superclass fields; builders
        // is not compared.
        return Objects.equals(qualified, that.qualified) &&
                Objects.equals(attribute, that.attribute) &&
                Objects.equals(namespaceURI, that.namespaceURI);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), namespaceURI, qualified, attribute);
    }

    @Override
    public String toString() {
        return "XmlPrimitiveMapperBuilder{" +
                "fieldName=" + fieldName +
                ", type=" + type +
                ", namespaceURI='" + namespaceURI + '\'' +
                ", qualified=" + qualified +
                ", attribute=" + attribute +
                ", conditional=" + conditional +
                ", query=" + query +
                '}';
    }
}
