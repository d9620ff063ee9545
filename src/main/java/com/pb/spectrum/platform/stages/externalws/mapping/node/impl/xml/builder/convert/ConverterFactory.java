/*
 * Maps a schema type, or a built-in type name, to a MappingType through MappingTypes and returns a
 * Converter lambda that parses element or attribute text into the matching Java value. Every case
 * except the default trims the text before parsing it.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert;

import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.MappingTypes;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Gives the converter for the record field type of a schema type.
 */
public class ConverterFactory {

    private static final DatatypeFactory DATATYPE_FACTORY;

    static {
        try {
            // Created once and shared by every date converter; a failure here surfaces as
            // ExceptionInInitializerError when the class first loads.
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Converter get(XmlSchemaType type) {
        return get(MappingTypes.get(type));
    }

    /**
     * For a built-in type name, used when the schema type itself can't be resolved.
     */
    public Converter getByName(QName typeName) {
        return get(MappingTypes.get(typeName));
    }

    private Converter get(MappingType type) {
        switch (type) {
            case Boolean:
                // Only "true" or "1" gives true; any other text, such as "yes" or "TRUE", gives
                // false instead of failing.
                return text -> "true".equals(text.trim()) || "1".equals(text.trim());
            case Integer:
                return text -> Integer.valueOf(text.trim());
            case Long:
                return text -> Long.valueOf(text.trim());
            case Float:
                return text -> Float.valueOf(text.trim());
            case Double:
                return text -> Double.valueOf(text.trim());
            case BigDecimal:
                return text -> new BigDecimal(text.trim());
            case Date:
            case Time:
            case DateTime:
                return text -> DATATYPE_FACTORY.newXMLGregorianCalendar(text.trim());
            default:
                // Every other type keeps the text untouched, whitespace included.
                return text -> text;
        }
    }
}
