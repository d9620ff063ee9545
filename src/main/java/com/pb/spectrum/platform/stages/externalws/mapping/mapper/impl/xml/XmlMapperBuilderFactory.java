/*
 * Walks an Apache XmlSchema element or type and builds a tree of MapperBuilder<Node> objects:
 * primitive, primitive-list, object, object-list and any-content builders, each given a namespace,
 * a local name, required and qualified flags, and a FieldMap named after that local name. Control
 * runs from create through handleComplexType, the particle handlers (sequence, choice, all, group
 * reference) and handleMember, then back into handleElement and handleComplexType for nested
 * elements. Two values are made fresh on each create call and shared by that whole walk: a stack
 * of named complex types, used to reject recursive schemas, and the counter used to name wildcard
 * fields. Child element builders, those from an extended base type, and attribute builders are all
 * appended in order to one list per object.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupMember;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupParticle;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.apache.ws.commons.schema.utils.XmlSchemaRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * The only fields are static, so all per-walk state travels in the stack and counter passed down
 * the calls.
 */
public class XmlMapperBuilderFactory
{
    private static final Logger logger = LoggerFactory.getLogger(XmlMapperBuilderFactory.class);

    /**
     * Compared with the string form of an attribute's use; an attribute is required only when that
     * string equals this exactly.
     */
    private static final String REQUIRED = "required";

