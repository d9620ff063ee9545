/*
 * Exercises XmlPrimitiveMapperBuilder and XmlObjectMapperBuilder built by hand instead of from a
 * schema: where a primitive takes its value, when an object writes nothing, and which values must
 * be rejected.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import static com.pb.spectrum.platform.stages.externalws.mapping.Xml.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.Xml;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The builders as a caller that builds its own mapping tree uses them.
 */
class MapperBuildersTest {

    /**
     * Each primitive writes a node named 'a' for the field map 'a'; only the source path,
     * attribute flag and default vary.
     */
    private static XmlPrimitiveMapperBuilder primitive(String sourcePath, boolean attribute, String defaultValue) {
        return new XmlPrimitiveMapperBuilder(sourcePath, null, "a", MappingType.String, false, false, attribute,
                defaultValue, null, null, new FieldMap("a"));
    }

    @Test
    void primitiveReadsItsSourcePathElseWritesItsDefault() throws Exception {
        Document document = newDocument();
        Element parent = (Element) document.appendChild(document.createElement("p"));

        // With source path "src" the value comes from field src and the record's own 'a' is
        // ignored; with no path and an empty record the default "none" is written.
        primitive("src", false, "none").build(record("src", "v", "a", "ignored"), parent);
        primitive(null, false, "none").build(record(), parent);

        assertEquals("<p><a>v</a><a>none</a></p>", Xml.toString(document));
    }

    @Test
    void unmetConditionWritesNothing() throws Exception {
        Document document = newDocument();
        // The condition only passes for records holding "go", so the record with just 'a' writes
        // no root element.
        new XmlObjectMapperBuilder(null, null, "o", false, false, Collections.singletonList(primitive(null, false, null)),
                source -> source.containsKey("go"), new FieldMap("o")).build(record("a", "1"), document);

        assertNull(document.getDocumentElement());
    }

    @Test
    void valuesThePrimitiveCannotWriteAreRejected() throws Exception {
        Document document = newDocument();

        // Expected to fail: an attribute with the document itself as parent, and a list value
        // given to a single primitive.
        assertThrows(MapperException.class, () -> primitive(null, true, null).build(record("a", "1"), document));
        assertThrows(MapperException.class, () -> primitive(null, false, null).build(record("a", list("1")), document));
    }
}
