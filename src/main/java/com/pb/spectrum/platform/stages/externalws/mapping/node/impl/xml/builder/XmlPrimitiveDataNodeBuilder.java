/*
 * Reads one value into the record under the field map's name, converting the raw text with its
 * converter. An attribute is found by local name among the parent's attributes. Otherwise the text
 * comes from the first child element with this name, or from the parent itself when parentText is
 * set. The extra builders then read from that same node into the same record.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads one value: an attribute of the parent, the text of a child element, or the text of the
 * parent itself for the value of a simple-content element.
 */
public class XmlPrimitiveDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;
    private final Converter converter;
    private final boolean attribute;
    /**
     * Read from the value's element into the same record, e.g. the attributes of simple content.
     */
    private final List<XmlDataNodeBuilder> builders;
    /**
     * When true, the value is the parent node's own text, and no child element is looked up.
     */
    private final boolean parentText;

    public XmlPrimitiveDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
                                       boolean qualified, boolean attribute, List<XmlDataNodeBuilder> builders,
                                       FieldMap fieldMap) {
        this(namespaceURI, name, type, converter, qualified, attribute, builders, fieldMap, false);
    }

    public XmlPrimitiveDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
                                       boolean qualified, boolean attribute, List<XmlDataNodeBuilder> builders,
                                       FieldMap fieldMap, boolean parentText) {
        super(namespaceURI, name, qualified, fieldMap);
        this.type = type;
        this.converter = converter;
        this.attribute = attribute;
        this.builders = builders;
        this.parentText = parentText;
    }

    @Override
    public void build(Node parent, DataNode target) {
        if (attribute) {
            NamedNodeMap attributes = parent.getAttributes();
            // Only element nodes have attributes; for other nodes getAttributes returns null and
            // the loop ends without storing anything.
            for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                if (name.equals(getLocalName(attributes.item(i)))) {
                    target.put(fieldMap.getName(), converter.convert(attributes.item(i).getNodeValue()));
                    // The first attribute with a matching local name wins, whatever its namespace.
                    return;
                }
            }
            return;
        }
        Node element = parentText ? parent : getChildElement(parent, name);
        if (element == null) {
            return;
        }
        // getTextContent joins the text of all descendants, so nested markup contributes its text;
        // an empty element passes an empty string to the converter.
        target.put(fieldMap.getName(), converter.convert(element.getTextContent()));
        if (builders != null) {
            // They run only when the value's node exists, after the value is stored.
            builders.forEach(builder -> builder.build(element, target));
        }
    }
}
