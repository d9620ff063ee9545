/*
 * Tests XmlMapperBuilderFactory on its own: exact text for the order record, writing a named or
 * anonymous type under a chosen root name, and equality of trees from equal schemas. It also
 * covers attribute groups, qualification of references in wrapped lists, and schema shapes that
 * must end in MapperException from both the writer and reader factories.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import static com.pb.spectrum.platform.stages.externalws.mapping.Xml.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderFactoryImpl;

import java.io.StringReader;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class XmlMapperBuilderFactoryTest {

    private final XmlMapperBuilderFactory factory = new XmlMapperBuilderFactory();

    @Test
    void writesRecordAsTheXmlOfItsElement() throws Exception {
        // Compared as exact text, so attribute order and namespace declarations matter too.
        assertEquals(ORDER_XML, write(factory.create(order()), orderRecord()));
    }

    @Test
    void writesRecordUnderNamedType() throws Exception {
        XmlSchemaCollection schemas = schema(true, ORDER);
        // The type is written under the root name given, 'buyer', in the type's namespace.
        MapperBuilder<Node> builder = factory.create(type(schemas, "Customer"), "buyer");

        // vip=false is still written as an attribute.
        assertEquals("<buyer vip=\"false\" xmlns=\"urn:test\"><name>Bo</name></buyer>",
                write(builder, record("name", "Bo", "vip", false)));
        // Anonymous types have no namespace of their own.
        XmlSchemaCollection anonymous = schema(false, "<xs:element name='e'><xs:complexType><xs:sequence>"
                + "<xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element><xs:element name='s'>"
                + "<xs:complexType><xs:simpleContent><xs:extension base='xs:int'/></xs:simpleContent></xs:complexType>"
                + "</xs:element>");
        // The root takes the name passed in, 'r', not the declaring element's 'e'.
        assertEquals("<r><n>5</n></r>", write(factory.create(anonymous.getElementByQName(new QName("e"))
                .getSchemaType(), "r"), record("n", 5)));
        // For simple content the value is taken from the field named like the root, 'total'.
        assertEquals("<total>5</total>", write(factory.create(anonymous.getElementByQName(
                new QName("s")).getSchemaType(), "total"), record("total", 5)));
    }

    @Test
    void equalSchemasGiveEqualTrees() {
        MapperBuilder<Node> first = factory.create(order());
        MapperBuilder<Node> second = factory.create(order());
        // Same schema text except one element name, note becoming notes.
        MapperBuilder<Node> renamed = factory.create(schema(true, ORDER.replace("'note'", "'notes'"))
                .getElementByQName(order().getQName()));

        // Separately parsed but equal schemas must give equal trees with equal hash codes.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, renamed);
        // A repeated simple-content element without attributes maps as a list of its base type.
        String codes = "<xs:complexType name='Code'><xs:simpleContent><xs:extension base='xs:int'/></xs:simpleContent>"
                + "</xs:complexType><xs:element name='r'><xs:complexType><xs:sequence><xs:element name='id' type='xs:int'/>"
                + "<xs:element name='code' type='%s' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>";
        // Same schema with 'code' typed xs:int in one and Code in the other, expected to give
        // equal trees.
        assertEquals(factory.create(element(String.format(codes, "xs:int"), "r")),
                factory.create(element(String.format(codes, "Code"), "r")));
    }

    @Test
    void attributeGroupsExpandInPlace() throws Exception {
        // outer holds o and refers to inner, which holds i; r has no content of its own.
        XmlSchemaElement element = element("<xs:attributeGroup name='inner'><xs:attribute name='i' type='xs:int'/>"
                + "</xs:attributeGroup><xs:attributeGroup name='outer'><xs:attribute name='o' type='xs:string'/>"
                + "<xs:attributeGroup ref='inner'/></xs:attributeGroup>"
                + "<xs:element name='r'><xs:complexType><xs:attributeGroup ref='outer'/></xs:complexType></xs:element>",
                "r");

        // Both o and the nested group's i end up as attributes of r.
        assertEquals("<r i=\"1\" o=\"x\"/>", write(factory.create(element), record("o", "x", "i", 1)));
    }

    @Test
    void wrappedListEntriesThatAreReferencesTakeTheirTargetsQualification() throws Exception {
        XmlSchemaCollection schemas = new XmlSchemaCollection();
        // No elementFormDefault here, so locally declared elements are unqualified while global
        // ones referenced through u: are in urn:u.
        schemas.read(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:u='urn:u'"
                + " targetNamespace='urn:u'><xs:element name='tag' type='xs:string'/><xs:element name='n' type='xs:int'/>"
                + "<xs:element name='item'><xs:complexType><xs:sequence><xs:element ref='u:n'/></xs:sequence>"
                + "</xs:complexType></xs:element><xs:element name='items'><xs:complexType><xs:sequence>"
                + "<xs:element ref='u:item' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='tags'><xs:complexType><xs:sequence><xs:element ref='u:tag' maxOccurs='unbounded'/>"
                + "</xs:sequence></xs:complexType></xs:element><xs:element name='o'><xs:complexType><xs:sequence>"
                + "<xs:element ref='u:tags'/><xs:element ref='u:items'/><xs:element name='local'><xs:complexType>"
                + "<xs:sequence><xs:element ref='u:item' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>"));
        // Wrapped list fields are keyed by the wrapper names tags, items and local.
        DataNode record = record("tags", list("a", "b"), "items", list(record("n", 1)), "local", list(record("n", 2)));

        // 'local' is declared locally, so it resets to no namespace with xmlns="", and its
        // referenced 'item' entries switch back to urn:u.
        assertEquals("<o xmlns=\"urn:u\"><tags><tag>a</tag><tag>b</tag></tags><items><item><n>1</n></item></items>"
                + "<local xmlns=\"\"><item xmlns=\"urn:u\"><n>2</n></item></local></o>",
                write(factory.create(schemas.getElementByQName(new QName("urn:u", "o"))), record));
    }

    @Test
    void schemaErrorsEndInMapperException() {
        // Four shapes expected to fail: a type containing itself, an abstract type, complex
        // content extending xs:string, and an element with no type.
        XmlSchemaCollection schemas = schema(false, "<xs:complexType name='Node'><xs:sequence>"
                + "<xs:element name='child' type='Node'/></xs:sequence></xs:complexType><xs:element name='tree' type='Node'/>"
                + "<xs:complexType name='A' abstract='true'><xs:sequence/></xs:complexType>"
                + "<xs:element name='abstract' type='A'/>"
                + "<xs:complexType name='S'><xs:complexContent><xs:extension base='xs:string'/></xs:complexContent>"
                + "</xs:complexType><xs:element name='simple' type='S'/>"
                + "<xs:element name='untyped'/>");
        XmlDataNodeBuilderFactoryImpl reader = new XmlDataNodeBuilderFactoryImpl();

        for (String name : new String[] {"tree", "abstract", "simple", "untyped"}) {
            XmlSchemaElement element = schemas.getElementByQName(new QName(name));
            // The name is the assertion message, showing which shape did not fail.
            assertThrows(MapperException.class, () -> factory.create(element), name);
            // 'simple' is only checked against the writer factory.
            if (!name.equals("simple")) {
                assertThrows(MapperException.class, () -> reader.create(element), name);
            }
        }
    }
}
