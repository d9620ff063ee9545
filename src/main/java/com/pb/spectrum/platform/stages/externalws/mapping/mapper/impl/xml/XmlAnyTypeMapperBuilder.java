/*
 * Writes an xs:any field back to XML. The value is a string of markup from the record. It is
 * wrapped in a throwaway root element and parsed, and each top-level node of the result is
 * imported into the parent's document and appended to the parent. The constructor passes every
 * argument unchanged to XmlPrimitiveMapperBuilder; only setValue differs.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes an xs:any wildcard: its value is an XML fragment of one or more elements, copied into the
 * parent.
 */
public class XmlAnyTypeMapperBuilder extends XmlPrimitiveMapperBuilder {

    public XmlAnyTypeMapperBuilder(String sourceNodePath,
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
        super(sourceNodePath, namespaceURI, fieldName, type, required, qualified, attribute, defaultValue,
                conditional, builders, fieldMap);
    }

    @Override
    protected void setValue(Node parentNode, String fieldName, Object value) {

        // With no value and no default, nothing is appended, so the wildcard is left out of the
        // output.
        if (value == null) {
            return;
        }

        Document fragment;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The wrapper lets several sibling elements, or text around them, parse as one
            // document. Example: "<a/><b/>" becomes "<any><a/><b/></any>", and its two children
            // are copied.
            fragment = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<any>" + value + "</any>")));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new MapperException("Invalid XML for " + fieldName + ": " + e.getMessage());
        }

        // A Document has no owner document, so when the parent is the document itself, it does the
        // importing.
        Document doc = parentNode instanceof Document ? (Document) parentNode : parentNode.getOwnerDocument();
        for (Node child = fragment.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            // Nodes of the fragment belong to another document and must be deep-imported before
            // they can be appended.
            parentNode.appendChild(doc.importNode(child, true));
        }
    }

}
