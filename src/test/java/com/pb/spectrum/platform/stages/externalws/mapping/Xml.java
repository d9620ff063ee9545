/*
 * Builds the inputs and expected values the mapping tests share. schema wraps declarations in an
 * xs:schema element and parses them. write runs a writer tree on a fresh namespace-aware document
 * and serialises it, while read parses text namespace-aware and runs each reader builder on the
 * document into one record. ORDER, ORDER_XML and orderRecord describe the same order as schema,
 * document and record.
 */
package com.pb.spectrum.platform.stages.externalws.mapping;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.ListNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilder;

import java.io.StringReader;
import java.math.BigDecimal;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Test helpers: schemas written inline, records, and XML in and out as strings.
 */
public final class Xml {

    /**
     * Must equal the targetNamespace that schema adds when namespaced, or lookups by this
     * namespace would not match.
     */
    public static final String NS = "urn:test";

    /**
     * An order: an attribute, a nested object of a named type, a wrapped list of objects, an
     * unwrapped list of primitives, and typed values, one of a restricted simple type.
     */
    public static final String ORDER = "<xs:simpleType name='Quantity'><xs:restriction base='xs:int'>"
            + "<xs:minInclusive value='1'/></xs:restriction></xs:simpleType>"
            + "<xs:complexType name='Customer'><xs:sequence><xs:element name='name' type='xs:string'/>"
            + "</xs:sequence><xs:attribute name='vip' type='xs:boolean'/></xs:complexType>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='placed' type='xs:date'/>"
            + "<xs:element name='customer' type='t:Customer'/>"
            + "<xs:element name='lines'><xs:complexType><xs:sequence>"
            + "<xs:element name='line' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='quantity' type='t:Quantity'/><xs:element name='price' type='xs:decimal'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='note' type='xs:string' maxOccurs='unbounded'/>"
            + "</xs:sequence><xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element>";

    /**
     * The price text 9.50 keeps its trailing zero so it reads back as BigDecimal 9.50, which
     * equals only a value of the same scale; elements carry no prefix since urn:test is the
     * default namespace and local elements are qualified.
     */
    public static final String ORDER_XML = "<order id=\"7\" xmlns=\"urn:test\"><placed>2026-12-01</placed>"
            + "<customer vip=\"true\"><name>Ada</name></customer>"
            + "<lines><line><quantity>2</quantity><price>9.50</price></line>"
            + "<line><quantity>1</quantity><price>120</price></line></lines>"
            + "<note>ring</note><note>leave</note></order>";

    private Xml() {
    }

    /**
     * Reads a schema of the given declarations, in target namespace urn:test (prefix t) when
     * namespaced, else in none.
     */
    public static XmlSchemaCollection schema(boolean namespaced, String declarations) {
        XmlSchemaCollection schemas = new XmlSchemaCollection();
        // The prefix t is bound only when namespaced, so declarations name their own types as
        // t:Customer there and by bare name otherwise.
        schemas.read(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + (namespaced ? " xmlns:t='urn:test' targetNamespace='urn:test' elementFormDefault='qualified'" : "")
                + ">" + declarations + "</xs:schema>"));
        return schemas;
    }

    public static XmlSchemaElement element(String declarations, String name) {
        // Always an un-namespaced schema, so the element is looked up with a namespace-free QName.
        return schema(false, declarations).getElementByQName(new QName(name));
    }

    public static XmlSchemaType type(XmlSchemaCollection schemas, String name) {
        // Only finds types of a schema built with namespaced set.
        return schemas.getTypeByQName(new QName(NS, name));
    }

    public static String write(MapperBuilder<Node> builder, DataNode record) throws Exception {
        // A new document per call, so the output holds only this record's element.
        Document document = newDocument();
        builder.build(record, document);
        return toString(document);
    }

    public static DataNode read(List<XmlDataNodeBuilder> builders, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed nodes carry no namespace URI and would not match
        // qualified schema names.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        DataNode record = new DataNode();
        // Every builder gets the document itself as parent and writes into the same record.
        builders.forEach(builder -> builder.build(document, record));
        return record;
    }

    public static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    public static String toString(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Dropping the XML declaration lets results compare directly with plain strings such as
        // "<r>...</r>".
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * A record of alternating field names and values.
     */
    /**
     * The record that ORDER_XML holds, with typed values.
     */
    public static DataNode orderRecord() throws Exception {
        // The customer's name and vip fields sit at top level beside placed and id; lines is a
        // list of records and note a list of strings.
        return record("placed", DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-01"),
                "name", "Ada", "vip", true,
                "lines", list(record("quantity", 2, "price", new BigDecimal("9.50")),
                        record("quantity", 1, "price", new BigDecimal("120"))),
                "note", list("ring", "leave"), "id", 7);
    }

    public static XmlSchemaElement order() {
        return schema(true, ORDER).getElementByQName(new QName(NS, "order"));
    }

    public static DataNode record(Object... fields) {
        DataNode record = new DataNode();
        // Steps by two, reading a name then its value; an odd count fails with
        // ArrayIndexOutOfBoundsException and a non-String name with ClassCastException. For
        // example record("a", 1, "b", 2) puts a=1 and b=2.
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return record;
    }

    public static ListNode list(Object... values) {
        ListNode list = new ListNode();
        // With no values this is an empty ListNode, the expected reading of a wrapper without
        // entries.
        list.addAll(Arrays.asList(values));
        return list;
    }
}
