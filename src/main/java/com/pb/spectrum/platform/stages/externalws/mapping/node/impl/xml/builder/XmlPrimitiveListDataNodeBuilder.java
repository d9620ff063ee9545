/*
 * Reads a repeated simple value from a parsed XML document into a record field as a ListNode.
 * build asks the inherited getEntries for the entry elements and converts each entry's text with
 * the Converter chosen for the schema type. It stores the list under the field map's name, and any
 * nested builders also run against each entry.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.ListNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a list of values from the elements named entryName, inside the element named name when
 * wrapped, else inside the parent.
 */
public class XmlPrimitiveListDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;
    private final Converter converter;
    private final String entryName;
    private final boolean wrapped;
    /**
     * Each runs once per entry element.
     */
    private final List<XmlDataNodeBuilder> builders;

    public XmlPrimitiveListDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
                                           boolean qualified, String entryName, boolean wrapped,
                                           List<XmlDataNodeBuilder> builders, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.type = type;
        this.converter = converter;
        this.entryName = entryName;
        this.wrapped = wrapped;
        this.builders = builders;
    }

    @Override
    public void build(Node parent, DataNode target) {
        List<Element> entries = getEntries(parent, wrapped, entryName);
        // A null result stores nothing in the target, while an empty entry list still stores an
        // empty ListNode under the field.
        if (entries == null) {
            return;
        }
        ListNode values = new ListNode();
        for (Element entry : entries) {
            values.add(converter.convert(entry.getTextContent()));
            if (builders != null) {
                // Nested builders write into the same target record, not a per-entry record, and
                // each runs after that entry's value is added.
                builders.forEach(builder -> builder.build(entry, target));
            }
        }
        target.put(fieldMap.getName(), values);
    }
}
