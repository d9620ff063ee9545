package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an object: its builders read from the child element named name into the same record, so a
 * nested object adds no level to the record.
 */
public class XmlObjectDataNodeBuilder extends XmlDataNodeBuilder {

    private final List<XmlDataNodeBuilder> builders;

    public XmlObjectDataNodeBuilder(String namespaceURI, String name, boolean qualified,
                                    List<XmlDataNodeBuilder> builders, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.builders = builders;
    }

    @Override
    public void build(Node parent, DataNode target) {
        Element element = getChildElement(parent, name);
        if (element != null) {
            read(element, target);
        }
    }

    /**
     * Reads the given element itself, e.g. one entry of a list.
     */
    public void read(Element element, DataNode target) {
        builders.forEach(builder -> builder.build(element, target));
    }
}
