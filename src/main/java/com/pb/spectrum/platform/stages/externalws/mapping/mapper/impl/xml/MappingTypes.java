/*
 * Maps schema types and attributes to record field types. get(XmlSchemaType) answers directly for
 * a type in the XSD namespace. Otherwise it follows a simple restriction or a simple-content
 * extension to its base, recursing until it reaches a built-in. get(QName) holds the table of
 * built-ins, and any name it does not know becomes String. getList appends List to the single
 * type's name.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Gives the record field type of a schema type, following the type to the XSD built-in it derives
 * from.
 */
public final class MappingTypes {

    private MappingTypes() {
    }

    public static MappingType get(XmlSchemaType type) {
        QName name = type.getQName();
        if (name != null && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(name.getNamespaceURI())) {
            return get(name);
        }
        QName baseName = null;
        XmlSchemaType baseType = null;
        // A restriction may give its base as a resolved type or only as a name; both are taken
        // here, and the resolved type is preferred below.
        if (type instanceof XmlSchemaSimpleType
                && ((XmlSchemaSimpleType) type).getContent() instanceof XmlSchemaSimpleTypeRestriction) {
            XmlSchemaSimpleTypeRestriction restriction =
                    (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) type).getContent();
            baseName = restriction.getBaseTypeName();
            baseType = restriction.getBaseType();
        } else if (type instanceof XmlSchemaComplexType && ((XmlSchemaComplexType) type).getContentModel() != null
                && ((XmlSchemaComplexType) type).getContentModel().getContent() instanceof XmlSchemaSimpleContentExtension) {
            // A simple-content extension gives only the base name, which is resolved below.
            baseName = ((XmlSchemaSimpleContentExtension) ((XmlSchemaComplexType) type).getContentModel().getContent())
                    .getBaseTypeName();
        }
        if (baseType == null && baseName != null) {
            // The name is looked up through the schema's collection; when nothing is found, the
            // name itself is mapped by get(QName).
            baseType = type.getParent().getParent().getTypeByQName(baseName);
        }
        // Example: a simpleType restricting xs:int resolves to xs:int and gives Integer; a complex
        // type with neither restriction nor simple-content extension has no base, so get(null)
        // gives String.
        return baseType != null ? get(baseType) : get(baseName);
    }

    public static MappingType get(XmlSchemaAttribute attribute) {
        // An attribute that refers to another declaration is typed by that target declaration.
        XmlSchemaAttribute attr = attribute.isRef() ? attribute.getRef().getTarget() : attribute;
        if (attr.getSchemaType() != null) {
            return get(attr.getSchemaType());
        }
        QName typeName = attr.getSchemaTypeName();
        // Without an inline type, the named type is looked up in the collection; an attribute with
        // no type name gives get(null), which is String.
        XmlSchemaType type = typeName != null ? attr.getParent().getParent().getTypeByQName(typeName) : null;
        return type != null ? get(type) : get(typeName);
    }

    public static MappingType getList(XmlSchemaType type) {
        // Every type that get can return has a List constant, so valueOf always finds one; e.g.
        // xs:long gives Long and then LongList.
        return MappingType.valueOf(get(type) + "List");
    }

    /**
     * The field type of an XSD built-in type name; any other name is a String.
     */
    public static MappingType get(QName name) {
        if (name == null || !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(name.getNamespaceURI())) {
            return MappingType.String;
        }
        switch (name.getLocalPart()) {
            case "boolean":
                return MappingType.Boolean;
            // These built-ins all fit a signed 32-bit int, including the unsigned byte and short
            // ranges.
            case "byte":
            case "short":
            case "int":
            case "unsignedByte":
            case "unsignedShort":
                return MappingType.Integer;
            case "long":
            // unsignedInt goes up to 4294967295, beyond int, so it takes Long.
            case "unsignedInt":
                return MappingType.Long;
            case "float":
                return MappingType.Float;
            case "double":
                return MappingType.Double;
            case "decimal":
            // Unbounded integer types, and unsignedLong, which exceeds long, take BigDecimal.
            case "integer":
            case "nonNegativeInteger":
            case "positiveInteger":
            case "nonPositiveInteger":
            case "negativeInteger":
            case "unsignedLong":
                return MappingType.BigDecimal;
            case "date":
                return MappingType.Date;
            case "time":
                return MappingType.Time;
            case "dateTime":
                return MappingType.DateTime;
            // Durations, binary types and the remaining built-ins stay text.
            default:
                return MappingType.String;
        }
    }
}
