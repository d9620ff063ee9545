/*
 * Tests the reader factory: the order document into its typed record, reading under a named or
 * anonymous type with a chosen root name, and anyType and wildcard content kept as XML text.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import static com.pb.spectrum.platform.stages.externalws.mapping.Xml.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.junit.jupiter.api.Test;

class XmlDataNodeBuilderFactoryImplTest {

    private final XmlDataNodeBuilderFactoryImpl factory = new XmlDataNodeBuilderFactoryImpl();

    @Test
    void readsDocumentIntoTypedRecord() throws Exception {
        assertEquals(orderRecord(), read(factory.create(order()), ORDER_XML));
    }

    @Test
    void readsUnderNamedType() throws Exception {
        XmlSchemaCollection schemas = schema(true, ORDER);

        // vip="1" reads as true, the Boolean converter taking "1" like "true".
        assertEquals(record("name", "Bo", "vip", true), read(factory.create(type(schemas, "Customer"), "buyer"),
                "<buyer xmlns=\"urn:test\" vip=\"1\"><name>Bo</name></buyer>"));
        // Anonymous types, complex or simple, have no namespace of their own.
        assertEquals(orderRecord(), read(factory.create(order().getSchemaType(), "order"), ORDER_XML));
        // An anonymous simple type read under root 'q' stores the Integer 2 under field q.
        assertEquals(record("q", 2), read(factory.create(element("<xs:element name='e'><xs:simpleType>"
                + "<xs:restriction base='xs:int'/></xs:simpleType></xs:element>", "e").getSchemaType(), "q"), "<q>2</q>"));
    }

    @Test
    void wildcardsAndAnyTypeReadXmlAsText() throws Exception {
        XmlSchemaCollection schemas = schema(true, "<xs:element name='w'><xs:complexType><xs:sequence>"
                + "<xs:element name='payload' type='xs:anyType'/><xs:any namespace='##other'/>"
                + "</xs:sequence></xs:complexType></xs:element>");

        // payload's child is kept as text with its own namespace declaration, and the one wildcard
        // becomes ANY_1.
        assertEquals(record("payload", "<q:p xmlns:q=\"urn:q\">1</q:p>", "ANY_1", "<x:a xmlns:x=\"urn:x\"/>"),
                read(factory.create(schemas.getElementByQName(new QName(NS, "w"))), "<w xmlns='urn:test'>"
                        + "<payload><q:p xmlns:q='urn:q'>1</q:p></payload><x:a xmlns:x='urn:x'/></w>"));
    }
}