    /**
     * Builds the mapping for a root element. A simple-typed root becomes one primitive builder. A
     * complex-typed root goes through the full complex-type dispatch with qualified set to true,
     * whatever the element's form.
     */
    public MapperBuilder<Node> create(XmlSchemaElement element)
    {
        logger.debug("create: type {} {}", element, element.getQName());

        // One counter per walk: each wildcard found anywhere under this root reads the same
        // instance.
        XmlAnyTypeCounter xmlAnyTypeCount = new XmlAnyTypeCounter(1);

        XmlSchemaType schemaType = getSchemaType(element);
        // Unlike handleElement, this branch does not look at maxOccurs, so a simple root element
        // gives a single primitive builder and never a list.
        if (schemaType instanceof XmlSchemaSimpleType)
        {
            QName elementName = getElementName(element);
            return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                    MappingTypes.get(schemaType), isRequired(element), isQualified(element), false,
                    null, null, null, new FieldMap(elementName.getLocalPart()));
        }
        else
        {
            // named complex types currently being processed, used to detect recursive schemas
            Stack<QName> types = new Stack<>();

            return handleComplexType(element, (XmlSchemaComplexType) schemaType, types, true, xmlAnyTypeCount);
        }
    }

    /**
     * The checks run in this order and the first match wins: simple content, wrapped complex list,
     * wrapped simple list, repeated element, plain object. For example, an element of maxOccurs 3
     * whose type is a sequence holding one repeated complex element is built as a wrapped list,
     * and its own maxOccurs is never read.
     */
    private MapperBuilder<Node> handleComplexType(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                                  Stack<QName> types, boolean qualified, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleComplexType: type {}", complexType);

        // Abstract types are rejected before any branch runs, including the simple-content one.
        if (complexType.isAbstract())
        {
            throw new MapperException("Abstract complex types are not supported");
        }

        XmlSchemaContentModel contentModel = complexType.getContentModel();
        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension)
        {
            return handleSimpleContentModel(element, complexType, qualified);
        }
        if (isWrappedList(element, XmlSchemaComplexType.class))
        {
            return handleWrappedComplexList(element, types, qualified, xmlAnyTypeCount);
        }
        if (isWrappedList(element, XmlSchemaSimpleType.class))
        {
            return handleWrappedSimpleList(element);
        }
        // Reached only when the type is not a wrapper, so here the element itself repeats.
        if (element.getMaxOccurs() > 1)
        {
            return handleComplexList(element, complexType, types, xmlAnyTypeCount);
        }

        return handleComplexElement(element, complexType, types, qualified, xmlAnyTypeCount);
    }

    /**
     * Builds an object builder whose children come from the type's particle, its extension chain
     * and its attributes. A named type is held on the stack only while its children are built, so
     * the stack shows the chain of named types from the root down to this point. Anonymous types
     * have a null QName and are not tracked.
     */
    private MapperBuilder<Node> handleComplexElement(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                                     Stack<QName> types, boolean qualified, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        if (complexType.getQName() != null)
        {
            // Example: type A holds an element of type B, which holds an element of type A. When A
            // is reached the second time the stack is [A, B], so this throws. Two sibling elements
            // that both use type B are allowed, because B is popped after the first one and pushed
            // again for the second.
            if (types.contains(complexType.getQName()))
            {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        List<MapperBuilder> builders = new ArrayList<>();
        // Fills builders in this order: particle children, then the extended base type's content,
        // then this type's own attributes.
        handleComplexType(complexType, builders, types, xmlAnyTypeCount);
        QName elementName = getElementName(element);

        if (complexType.getQName() != null)
        {
            // The pop happens only on a normal return. When an exception is thrown the stack is
            // left as it is, but the stack belongs to the one create call that is ending with that
            // exception.
            types.pop();
        }
        // The qualified flag comes from the caller. For a nested element it is
        // isQualified(element); for the root it is true.
        return new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                isRequired(element), qualified, builders, null, new FieldMap(elementName.getLocalPart()));
    }

    /**
     * Adds every builder for a complex type's content to the caller's list instead of returning a
     * new object builder. Callers wrap the list themselves, and the base-type step in
     * handleComplexContentModel also calls back into this method.
     */
    private void handleComplexType(XmlSchemaComplexType complexType, List<MapperBuilder> builders,
                                   Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        XmlSchemaParticle schemaParticle = complexType.getParticle();
        handleParticle(schemaParticle, builders, types, xmlAnyTypeCount);
        handleComplexContentModel(complexType, builders, types, xmlAnyTypeCount);
        handleAttributes(complexType.getAttributes(), builders);
    }

    /**
     * Turns attribute declarations into primitive builders. For these, the seventh argument is
     * true, where element builders pass false. Attribute-group references are expanded where they
     * appear, so their attributes keep their declared position. A null or empty list adds nothing.
     */
    private void handleAttributes(List<XmlSchemaAttributeOrGroupRef> attributes, List<MapperBuilder> builders)
    {
        if (attributes == null || attributes.size() == 0)
        {
            return;
        }
        logger.debug("handleAttributes: setting attributes");
        attributes.forEach(attribute ->
        {
            if (attribute instanceof XmlSchemaAttribute)
            {
                XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
                String name = getName(attr);
                XmlPrimitiveMapperBuilder mapperBuilder = new XmlPrimitiveMapperBuilder(null,
                        getNamespaceURI(attr), name, MappingTypes.get(attr), isRequired(attr), isQualified(attr), true,
                        null, null, null, new FieldMap(name));
                builders.add(mapperBuilder);
            }
            else
            {
                // Any entry that is not a plain attribute is cast to a group reference.
                XmlSchemaAttributeGroupRef attrGroupRef = (XmlSchemaAttributeGroupRef) attribute;
                handleAttributes(attrGroupRef, builders);
            }
        });
    }

    /**
     * For a reference, the name is taken from the declaration it points to, not from the
     * reference.
     */
    private String getName(XmlSchemaAttribute attr)
    {
        return attr.isRef() ? attr.getRef().getTarget().getName() :
                attr.getName();
    }

    /**
     * For a reference, the namespace comes from the target's QName. Otherwise it comes from the
     * attribute's own QName, which may be null; the helper returns null in that case.
     */
    private String getNamespaceURI(XmlSchemaAttribute attr)
    {
        return attr.isRef() ? getNamespaceURI(attr.getRef().getTarget().getQName()) :
                getNamespaceURI(attr.getQName());
    }

    /**
     * A null QName yields a null namespace.
     */
    private String getNamespaceURI(QName qName)
    {
        return qName != null ? qName.getNamespaceURI() : null;
    }

    /**
     * A group reference without a resolvable ref object contributes no builders.
     */
    private void handleAttributes(XmlSchemaAttributeGroupRef attributeGroupRef, List<MapperBuilder> builders)
    {
        XmlSchemaRef<XmlSchemaAttributeGroup> attrSchemaRef = attributeGroupRef.getRef();
        if (attrSchemaRef != null)
        {
            handleAttributes(attrSchemaRef.getTarget(), builders);
        }
    }

    /**
     * Expands an attribute group. Nested groups and group references are handled at once, while
     * direct attributes are collected and added at the end. So for group G { attribute a,
     * group-ref H { attribute b } }, the builders come out as b and then a.
     */
    private void handleAttributes(XmlSchemaAttributeGroup attributeGroup, List<MapperBuilder> builders)
    {
        if (attributeGroup == null)
        {
            return;
        }
        List<XmlSchemaAttributeGroupMember> groupMembers = attributeGroup.getAttributes();
        List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<>();
        groupMembers.forEach(attribute ->
        {
            if (attribute instanceof XmlSchemaAttribute)
            {
                attributes.add((XmlSchemaAttribute) attribute);
            }
            else if (attribute instanceof XmlSchemaAttributeGroup)
            {
                handleAttributes((XmlSchemaAttributeGroup) attribute, builders);
            }
            else
            {
                handleAttributes((XmlSchemaAttributeGroupRef) attribute, builders);
            }
        });
        // The direct attributes are processed last, after every nested group has added its
        // builders.
        handleAttributes(attributes, builders);
    }

    // true if the element's type is a sequence holding a single repeated element of the given type kind
    private boolean isWrappedList(XmlSchemaElement element, Class<? extends XmlSchemaType> type)
    {
        // A simple-typed element can never wrap a list.
        XmlSchemaType schemaType = getSchemaType(element);
        if (schemaType instanceof XmlSchemaSimpleType)
        {
            return false;
        }

        XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
        XmlSchemaParticle schemaParticle = complexType.getParticle();
        // Only a sequence qualifies. A choice, an all, or a sequence with any item count other
        // than 1 gives false.
        if (schemaParticle instanceof XmlSchemaSequence)
        {
            XmlSchemaSequence sequence = (XmlSchemaSequence) schemaParticle;
            if (sequence.getItems().size() == 1)
            {
                XmlSchemaSequenceMember member = sequence.getItems().get(0);
                if (member instanceof XmlSchemaElement)
                {
                    XmlSchemaElement memberElement = (XmlSchemaElement) member;
                    // The single member must repeat. An inner element with maxOccurs 1 is treated
                    // as an ordinary nested object.
                    if (memberElement.getMaxOccurs() > 1)
                    {
                        XmlSchemaType memberSchemaType = getSchemaType(memberElement);
                        // The class test tells a complex item type from a simple one, so the same
                        // shape check serves both wrapped-list branches.
                        return type.isAssignableFrom(memberSchemaType.getClass());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds an object-list builder named after the wrapper element whose single item builder
     * comes from the inner repeated element. When it is called after isWrappedList, these shape
     * checks have already passed and none of the exceptions fire.
     */
    private MapperBuilder<Node> handleWrappedComplexList(XmlSchemaElement element, Stack<QName> types,
                                                         boolean qualified, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);

        XmlSchemaParticle particle = complexType.getParticle();
        if (!(particle instanceof XmlSchemaSequence))
        {
            throw new MapperException("Invalid particle type for complex type list: " + particle.getClass().getName());
        }

        XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
        if (sequence.getItems().size() != 1)
        {
            throw new MapperException("Expected 1 member of sequence, but found " + sequence.getItems().size());
        }
        XmlSchemaSequenceMember member = sequence.getItems().get(0);
        if (!(member instanceof XmlSchemaElement))
        {
            throw new MapperException("Expected element type, but found " + member.getClass());
        }

        XmlSchemaElement memberElement = (XmlSchemaElement) member;
        XmlSchemaComplexType memberComplexType = (XmlSchemaComplexType) getSchemaType(memberElement);

        // The item builder gets the inner element's own qualification and required flag. Its
        // repetition is expressed only by the enclosing list builder. It also goes through the
        // recursion stack like any other object.
        MapperBuilder builder = handleComplexElement(memberElement, memberComplexType, types,
                isQualified(memberElement), xmlAnyTypeCount);

        // Both handleComplexElement overloads return an XmlObjectMapperBuilder, so this check
        // passes on this path.
        if (!(builder instanceof XmlObjectMapperBuilder))
        {
            throw new MapperException("Expected object member type, but found " + builder.getClass());
        }

        QName elementName = getElementName(element);

        // The sixth argument is true for the wrapped form here and false in handleComplexList,
        // which marks whether the list has its own wrapper element.
        return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                isRequired(element), qualified, true, Collections.singletonList(builder),
                null, new FieldMap(elementName.getLocalPart()));
    }

    /**
     * Handles a complex element that repeats itself (maxOccurs > 1), with no wrapper. Example:
     * Address with maxOccurs unbounded gives a list builder named Address holding one object
     * builder, also named Address, that describes a single occurrence. Both use
     * isQualified(element), and the caller's qualified value is not used.
     */
    private MapperBuilder<Node> handleComplexList(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                                  Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        XmlSchemaParticle particle = complexType.getParticle();

        if (complexType.getQName() != null)
        {
            if (types.contains(complexType.getQName()))
            {
                throw new XmlDataNodeBuilderException(
                        "Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        // This inlines the same three steps, in the same order, as the builder-filling
        // handleComplexType overload.
        List<MapperBuilder> builders = new ArrayList<>();
        handleParticle(particle, builders, types, xmlAnyTypeCount);
        handleComplexContentModel(complexType, builders, types, xmlAnyTypeCount);
        handleAttributes(complexType.getAttributes(), builders);

        QName elementName = getElementName(element);

        XmlObjectMapperBuilder builder = new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(),
                elementName.getLocalPart(), isRequired(element), isQualified(element), builders, null,
                new FieldMap(elementName.getLocalPart()));

        // The pop comes after the item builder is built, so the type stays on the stack during the
        // whole descent.
        if (complexType.getQName() != null)
        {
            types.pop();
        }
        return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                isRequired(element), isQualified(element), false, Collections.singletonList(builder),
                null, new FieldMap(elementName.getLocalPart()));
    }

    /**
     * The casts here are unchecked because isWrappedList(element, XmlSchemaSimpleType.class) has
     * already confirmed the shape. Example: Codes holding Code maxOccurs unbounded of type string
     * gives a primitive list named Codes with item name Code.
     */
    private MapperBuilder<Node> handleWrappedSimpleList(XmlSchemaElement element)
    {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);
        XmlSchemaSequence schemaSequence = (XmlSchemaSequence) complexType.getParticle();
        XmlSchemaElement memberElement = (XmlSchemaElement) schemaSequence.getItems().get(0);
        XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) getSchemaType(memberElement);

        QName elementName = getElementName(element);

        // The required and qualified flags come from the inner item element, not from the wrapper,
        // and the inner element's local name is passed as the item name.
        return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(),
                elementName.getLocalPart(), MappingTypes.getList(simpleType), isRequired(memberElement),
                isQualified(memberElement), true, getElementName(memberElement).getLocalPart(), null, null,
                Collections.emptyList(), new FieldMap(elementName.getLocalPart()));
    }

    /**
     * With attributes, the element becomes an object: the text value is the first builder, under
     * the element's own name, and one primitive builder is added per attribute. Without
     * attributes, it is a plain primitive or primitive list.
     */
    private MapperBuilder<Node> handleSimpleContentModel(XmlSchemaElement element,
                                                         XmlSchemaComplexType complexType, boolean qualified)
    {
        QName elementName = getElementName(element);
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension)
                complexType.getContentModel().getContent();

        // Attributes force an object shape, because the text value and the attributes need
        // separate fields.
        if (contentExtension.getAttributes().size() > 0)
        {
            logger.debug("handleSimpleContentModel: setting attributes");
            List<MapperBuilder> builders = new ArrayList<>();
            MapperBuilder<Node> builder = new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(),
                    elementName.getLocalPart(), MappingTypes.get(complexType), isRequired(element),
                    qualified, false, null, null, null, new FieldMap(elementName.getLocalPart()));
            builders.add(builder);
            handleAttributes(contentExtension.getAttributes(), builders);

            // For a repeated element, the inner per-occurrence object is never required and its
            // FieldMap gets a second argument of false. The outer list carries the element's own
            // required flag.
            if (element.getMaxOccurs() > 1)
            {
                XmlObjectMapperBuilder xmlObjectMapperBuilder = new XmlObjectMapperBuilder(
                        null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                        false, qualified, builders, null,
                        new FieldMap(elementName.getLocalPart(), false));
                return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(),
                        elementName.getLocalPart(), isRequired(element), qualified, false,
                        Collections.singletonList(xmlObjectMapperBuilder), null,
                        new FieldMap(elementName.getLocalPart()));
            }
            else
            {
                return new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                        isRequired(element), qualified, builders,
                        null, new FieldMap(elementName.getLocalPart()));
            }
        }
        else
        {
            if (element.getMaxOccurs() > 1)
            {
                // With no attributes, a repeated element becomes a primitive list whose item name
                // equals the element's own name.
                return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(),
                        elementName.getLocalPart(),
                        MappingTypes.getList(complexType), isRequired(element), qualified, false,
                        elementName.getLocalPart(), null, null, null, new FieldMap(elementName.getLocalPart()));
            }
            else
            {
                return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                        MappingTypes.get(complexType), isRequired(element), qualified, false,
                        null, null, null, new FieldMap(elementName.getLocalPart()));
            }
        }
    }

    /**
     * Only a complex-content extension adds builders. A null model, null content, or any other
     * kind of content adds nothing. The extension's own particle and attributes come first, then
     * the whole content of the base type. For example, Derived extending Base { b } and adding { d
     * } gives builders d and then b.
     */
    private void handleComplexContentModel(XmlSchemaComplexType complexType, List<MapperBuilder> builders,
                                           Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        XmlSchemaContentModel contentModel = complexType.getContentModel();
        if (contentModel == null)
        {
            return;
        }
        XmlSchemaContent content = contentModel.getContent();
        if (content == null)
        {
            return;
        }
        if (content instanceof XmlSchemaComplexContentExtension)
        {
            XmlSchemaComplexContentExtension complexContentExtension =
                    (XmlSchemaComplexContentExtension) content;

            XmlSchemaParticle particle = complexContentExtension.getParticle();
            handleParticle(particle, builders, types, xmlAnyTypeCount);
            handleAttributes(complexContentExtension.getAttributes(), builders);

            QName baseTypeName = complexContentExtension.getBaseTypeName();
            // The base type is found by QName through the type's parent chain. Nothing found is an
            // error rather than an empty contribution.
            XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(baseTypeName);
            if (schemaType == null)
            {
                throw new MapperException("Unable to find type: " + baseTypeName);
            }
            if (!(schemaType instanceof XmlSchemaComplexType))
            {
                throw new MapperException("Complex types which extend simple types is not supported: " +
                        schemaType.getQName());
            }
            // The base type is not pushed on the recursion stack here; only named types that
            // handleComplexElement or handleComplexList reaches are tracked.
            handleComplexType((XmlSchemaComplexType) schemaType, builders, types, xmlAnyTypeCount);
        }
    }

    /**
     * Returns a new list in member order, and the caller appends it to its own builders.
     */
    private List<MapperBuilder> handleSequence(XmlSchemaSequence sequence, Stack<QName> types,
                                               XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleSequence: type {}", sequence);

        List<MapperBuilder> builders = new ArrayList<>();
        sequence.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * Maps a nested element. Unlike the root create, a simple-typed nested element is checked for
     * repetition here.
     */
    private MapperBuilder<Node> handleElement(XmlSchemaElement element, Stack<QName> types,
                                              XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleElement: type {} {}", element, element.getQName());

        XmlSchemaType schemaType = getSchemaType(element);
        if (schemaType instanceof XmlSchemaSimpleType)
        {
            QName elementName = getElementName(element);
            // Example: a string element Tag with maxOccurs 5 gives a primitive list whose item
            // name is also Tag.
            if (element.getMaxOccurs() > 1)
            {
                return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                        MappingTypes.getList(schemaType), isRequired(element),
                        isQualified(element), false, elementName.getLocalPart(), null, null, Collections.emptyList(),
                        new FieldMap(elementName.getLocalPart()));
            }
            else
            {
                return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                        MappingTypes.get(schemaType), isRequired(element), isQualified(element), false,
                        null, null, null, new FieldMap(elementName.getLocalPart()));
            }
        }
        // A complex nested element goes through the same dispatch as the root, but qualified now
        // follows the element's form or its top-level status.
        return handleComplexType(element, (XmlSchemaComplexType) schemaType, types, isQualified(element), xmlAnyTypeCount);
    }

    /**
     * Maps a wildcard to a string field named "ANY_" plus the counter's value at this point. It is
     * never required or qualified, and its namespace is the wildcard's namespace attribute. The
     * stack argument is not used.
     */
    private MapperBuilder<Node> handleAny(XmlSchemaAny any, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleAny: type {}", any);

        int count = xmlAnyTypeCount.getCount();
        return new XmlAnyTypeMapperBuilder(null, any.getNamespace(), "ANY_" + count, MappingType.String,
                false, false, false, null, null, null,
                    new FieldMap("ANY_" + count));
    }

    /**
     * Expands a group reference inline: the builders from the particle it returns are appended as
     * if its content had been written in place.
     */
    private List<MapperBuilder> handleGroupRef(XmlSchemaGroupRef groupRef, Stack<QName> types,
                                               XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleGroupRef: type {}", groupRef);

        XmlSchemaGroupParticle particle = groupRef.getParticle();
        List<MapperBuilder> builders = new ArrayList<>();

        handleParticle(particle, builders, types, xmlAnyTypeCount);
        return builders;
    }

    /**
     * Only handleMember reaches this; handleParticle has no branch for a group.
     */
    private List<MapperBuilder> handleGroup(XmlSchemaGroup group, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleGroup: type {}", group);

        XmlSchemaGroupParticle particle = group.getParticle();
        List<MapperBuilder> builders = new ArrayList<>();

        handleParticle(particle, builders, types, xmlAnyTypeCount);
        return builders;
    }

    /**
     * Every alternative of a choice gets its own builder, flattened into the parent list like a
     * sequence. So choice { a | b } gives builders a and b.
     */
    private List<MapperBuilder> handleChoice(XmlSchemaChoice choice, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleChoice: type {}", choice);

        List<MapperBuilder> builders = new ArrayList<>();
        choice.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * An all group is flattened the same way, with its members in declared order.
     */
    private List<MapperBuilder> handleAll(XmlSchemaAll all, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleAll: type {}", all);

        List<MapperBuilder> builders = new ArrayList<>();
        all.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * Routes a particle by its runtime class and appends whatever it produces to builders. A null
     * particle, such as on a type that has only attributes or an extension, adds nothing.
     */
    private void handleParticle(XmlSchemaParticle schemaParticle, List<MapperBuilder> builders,
                                Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        if (schemaParticle == null)
        {
            return;
        }
        if (schemaParticle instanceof XmlSchemaSequence)
        {
            List<MapperBuilder> nodeBuilders = handleSequence(((XmlSchemaSequence) schemaParticle), types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (schemaParticle instanceof XmlSchemaChoice)
        {
            List<MapperBuilder> nodeBuilders = handleChoice(((XmlSchemaChoice) schemaParticle), types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (schemaParticle instanceof XmlSchemaElement)
        {
            MapperBuilder<Node> nodeBuilder = handleElement((XmlSchemaElement) schemaParticle, types, xmlAnyTypeCount);
            builders.add(nodeBuilder);
        }
        else if (schemaParticle instanceof XmlSchemaAll)
        {
            List<MapperBuilder> nodeBuilders = handleAll((XmlSchemaAll) schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (schemaParticle instanceof XmlSchemaAny)
        {
            MapperBuilder<Node> nodeBuilder = handleAny((XmlSchemaAny) schemaParticle, types, xmlAnyTypeCount);
            builders.add(nodeBuilder);
        }
        else if (schemaParticle instanceof XmlSchemaGroupRef)
        {
            List<MapperBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else
        {
            // Any particle class without a branch above is rejected, so new kinds must be added
            // here explicitly.
            throw new MapperException("Unsupported schema particle type: " + schemaParticle.getClass().getName());
        }
    }

    /**
     * An element reference is mapped as it stands: the name and type come from its target, while
     * minOccurs and maxOccurs are the reference's own.
     */
    private void handleMember(XmlSchemaObjectBase member, List<MapperBuilder> builders, Stack<QName> types,
                              XmlAnyTypeCounter xmlAnyTypeCount)
    {
        if (member instanceof XmlSchemaElement)
        {
            XmlSchemaElement element = (XmlSchemaElement) member;
            MapperBuilder<Node> builder = handleElement(element, types, xmlAnyTypeCount);
            builders.add(builder);
        }
        else if (member instanceof XmlSchemaAny)
        {
            MapperBuilder<Node> builder = handleAny((XmlSchemaAny) member, types, xmlAnyTypeCount);
            builders.add(builder);
        }
        else if (member instanceof XmlSchemaChoice)
        {
            List<MapperBuilder> nodeBuilders = handleChoice(((XmlSchemaChoice) member), types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (member instanceof XmlSchemaGroup)
        {
            List<MapperBuilder> nodeBuilders = handleGroup(((XmlSchemaGroup) member), types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (member instanceof XmlSchemaGroupRef)
        {
            List<MapperBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) member, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else if (member instanceof XmlSchemaSequence)
        {
            List<MapperBuilder> nodeBuilders = handleSequence(((XmlSchemaSequence) member), types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }
        else
        {
            // Any member class without a branch above is rejected with the member's string form in
            // the message.
            throw new MapperException("Invalid member type: " + member);
        }
    }

    /**
     * References are followed to their target first. An inline or resolved type is returned as it
     * is. Otherwise the type is looked up by name through the parent chain, and that lookup can
     * return null. An element with neither a type nor a type name is an error.
     */
    private XmlSchemaType getSchemaType(XmlSchemaElement element)
    {
        if (!element.isRef())
        {
            XmlSchemaType schemaType = element.getSchemaType();
            if (schemaType == null)
            {
                QName schemaTypeName = element.getSchemaTypeName();
                if (schemaTypeName == null)
                {
                    throw new MapperException("Unable to find type for element: " + element.getQName());
                }
                return element.getParent().getParent().getTypeByQName(schemaTypeName);
            }
            return schemaType;
        }
        return getSchemaType(element.getRef().getTarget());
    }

    /**
     * For a reference, the target's QName is used, so a referenced element is named and namespaced
     * as its declaration.
     */
    private QName getElementName(XmlSchemaElement element)
    {
        if (element.isRef())
        {
            return element.getRef().getTargetQName();
        }
        return element.getQName();
    }

    /**
     * Top-level elements, which a reference leads to, are always qualified; local elements are
     * qualified only when their form is QUALIFIED.
     */
    private boolean isQualified(XmlSchemaElement element)
    {
        XmlSchemaElement target = element.isRef() ? element.getRef().getTarget() : element;
        return target.isTopLevel() || target.getForm() == XmlSchemaForm.QUALIFIED;
    }

    /**
     * As for elements: a top-level attribute, which a reference leads to, is always qualified; a
     * local one only when its form is QUALIFIED.
     */
    private boolean isQualified(XmlSchemaAttribute attr)
    {
        XmlSchemaAttribute target = attr.isRef() ? attr.getRef().getTarget() : attr;
        return target.isTopLevel() || target.getForm() == XmlSchemaForm.QUALIFIED;
    }

    /**
     * Only minOccurs counts, so minOccurs 0 means optional whatever maxOccurs is. For a reference,
     * the reference's own minOccurs is read.
     */
    private boolean isRequired(XmlSchemaElement element)
    {
        return element.getMinOccurs() > 0;
    }

    /**
     * This is not resolved through a reference: for an attribute reference, the use set on the
     * reference itself decides. A null use counts as optional.
     */
    private boolean isRequired(XmlSchemaAttribute attribute)
    {
        XmlSchemaUse use = attribute.getUse();
        return use != null && use.toString().equals(REQUIRED);
    }

    /**
     * Maps a bare type under a caller-supplied name, with no element. There is no list or
     * wrapped-list handling because no maxOccurs exists. A simple type gives a primitive builder
     * whose namespace argument is the type's source URI and whose required and qualified flags are
     * false.
     */
    public MapperBuilder<Node> create(XmlSchemaType type, String name)
    {
        if (type instanceof XmlSchemaSimpleType)
        {
            return new XmlPrimitiveMapperBuilder(null, type.getSourceURI(), name,
                    MappingTypes.get(type), false, false, false,
                    null, null, null, new FieldMap(name));
        }
        else
        {
            Stack<QName> types = new Stack<>();
            XmlAnyTypeCounter xmlAnyTypeCount = new XmlAnyTypeCounter(1);
            // The complex branch starts its own stack and counter at 1, as the element entry point
            // does.
            return handleComplexType(name, (XmlSchemaComplexType) type, types, true, xmlAnyTypeCount);

        }
    }

    /**
     * The name-based dispatch has only two branches: simple content, or a plain object.
     */
    private MapperBuilder<Node> handleComplexType(String name, XmlSchemaComplexType complexType, Stack<QName> types,
                                                  boolean qualified, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        logger.debug("handleComplexType: type {}", complexType);

        if (complexType.isAbstract())
        {
            throw new MapperException("Abstract complex types are not supported");
        }

        XmlSchemaContentModel contentModel = complexType.getContentModel();
        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension)
        {
            return handleSimpleContentModel(name, complexType, qualified);
        }
        return handleComplexElement(name, complexType, types, qualified, xmlAnyTypeCount);
    }


    /**
     * Works like the element version, except that the name is the caller's, the namespace comes
     * from the type's QName (null for an anonymous type, through the helper), and the result is
     * never required.
     */
    private MapperBuilder<Node> handleComplexElement(String name, XmlSchemaComplexType complexType,
                                                     Stack<QName> types, boolean qualified, XmlAnyTypeCounter xmlAnyTypeCount)
    {
        if (complexType.getQName() != null)
        {
            if (types.contains(complexType.getQName()))
            {
                throw new XmlDataNodeBuilderException(
                        "Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        List<MapperBuilder> builders = new ArrayList<>();
        handleComplexType(complexType, builders, types, xmlAnyTypeCount);
        QName elementName = complexType.getQName();

        if (complexType.getQName() != null)
        {
            types.pop();
        }
        return new XmlObjectMapperBuilder(null, getNamespaceURI(elementName), name, false,
                qualified, builders, null, new FieldMap(name));

    }

    /**
     * Unlike the element version, this always returns one primitive builder. Any attribute
     * builders go in as its builders argument instead of producing an object wrapper, and an
     * attribute-free type passes an empty list.
     */
    private MapperBuilder<Node> handleSimpleContentModel(String name, XmlSchemaComplexType complexType,
                                                         boolean qualified)
    {
        QName elementName = complexType.getQName();
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension)
                complexType.getContentModel().getContent();

        List<MapperBuilder> builders = new ArrayList<>();
        handleAttributes(contentExtension.getAttributes(), builders);
        // The namespace comes from the type's QName, so an anonymous type gives null here.
        return new XmlPrimitiveMapperBuilder(null, getNamespaceURI(elementName), name,
                MappingTypes.get(complexType), false, qualified, false, null, null, builders,
                new FieldMap(name));
    }


}
