/*
 * Checks that the writer tree from XmlMapperBuilderFactory and the reader builders from
 * XmlDataNodeBuilderFactoryImpl agree for one schema element. A record is written to XML, the text
 * is compared exactly, and reading that text must give an equal record. The cases cover wrapped
 * and unwrapped lists, simple content with attributes, wildcards, type extension with references
 * and choice and all groups, repeated references, and attribute references and groups.
 */
package com.pb.spectrum.platform.stages.externalws.mapping;

import static com.pb.spectrum.platform.stages.externalws.mapping.Xml.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlMapperBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderFactoryImpl;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Rules that both directions share: what one side writes, the other reads back.
 */
class RoundTripTest {

    private static MapperBuilder<Node> writer(XmlSchemaElement element) {
        return new XmlMapperBuilderFactory().create(element);
    }

    /**
     * Returns several builders; Xml.read runs each one against the parsed document into one
     * record.
     */
    private static List<XmlDataNodeBuilder> reader(XmlSchemaElement element) {
        return new XmlDataNodeBuilderFactoryImpl().create(element);
    }

    @Test
    void unwrappedObjectListsAndWrappedPrimitiveLists() throws Exception {
        // The repeated 'item' sits directly under 'r', while the repeated 'tag' sits inside the
        // single 'tags' wrapper, so only 'tags' is a wrapped list.
        XmlSchemaElement element = element("<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
                + "<xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='tags'><xs:complexType><xs:sequence>"
                + "<xs:element name='tag' type='xs:long' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:sequence></xs:complexType></xs:element>", "r");
        // The wrapped list is keyed by the wrapper 'tags', not the entry 'tag', and holds Long
        // values because tag is xs:long; an Integer 5 would not equal the Long 5L that reading
        // produces.
        DataNode record = record("item", list(record("n", 1), record("n", 2)), "tags", list(5L, 6L));

        String xml = write(writer(element), record);
        // Each unwrapped item is written as a sibling element, and the tags list becomes one
        // wrapper holding one 'tag' per value.
        assertEquals("<r><item><n>1</n></item><item><n>2</n></item><tags><tag>5</tag><tag>6</tag></tags></r>", xml);
        assertEquals(record, read(reader(element), xml));

        // A single value given to a list is written as a one-entry list.
        assertEquals("<r><tags><tag>5</tag></tags></r>", write(writer(element), record("tags", 5L)));
        // A wrapper without entries is an empty list; an absent unwrapped list is no field.
        assertEquals(record("tags", list()), read(reader(element), "<r><tags/></r>"));
    }

