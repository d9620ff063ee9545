package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.ListNode;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a list of objects, one record per element named after the item builder, inside the element
 * named name when wrapped, else inside the parent.
 */
public class XmlObjectListDataNodeBuilder extends XmlDataNodeBuilder {

    /**
     * Holds the item object builder.
     */
    private final List<XmlDataNodeBuilder> builders;
    private final boolean wrapped;

    public XmlObjectListDataNodeBuilder(String namespaceURI, String name, boolean qualified,
                                        List<XmlDataNodeBuilder> builders, boolean wrapped, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.builders = builders;
        this.wrapped = wrapped;
    }

    @Override
    public void build(Node parent, DataNode target) {
        XmlObjectDataNodeBuilder item = (XmlObjectDataNodeBuilder) builders.get(0);
        List<Element> elements = getEntries(parent, wrapped, item.name);
        if (elements == null) {
            return;
        }
        ListNode entries = new ListNode();
        for (Element element : elements) {
            DataNode entry = new DataNode();
            item.read(element, entry);
            entries.add(entry);
        }
        target.put(fieldMap.getName(), entries);
    }
}