    @Test
    void simpleContentSingleAndRepeated() throws Exception {
        // 'Money' adds a currency attribute to a decimal, while 'Code' adds nothing to an int.
        XmlSchemaElement element = element("<xs:complexType name='Money'><xs:simpleContent>"
                + "<xs:extension base='xs:decimal'><xs:attribute name='currency' type='xs:string'/></xs:extension>"
                + "</xs:simpleContent></xs:complexType><xs:complexType name='Code'><xs:simpleContent>"
                + "<xs:extension base='xs:int'/></xs:simpleContent></xs:complexType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='total' type='Money'/>"
                + "<xs:element name='fee' type='Money' maxOccurs='unbounded'/>"
                + "<xs:element name='code' type='Code' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "</xs:element>", "r");
        // The single 'total' spreads into the parent record: its attribute as 'currency' and its
        // value under its own name. Each repeated 'fee' becomes a record of the same two fields,
        // and 'code', having no attributes, is a plain list of Integer.
        DataNode record = record("currency", "EUR", "total", new BigDecimal("5.5"),
                "fee", list(record("currency", "USD", "fee", new BigDecimal("1")),
                        record("currency", "GBP", "fee", new BigDecimal("2"))), "code", list(3, 4));

        assertEquals(record, read(reader(element), "<r><total currency='EUR'>5.5</total>"
                + "<fee currency='USD'>1</fee><fee currency='GBP'>2</fee><code>3</code><code>4</code></r>"));
        // BigDecimal.equals compares scale, so the value written as 5.5 must read back as 5.5, not
        // 5.50.
        assertEquals(record, read(reader(element), write(writer(element), record)));
        // A single value given to an unwrapped list is written as its one entry.
        assertEquals("<r><total/><code>3</code></r>", write(writer(element), record("code", 3)));
    }

    @Test
    void wildcardsAreNumberedAndCarryXmlFragments() throws Exception {
        // Namespaced schema with two wildcards, one for urn:x and one for elements in no
        // namespace.
        XmlSchemaElement element = schema(true, "<xs:element name='w'><xs:complexType><xs:sequence>"
                + "<xs:element name='id' type='xs:int'/><xs:any namespace='urn:x'/><xs:any namespace='##local'/>"
                + "</xs:sequence></xs:complexType></xs:element>").getElementByQName(new QName(NS, "w"));
        // Wildcard fields are named ANY_ followed by their position among the wildcards, and hold
        // each element as XML text.
        DataNode record = record("id", 1, "ANY_1", "<x:a xmlns:x=\"urn:x\">1</x:a>", "ANY_2", "<b/>");

        String xml = write(writer(element), record);
        // Under the default namespace urn:test, the no-namespace fragment needs xmlns="" on b to
        // stay outside urn:test.
        assertEquals("<w xmlns=\"urn:test\"><id>1</id><x:a xmlns:x=\"urn:x\">1</x:a><b xmlns=\"\"/></w>", xml);
        assertEquals(record, read(reader(element), xml));

        // The text "<a>" is not well-formed XML, so writing it must fail with MapperException.
        assertThrows(MapperException.class, () -> write(writer(element), record("ANY_1", "<a>")));
    }

    @Test
    void extensionRefsChoiceAndAll() throws Exception {
        // Derived extends Base with a reference to the global 'shared', a choice of c1 and c2, and
        // attribute da; 'a' uses an all group.
        XmlSchemaCollection schemas = schema(false, "<xs:element name='shared' type='xs:string'/>"
                + "<xs:complexType name='Base'><xs:sequence><xs:element name='b' type='xs:string'/></xs:sequence>"
                + "<xs:attribute name='ba' type='xs:string'/></xs:complexType>"
                + "<xs:complexType name='Derived'><xs:complexContent><xs:extension base='Base'><xs:sequence>"
                + "<xs:element ref='shared'/><xs:choice><xs:element name='c1' type='xs:string'/>"
                + "<xs:element name='c2' type='xs:string'/></xs:choice></xs:sequence>"
                + "<xs:attribute name='da' type='xs:string'/></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:element name='r' type='Derived'/>"
                + "<xs:element name='a'><xs:complexType><xs:all><xs:element name='x' type='xs:string'/>"
                + "<xs:element name='y' type='xs:string'/></xs:all></xs:complexType></xs:element>");
        XmlSchemaElement derived = schemas.getElementByQName(new QName("r"));
        XmlSchemaElement all = schemas.getElementByQName(new QName("a"));
        DataNode record = record("b", "1", "ba", "2", "shared", "3", "c1", "4", "c2", "5", "da", "6");

        // The derived type's members come before the base's.
        String xml = write(writer(derived), record);
        // Both choice branches are written when both fields hold values, and attributes of base
        // and derived types alike go on 'r'.
        assertEquals("<r ba=\"2\" da=\"6\"><shared>3</shared><c1>4</c1><c2>5</c2><b>1</b></r>", xml);
        assertEquals(record, read(reader(derived), xml));
        // An all group is written in schema order, x then y, whatever the record's order.
        assertEquals("<a><x>1</x><y>2</y></a>", write(writer(all), record("y", "2", "x", "1")));
        // Reading accepts all-group members in any order, here y before x.
        assertEquals(record("x", "1", "y", "2"), read(reader(all), "<a><y>2</y><x>1</x></a>"));
    }

    @Test
    void repeatedElementReferencesAreLists() throws Exception {
        // 'tag' and 'item' are global elements, used only through references with maxOccurs
        // unbounded.
        XmlSchemaElement element = element("<xs:element name='tag' type='xs:long'/><xs:element name='item'>"
                + "<xs:complexType><xs:sequence><xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType>"
                + "</xs:element><xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element ref='tag' maxOccurs='unbounded'/><xs:element ref='item' maxOccurs='unbounded'/>"
                + "</xs:sequence></xs:complexType></xs:element>", "r");
        // Each referenced list takes the referenced element's name as its field name and is
        // unwrapped.
        DataNode record = record("tag", list(5L, 6L), "item", list(record("n", 1), record("n", 2)));

        String xml = write(writer(element), record);
        assertEquals("<r><tag>5</tag><tag>6</tag><item><n>1</n></item><item><n>2</n></item></r>", xml);
        assertEquals(record, read(reader(element), xml));
    }

    @Test
    void attributeReferencesAttributeGroupsAndWrappedElementReferences() throws Exception {
        // Global attributes lang and n and the global element tag are used by reference; o and the
        // nested group's i come from attribute groups.
        XmlSchemaElement element = schema(true, "<xs:attribute name='lang' type='xs:string'/>"
                + "<xs:attribute name='n' type='xs:int'/><xs:element name='tag' type='xs:long'/>"
                + "<xs:attributeGroup name='inner'><xs:attribute name='i' type='xs:int'/></xs:attributeGroup>"
                + "<xs:attributeGroup name='outer'><xs:attribute name='o' type='xs:boolean'/>"
                + "<xs:attributeGroup ref='t:inner'/></xs:attributeGroup>"
                + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='total'><xs:complexType>"
                + "<xs:simpleContent><xs:extension base='xs:decimal'><xs:attribute ref='t:n'/></xs:extension>"
                + "</xs:simpleContent></xs:complexType></xs:element><xs:element name='tags'><xs:complexType>"
                + "<xs:sequence><xs:element ref='t:tag' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:sequence><xs:attribute ref='t:lang'/><xs:attributeGroup ref='t:outer'/>"
                + "</xs:complexType></xs:element>").getElementByQName(new QName(NS, "r"));
        // Attribute group members o and i, and total's attribute n, all become top-level fields
        // beside total's value.
        DataNode record = record("lang", "en", "o", true, "i", 2, "n", 4, "total", new BigDecimal("5.5"),
                "tags", list(5L, 6L));

        // Global attribute declarations are namespace-qualified, so lang and n carry the t prefix,
        // while o and i, declared locally, are unprefixed.
        assertEquals(record, read(reader(element), "<r xmlns='urn:test' xmlns:t='urn:test' t:lang='en' o='true'"
                + " i='2'><total t:n='4'>5.5</total><tags><tag>5</tag><tag>6</tag></tags></r>"));
        String xml = write(writer(element), record);
        // The writer binds the generated prefix ns0 for the qualified attributes lang and n.
        assertEquals("<r i=\"2\" xmlns:ns0=\"urn:test\" ns0:lang=\"en\" o=\"true\" xmlns=\"urn:test\">"
                + "<total ns0:n=\"4\"><total>5.5</total></total><tags><tag>5</tag><tag>6</tag></tags></r>", xml);
        assertEquals(record, read(reader(element), xml));
    }
}
