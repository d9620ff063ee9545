/*
 * Builds a tree of XML data node builders from an Apache XmlSchema element or type. Each create
 * call returns one root builder in a single-item list. Elements go through handleElement, which
 * turns simple types into primitive, primitive-list or any-type nodes and hands complex types to
 * handleComplexType. That method picks one of four shapes: simple content, wrapped list, repeated
 * object or plain object. Particles and members (sequence, choice, all, groups, group refs,
 * wildcards) are flattened into the parent's child list by handleParticle and handleMember. Each
 * create call owns a stack of complex-type QNames, used to reject recursive definitions, and an
 * XmlAnyTypeCounter that supplies the suffix for wildcard node names.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.MappingTypes;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlAnyTypeCounter;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.ConverterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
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
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates XML data node builders.
 *
 */
@SuppressWarnings("WeakerAccess")
public class XmlDataNodeBuilderFactoryImpl implements DataNodeBuilderFactory<XmlDataNodeBuilder, XmlSchemaElement>{

    /**
     * Only debug tracing of the recursive walk goes through this logger.
     */
    private final static Logger logger = LoggerFactory.getLogger(XmlDataNodeBuilderFactoryImpl.class);
    /**
     * QName of xs:anyType; a simple type carrying this name becomes an any-type node instead of a
     * primitive.
     */
    private final static QName ANY_QNAME =  new QName (XMLConstants.W3C_XML_SCHEMA_NS_URI, "anyType");

    /**
     * One converter factory serves every build; converters are chosen from the resolved schema
     * type, or from a type name when the type can't be resolved.
     */
    private final ConverterFactory converterFactory = new ConverterFactory();

    /**
     * The type stack and the counter start fresh on each call, so recursion checks and wildcard
     * numbering never carry over from an earlier build.
     */
    @Override
    public List<XmlDataNodeBuilder> create(XmlSchemaElement element) {
        XmlAnyTypeCounter xmlAnyTypeCount = new XmlAnyTypeCounter(1);
        Stack<QName> types = new Stack<>();
        XmlDataNodeBuilder builder = handleElement(element, types, xmlAnyTypeCount);
        return Collections.singletonList(builder);
    }

    /**
     * The order of checks decides the node shape. Abstract types are rejected first. Simple
     * content comes next, then a wrapper around one repeated complex element, then a wrapper
     * around one repeated simple element, then a repeated element, and only then a plain object.
     */
    private XmlDataNodeBuilder handleComplexType(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleComplexType: type {}", complexType);

        if (complexType.isAbstract()) {
            throw new XmlDataNodeBuilderException("Abstract complex types are not supported");
        }

        // Complex types with simple content (a value plus attributes) are handled separately.
        XmlSchemaContentModel contentModel = complexType.getContentModel();
        // The qualified flag for simple-content nodes comes from the element's form, unlike the
        // name-based overload, which always passes false.
        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
            return handleSimpleContentModel(element, complexType, element.getForm() == XmlSchemaForm.QUALIFIED);
        }

        // If we have a complex type that will be mapped to a list we return an object list data node builder on the basis
        // that the xsd represents an object comprised of a list of objects e.g.
        // <complexType name="Items">
        //   <xsd:sequence>
        //     <xsd:element name='Item' minOccurs='0' maxOccurs='unbounded'/>
        //   </xsd:sequence>
        // </complexType>
        //
        // As opposed to..
        //
        // the object being a list e.g.
        // <xsd:element name="Items" type="tns:Item" minOccurs="0" maxOccurs="unbounded"/>
        //
        // Same applies for simple types except XmlPrimitiveListDataNodeBuilder instance is returned.
        if (isWrappedList(element, XmlSchemaComplexType.class)) {
            // The wrapper element becomes the list node itself, and its single repeated child
            // becomes the item template.
            return handleWrappedComplexList(element, types, xmlAnyTypeCount);
        }
        if (isWrappedList(element, XmlSchemaSimpleType.class)) {
            // Checked after the complex-list case; both calls inspect the same single sequence
            // member, and only the class of its type differs.
            return handleWrappedSimpleList(element);
        }
        // A repeated element whose type is not a wrapper becomes a list whose items are objects of
        // this type.
        if (element.getMaxOccurs() > 1) {
            return handleComplexList(element, complexType, types, xmlAnyTypeCount);
        }

        return handleComplexElement(element, complexType, types, xmlAnyTypeCount);
    }

    /**
     * Builds one object node whose children are the type's particle content, then inherited and
     * extension content, then the type's own attributes, in that order. Only named types are
     * pushed onto the stack, so anonymous types are not checked for recursion. The pop after the
     * children means that only the chain of ancestors is checked. For example, type A holding an
     * element of type B that holds A again throws when A is met a second time, while two sibling
     * elements of type B are allowed.
     */
    private XmlDataNodeBuilder handleComplexElement(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        // Recursive type definitions are not supported
        if (complexType.getQName() != null) {
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        XmlSchemaParticle schemaParticle = complexType.getParticle();
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        // Children are appended to one shared list, so the order of these three calls is the order
        // of the child nodes.
        handleParticle(schemaParticle, builders, types, xmlAnyTypeCount);
        handleComplexContentModel(complexType, builders, types, xmlAnyTypeCount);
        handleAttributes(complexType.getAttributes(), builders);

        // For a ref element the name is the target's name, not the ref's.
        QName elementName = getElementName(element);

        // Popped only when pushed above, keeping the stack balanced for the caller's next sibling.
        if (complexType.getQName() != null) {
            types.pop();
        }

        return new XmlObjectDataNodeBuilder(
            elementName.getNamespaceURI(),
            elementName.getLocalPart(),
            element.getForm() == XmlSchemaForm.QUALIFIED,
            builders,
            new FieldMap(elementName.getLocalPart()));
    }

    /**
     * True only when the element's type is complex, has no attributes, and has a particle that is
     * a sequence with exactly one item. That item must be an element with maxOccurs above 1 whose
     * resolved type class is assignable to the given class. For example, Items holding a sequence
     * of one Item with maxOccurs unbounded and a complex type gives true for
     * XmlSchemaComplexType.class and false for XmlSchemaSimpleType.class.
     */
    private boolean isWrappedList(XmlSchemaElement element, Class<? extends XmlSchemaType> type) {
        XmlSchemaType schemaType = getSchemaType(element);
        // A simple element type can't wrap a list, and returning here keeps the cast below from
        // failing.
        if (schemaType instanceof XmlSchemaSimpleType) {
            return false;
        }

        XmlSchemaComplexType complexType = (XmlSchemaComplexType)schemaType;
        // Any attribute on the wrapper means it carries data of its own, so it is treated as an
        // ordinary object.
        if (complexType.getAttributes().size() > 0) {
            return false;
        }
        XmlSchemaParticle schemaParticle = complexType.getParticle();
        if (schemaParticle instanceof XmlSchemaSequence) {
            XmlSchemaSequence sequence = (XmlSchemaSequence)schemaParticle;
            if (sequence.getItems().size() == 1) {
                XmlSchemaSequenceMember member = sequence.getItems().get(0);
                if (member instanceof XmlSchemaElement) {
                    XmlSchemaElement memberElement = (XmlSchemaElement)member;
                    if (memberElement.getMaxOccurs() > 1) {
                        XmlSchemaType memberSchemaType = getSchemaType(memberElement);
                        return type.isAssignableFrom(memberSchemaType.getClass());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Re-checks the wrapper shape and throws an explicit exception for each mismatch, although
     * isWrappedList has already accepted the element on the path from handleComplexType.
     */
    private XmlDataNodeBuilder handleWrappedComplexList(XmlSchemaElement element, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType)getSchemaType(element);
        XmlSchemaParticle particle = complexType.getParticle();
        if (!(particle instanceof XmlSchemaSequence)) {
            throw new XmlDataNodeBuilderException("Invalid particle type for complex type list: " + particle.getClass().getName());
        }

        XmlSchemaSequence sequence = (XmlSchemaSequence)particle;
        if (sequence.getItems().size() != 1) {
            throw new XmlDataNodeBuilderException("Expected 1 member of sequence, but found " + sequence.getItems().size());
        }

        XmlSchemaSequenceMember member = sequence.getItems().get(0);
        if (!(member instanceof XmlSchemaElement)) {
            throw new XmlDataNodeBuilderException("Expected element type, but found " + member.getClass());
        }

        XmlSchemaElement memberElement = (XmlSchemaElement)member;
        // The member is built with handleComplexElement directly, so its own maxOccurs is not
        // applied again; the enclosing list node already stands for the repetition.
        XmlSchemaComplexType memberComplexType = (XmlSchemaComplexType)getSchemaType(memberElement);
        // The cast holds because handleComplexElement always returns an XmlObjectDataNodeBuilder.
        XmlObjectDataNodeBuilder builder = (XmlObjectDataNodeBuilder)handleComplexElement(memberElement, memberComplexType, types, xmlAnyTypeCount);

        QName elementName = getElementName(element);

        // The list takes the wrapper's name, but its qualified flag comes from the member element.
        // It passes true where handleComplexList passes false in the same position.
        return new XmlObjectListDataNodeBuilder(
            elementName.getNamespaceURI(),
            elementName.getLocalPart(),
            memberElement.getForm() == XmlSchemaForm.QUALIFIED,
            Collections.singletonList(builder),
            true,
            new FieldMap(elementName.getLocalPart())
        );
    }

    /**
     * Relies on isWrappedList having confirmed the shape, so the casts and the get(0) below are
     * not re-checked. The list node is named after the wrapper, and each item is named after the
     * single member element.
     */
    private XmlDataNodeBuilder handleWrappedSimpleList(XmlSchemaElement element) {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType)getSchemaType(element);
        XmlSchemaSequence schemaSequence = (XmlSchemaSequence)complexType.getParticle();
        XmlSchemaElement memberElement = (XmlSchemaElement)schemaSequence.getItems().get(0);

        XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType)getSchemaType(memberElement);
        String namespaceURI = getElementName(element).getNamespaceURI();
        // The converter comes from the member's item type, not the wrapper's complex type.
        Converter converter = converterFactory.get(getSchemaType(memberElement));

        return new XmlPrimitiveListDataNodeBuilder(namespaceURI, getElementName(element).getLocalPart(),
            MappingTypes.getList(simpleType), converter,
            memberElement.getForm() == XmlSchemaForm.QUALIFIED,
            getElementName(memberElement).getLocalPart(), true, Collections.emptyList(), new FieldMap(getElementName(element).getLocalPart())
        );
    }

    /**
     * Handles a complex type with simple content, which is a text value plus attributes. Attribute
     * nodes are built first. The outcome depends on two facts: whether any attribute exists and
     * whether the element repeats. Attributes with repetition give a list of objects, each holding
     * the attributes and a value node. Attributes alone give such an object without the list.
     * Repetition alone gives a primitive list, and neither gives a single primitive.
     */
    private XmlDataNodeBuilder handleSimpleContentModel(XmlSchemaElement element, XmlSchemaComplexType complexType, boolean qualified) {
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension)complexType.getContentModel().getContent();
        // The namespace is the complex type's namespace, not the element's, and is null for an
        // anonymous type.
        String namespaceURI = complexType.getQName() != null ? complexType.getQName().getNamespaceURI() : null;

        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        handleAttributes(contentExtension.getAttributes(), builders);

        // The base type is looked up in the schema collection (type, then schema, then
        // collection). When the base isn't found there, the converter is chosen by the base type's
        // name instead.
        XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(contentExtension.getBaseTypeName());
        Converter converter;
        if (schemaType != null) {
            converter =  converterFactory.get(schemaType);
        } else {
            converter = converterFactory.getByName(contentExtension.getBaseTypeName());
        }

        // A non-empty list here means at least one attribute, including any that came from
        // expanded attribute groups.
        if (builders.size() > 0) {
            if (element.getMaxOccurs() > 1) {
                MappingType type = MappingTypes.get(complexType);
                QName elementName = getElementName(element);
                XmlPrimitiveDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(
                    namespaceURI,
                    elementName.getLocalPart(),
                    type,
                    converter,
                    qualified,
                    false,
                    null,
                    new FieldMap(elementName.getLocalPart()),
                    true
                );
                builders.add(builder);

                XmlDataNodeBuilder dataNodeBuilder = new XmlObjectDataNodeBuilder(
                    namespaceURI,
                    elementName.getLocalPart(),
                    qualified,
                    builders,
                    new FieldMap(elementName.getLocalPart())
                );
                return new XmlObjectListDataNodeBuilder(
                    namespaceURI, elementName.getLocalPart(),
                    qualified,
                    Collections.singletonList(dataNodeBuilder),
                    false, new FieldMap(elementName.getLocalPart(), false)
                );
            }
            MappingType type = MappingTypes.get(complexType);
            QName elementName = getElementName(element);
            XmlPrimitiveDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(
                namespaceURI,
                elementName.getLocalPart(),
                type,
                converter,
                qualified,
                false,
                null,
                new FieldMap(elementName.getLocalPart()),
                true
            );
            builders.add(builder);
            return new XmlObjectDataNodeBuilder(
                namespaceURI,
                elementName.getLocalPart(),
                qualified,
                builders,
                new FieldMap(elementName.getLocalPart())
            );
        }
        // With no attributes the simple content reduces to a plain value, so no object wrapper is
        // built.
        if (element.getMaxOccurs() > 1) {
            MappingType type = MappingTypes.getList(complexType);
            return new XmlPrimitiveListDataNodeBuilder(namespaceURI, getElementName(element).getLocalPart(), type,
                converter, qualified, getElementName(element).getLocalPart(), false, null, new FieldMap(getElementName(element).getLocalPart())
            );
        }
        MappingType type = MappingTypes.get(complexType);
        return new XmlPrimitiveDataNodeBuilder(namespaceURI, getElementName(element).getLocalPart(), type, converter,
            qualified,false, null, new FieldMap(getElementName(element).getLocalPart())
        );
    }

    /**
     * Appends content inherited or added through a content model to the caller's list. With no
     * content model nothing is added. Simple content contributes only its extension attributes.
     * Complex content contributes the extension's own particle and attributes, then the base
     * type's particle and attributes. It then recurses on the base, so each call climbs one level
     * until a base has no content model or doesn't resolve to a complex type. For C extends B
     * extends A, C's extension members come first, then B's, then A's.
     */
    private void handleComplexContentModel(XmlSchemaComplexType complexType, List<XmlDataNodeBuilder> builders, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        if (complexType.getContentModel() == null) {
            return;
        }
        XmlSchemaContentModel contentModel = complexType.getContentModel();
        XmlSchemaContent content = contentModel.getContent();
        if (contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
            XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension)contentModel.getContent();
            handleAttributes(contentExtension.getAttributes(), builders);
            return;
        }
        // Anything that is not a simple-content extension is cast as a complex-content extension.
        XmlSchemaComplexContentExtension contentExtension = (XmlSchemaComplexContentExtension)content;
        handleParticle(contentExtension.getParticle(), builders, types, xmlAnyTypeCount);
        handleAttributes(contentExtension.getAttributes(), builders);

        QName baseTypeQName = contentExtension.getBaseTypeName();

        if (baseTypeQName != null) {
            // The base type is resolved through the schema collection, the same lookup that
            // getSchemaType uses.
            XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(baseTypeQName);
            if (schemaType instanceof XmlSchemaComplexType) {
                XmlSchemaComplexType schemaComplexType = (XmlSchemaComplexType)schemaType;
                handleParticle(schemaComplexType.getParticle(), builders, types, xmlAnyTypeCount);
                handleAttributes(schemaComplexType.getAttributes(), builders);

                // Crawl up the hierarchy and load inherited properties.
                handleComplexContentModel(schemaComplexType, builders,  types, xmlAnyTypeCount);
            }
        }
    }

    /**
     * Null or empty input adds nothing. Each attribute becomes a primitive node, with the sixth
     * constructor argument true to mark it as an attribute, appended in declaration order.
     */
    private void handleAttributes(List<XmlSchemaAttributeOrGroupRef> attributes, List<XmlDataNodeBuilder> builders) {
        if (attributes == null || attributes.size() == 0) {
            return;
        }

        attributes.forEach(attribute -> {
            // An attribute group reference is expanded in place; an attribute reference is read
            // as the attribute it refers to.
            if (attribute instanceof XmlSchemaAttributeGroupRef) {
                handleAttributes(((XmlSchemaAttributeGroupRef) attribute).getRef().getTarget(), builders);
                return;
            }
            XmlSchemaAttribute attr = ((XmlSchemaAttribute) attribute).isRef() ?
                ((XmlSchemaAttribute) attribute).getRef().getTarget() : (XmlSchemaAttribute) attribute;
            // The namespace comes from the resolved attribute's QName, so a ref takes the target's
            // namespace.
            String attributeNamespaceURI = attr.getQName() != null ? attr.getQName().getNamespaceURI() : null;
            // The converter may be chosen by type name when the attribute's type can't be
            // resolved.
            Converter converter = getConverter(attr);
            XmlDataNodeBuilder attributeBuilder = new XmlPrimitiveDataNodeBuilder(
                attributeNamespaceURI,
                attr.getName(),
                MappingTypes.get(attr),
                converter,
                attr.getForm() == XmlSchemaForm.QUALIFIED,
                true,
                null,
                new FieldMap(attr.getName())
            );
            builders.add(attributeBuilder);
        });
    }

    private void handleAttributes(XmlSchemaAttributeGroup attributeGroup, List<XmlDataNodeBuilder> builders) {
        // An unresolved group adds nothing. Nested group references come before the group's own
        // attributes, in the order the writing side gives them.
        if (attributeGroup == null) {
            return;
        }
        List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<>();
        attributeGroup.getAttributes().forEach(member -> {
            // Any member that is not a plain attribute is cast as a group reference.
            if (member instanceof XmlSchemaAttribute) {
                attributes.add((XmlSchemaAttribute) member);
            } else {
                handleAttributes(((XmlSchemaAttributeGroupRef) member).getRef().getTarget(), builders);
            }
        });
        // Direct attributes are emitted only after the forEach has finished, which is what puts
        // nested groups first.
        handleAttributes(attributes, builders);
    }

    /**
     * Same child collection and recursion check as handleComplexElement, but the object node
     * becomes the single item template of an object list. The false flag here distinguishes this
     * from the wrapped-list case, which passes true.
     */
    private XmlDataNodeBuilder handleComplexList(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        // Recursive type definitions are not supported
        if (complexType.getQName() != null) {
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        XmlSchemaParticle particle = complexType.getParticle();
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        handleParticle(particle, builders, types, xmlAnyTypeCount);
        handleComplexContentModel(complexType, builders, types, xmlAnyTypeCount);
        handleAttributes(complexType.getAttributes(), builders);

        QName elementName = getElementName(element);

        // The pop comes before the builders are constructed but after all children are built, so
        // the check still covers the full descent into this type.
        if (complexType.getQName() != null) {
            types.pop();
        }

        XmlObjectDataNodeBuilder builder = new XmlObjectDataNodeBuilder(
                elementName.getNamespaceURI(),
                elementName.getLocalPart(),
                element.getForm() == XmlSchemaForm.QUALIFIED,
                builders,
                new FieldMap(elementName.getLocalPart())
        );
        return new XmlObjectListDataNodeBuilder(
                elementName.getNamespaceURI(),
                elementName.getLocalPart(),
                element.getForm() == XmlSchemaForm.QUALIFIED,
                Collections.singletonList(builder),
                false,
                new FieldMap(elementName.getLocalPart())
        );
    }

    /**
     * Members are processed in declaration order, and each may add zero, one or several builders
     * to the returned list.
     */
    private List<XmlDataNodeBuilder> handleSequence(XmlSchemaSequence sequence, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleSequence: type {}", sequence);

        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        sequence.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * Resolves the element's type through any ref. A simple type carrying the anyType QName gives
     * an any-type node with MappingType.None. A repeated simple element gives a primitive list
     * whose item name equals the element's own name. Any other simple element gives a single
     * primitive. Every other type is passed on as complex.
     */
    private XmlDataNodeBuilder handleElement(XmlSchemaElement element, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleElement: type {} {}", element, element.getQName());

        XmlSchemaType schemaType = getSchemaType(element);
        QName qName = schemaType.getQName();

        if (schemaType instanceof XmlSchemaSimpleType) {

            if (ANY_QNAME.equals(qName)) {
                QName elementName = getElementName(element);
                return new XmlAnyDataNodeBuilder(elementName.getNamespaceURI(), elementName.getLocalPart(),
                        MappingType.None, element.getForm() == XmlSchemaForm.QUALIFIED,
                        new FieldMap(elementName.getLocalPart()));
            }
            if (element.getMaxOccurs() > 1) {
                logger.debug("simpleType1: {} - {}", schemaType.getQName(), element.getWireName());
                QName elementName = getElementName(element);
                Converter converter = converterFactory.get(schemaType);
                return new XmlPrimitiveListDataNodeBuilder(elementName.getNamespaceURI(), elementName.getLocalPart(),
                        MappingTypes.getList(schemaType), converter, element.getForm() == XmlSchemaForm.QUALIFIED,
                        elementName.getLocalPart(), false, Collections.emptyList(), new FieldMap(elementName.getLocalPart()));
            }
            logger.debug("simpleType2: {} - {}", schemaType.getQName(), element.getWireName());

            // From here a ref is replaced by its target, so the namespace, name, form and mapping
            // type all come from the target element.
            element = element.isRef() ? element.getRef().getTarget() : element;

            String namespaceURI = element.getQName() != null ? element.getQName().getNamespaceURI() : null;
            Converter converter = converterFactory.get(schemaType);
            return new XmlPrimitiveDataNodeBuilder(namespaceURI, element.getName(), MappingTypes.get(getSchemaType(element)), converter,
                    element.getForm() == XmlSchemaForm.QUALIFIED, false, null, new FieldMap(element.getName()));
        }
        // Every non-simple type is cast as complex.
        return handleComplexType(element, (XmlSchemaComplexType)schemaType, types, xmlAnyTypeCount);
    }

    /**
     * A reference whose group particle is null contributes an empty list rather than failing.
     */
    private List<XmlDataNodeBuilder> handleGroupRef(XmlSchemaGroupRef groupRef, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleGroupRef: type {}", groupRef);
        XmlSchemaGroupParticle particle = groupRef.getParticle();
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        if (particle != null) {
            handleParticle(particle, builders, types, xmlAnyTypeCount);
        }
        return builders;
    }

    /**
     * Same as handleGroupRef but for a group met directly as a member; a null particle gives an
     * empty list.
     */
    private List<XmlDataNodeBuilder> handleGroup(XmlSchemaGroup group, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleGroup: type {}", group);
        XmlSchemaGroupParticle particle = group.getParticle();
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        if (particle != null) {
            handleParticle(particle, builders, types, xmlAnyTypeCount);
        }
        return builders;
    }

    /**
     * Every alternative of the choice is added as a sibling child; this method does not mark them
     * as mutually exclusive.
     */
    private List<XmlDataNodeBuilder> handleChoice(XmlSchemaChoice choice, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleChoice: type {}", choice);
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        choice.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * Members are flattened in declaration order, as in handleSequence.
     */
    private List<XmlDataNodeBuilder> handleAll(XmlSchemaAll all, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleAll: type {}", all);
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        all.getItems().forEach(member -> handleMember(member, builders, types, xmlAnyTypeCount));
        return builders;
    }

    /**
     * Appends to the caller's list rather than returning one. A null particle adds nothing, and a
     * particle type outside the six handled kinds throws.
     */
    private void handleParticle(XmlSchemaParticle schemaParticle, List<XmlDataNodeBuilder> builders,
                                Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        if (schemaParticle == null) {
            return;
        }
        if (schemaParticle instanceof XmlSchemaSequence) {
            List<XmlDataNodeBuilder> nodeBuilders = handleSequence((XmlSchemaSequence)schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaChoice) {
            List<XmlDataNodeBuilder> nodeBuilders = handleChoice((XmlSchemaChoice)schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaElement) {
            XmlDataNodeBuilder nodeBuilder = handleElement((XmlSchemaElement)schemaParticle, types, xmlAnyTypeCount);
            builders.add(nodeBuilder);
        } else if (schemaParticle instanceof XmlSchemaAll) {
            List<XmlDataNodeBuilder> nodeBuilders = handleAll((XmlSchemaAll)schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaAny) {
            // Wildcards take the counter but not the type stack, since they never lead into a
            // named type.
            XmlDataNodeBuilder nodeBuilder = handleAny((XmlSchemaAny)schemaParticle, xmlAnyTypeCount);
            builders.add(nodeBuilder);
        } else if (schemaParticle instanceof XmlSchemaGroupRef) {
            List<XmlDataNodeBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef)schemaParticle, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else {
            throw new XmlDataNodeBuilderException("Unsupported schema particle type: " + schemaParticle.getClass().getName());
        }
    }

    /**
     * Dispatches one member of a sequence, choice or all. Elements and wildcards add one builder
     * each, while choices, groups, group refs and nested sequences add their flattened children.
     * Any other member kind throws, and the exception message includes the member.
     */
    private void handleMember(XmlSchemaObjectBase member, List<XmlDataNodeBuilder> builders, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        if (member instanceof XmlSchemaElement) {
            // A ref is handled as it stands, so the node keeps the ref's occurrence and takes the
            // target's name and type.
            XmlSchemaElement element = (XmlSchemaElement)member;
            XmlDataNodeBuilder builder = handleElement(element, types, xmlAnyTypeCount);
            builders.add(builder);
        } else if (member instanceof  XmlSchemaAny) {
                XmlDataNodeBuilder builder = handleAny((XmlSchemaAny) member, xmlAnyTypeCount);
                builders.add(builder);
        } else if (member instanceof XmlSchemaChoice) {
            List<XmlDataNodeBuilder> nodeBuilders = handleChoice((XmlSchemaChoice)member, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaGroup) {
            List<XmlDataNodeBuilder> nodeBuilders = handleGroup((XmlSchemaGroup)member, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaGroupRef) {
            List<XmlDataNodeBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef)member, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaSequence) {
            List<XmlDataNodeBuilder> nodeBuilders = handleSequence((XmlSchemaSequence)member, types, xmlAnyTypeCount);
            builders.addAll(nodeBuilders);
        }  else {
            throw new XmlDataNodeBuilderException("Invalid member type: " + member);
        }
    }

    /**
     * Returns null for a null attribute. Otherwise it tries the attribute's inline type, then the
     * type found by name in the schema collection, and finally a lookup by the type name alone.
     */
    private Converter getConverter(XmlSchemaAttribute attr ){
        Converter converter = null;
        if (attr != null) {
            XmlSchemaType schemaType = attr.getSchemaType();
            if (schemaType == null) {
                schemaType = attr.getParent().getParent().getTypeByQName(attr.getSchemaTypeName());
            }
            if (schemaType != null) {
                converter = converterFactory.get(schemaType);
            } else {
                converter = converterFactory.getByName(attr.getSchemaTypeName());
            }
        }
        return converter;
    }

    /**
     * Follows refs recursively to the target element. It returns the inline type if one exists,
     * otherwise the type looked up by name in the schema collection. That lookup can be null when
     * the name doesn't resolve. An element with neither an inline type nor a type name throws
     * MapperException.
     */
    private XmlSchemaType getSchemaType(XmlSchemaElement element) {
        if (!element.isRef()) {
            XmlSchemaType schemaType = element.getSchemaType();
            if (schemaType == null) {
                QName schemaTypeName = element.getSchemaTypeName();
                if (schemaTypeName == null) {
                    throw new MapperException("Unable to find type for element: " + element.getQName());
                } else {
                    return element.getParent().getParent().getTypeByQName(schemaTypeName);
                }
            } else {
                return schemaType;
            }
        } else {
            return getSchemaType(element.getRef().getTarget());
        }
    }

    /**
     * A ref element is named by its target's QName, so nodes built from refs carry the referenced
     * element's namespace and local name.
     */
    private QName getElementName(XmlSchemaElement element) {
        if (element.isRef()) {
            return element.getRef().getTargetQName();
        } else {
            return element.getQName();
        }
    }

    /**
     * Names the wildcard node from the counter, for example a count of 1 gives "ANY_1" as both the
     * node name and its field name. The namespace is the wildcard's namespace attribute, the
     * mapping type is String and the node is always qualified.
     */
    private XmlDataNodeBuilder handleAny(XmlSchemaAny any, XmlAnyTypeCounter xmlAnyTypeCounter) {
        int count = xmlAnyTypeCounter.getCount();
        String namespaceURI = any.getNamespace();
        return new XmlAnyDataNodeBuilder(namespaceURI, "ANY_" + count, MappingType.String, true, new FieldMap("ANY_" + count));
    }

    /**
     * Builds from a type plus a caller-chosen name instead of an element. Simple types give an
     * any-type node or a single primitive, both unqualified. Complex types go through the
     * name-based overloads, which never produce list nodes because no maxOccurs is available.
     */
    @SuppressWarnings("WeakerAccess")
    public List<XmlDataNodeBuilder> create(XmlSchemaType type, String name) {
        logger.debug("create: type {} {}", type, type.getQName());

        QName qName = type.getQName();

        if (type instanceof XmlSchemaSimpleType) {
            if (ANY_QNAME.equals(qName)) {
                // For the anyType case the namespace is the XML Schema namespace itself.
                String namespaceURI = qName.getNamespaceURI();
                XmlDataNodeBuilder builder = new XmlAnyDataNodeBuilder(namespaceURI, name, MappingType.None, false, new FieldMap(name));
                return Collections.singletonList(builder);
            }

            String namespaceURI = qName != null ? qName.getNamespaceURI() : null;
            Converter converter = converterFactory.get(type);
            XmlDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(namespaceURI, name, MappingTypes.get(type), converter, false, false, null, new FieldMap(name));
            return Collections.singletonList(builder);
        }

        // Fresh state per call, as in create(XmlSchemaElement).
        Stack<QName> types = new Stack<>();
        XmlAnyTypeCounter xmlAnyTypeCount = new XmlAnyTypeCounter(1);
        XmlDataNodeBuilder builder = handleComplexType(name, (XmlSchemaComplexType)type, types, xmlAnyTypeCount);
        return Collections.singletonList(builder);
    }

    /**
     * Unlike the element overload, this one skips all list detection. Only the abstract check,
     * simple content and plain objects apply, and the node is always unqualified.
     */
    private XmlDataNodeBuilder handleComplexType(String name, XmlSchemaComplexType complexType, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        logger.debug("handleComplexType: type {}", complexType);

        if (complexType.isAbstract()) {
            throw new XmlDataNodeBuilderException("Abstract complex types are not supported");
        }

        // Complex types with simple content (a value plus attributes) are handled separately.
        XmlSchemaContentModel contentModel = complexType.getContentModel();
        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
            return handleSimpleContentModel(name, complexType, false);
        }
        return handleComplexElement(name, complexType, types, xmlAnyTypeCount);
    }

    /**
     * Unlike the element overload, the attribute nodes become the child list of a single primitive
     * node rather than siblings inside an object wrapper. There is no repetition case.
     */
    private XmlDataNodeBuilder handleSimpleContentModel(String name, XmlSchemaComplexType complexType, boolean qualified) {
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension)complexType.getContentModel().getContent();
        String namespaceURI = complexType.getQName() != null ? complexType.getQName().getNamespaceURI() : null;

        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        handleAttributes(contentExtension.getAttributes(), builders);

        XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(contentExtension.getBaseTypeName());
        Converter converter;
        if (schemaType != null) {
            converter =  converterFactory.get(schemaType);
        } else {
            converter = converterFactory.getByName(contentExtension.getBaseTypeName());
        }
        MappingType type = MappingTypes.get(complexType);
        return new XmlPrimitiveDataNodeBuilder(namespaceURI, name, type, converter, qualified, false, builders, new FieldMap(name));
    }

    private XmlDataNodeBuilder handleComplexElement(String name, XmlSchemaComplexType complexType, Stack<QName> types, XmlAnyTypeCounter xmlAnyTypeCount) {
        // Recursive type definitions are not supported
        if (complexType.getQName() != null) {
            // Recursion is checked exactly as in the element overload, so named types nested below
            // the root are tracked on the same stack.
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            }
            types.push(complexType.getQName());
        }

        XmlSchemaParticle schemaParticle = complexType.getParticle();
        List<XmlDataNodeBuilder> builders = new ArrayList<>();
        handleParticle(schemaParticle, builders, types, xmlAnyTypeCount);
        handleComplexContentModel(complexType, builders, types, xmlAnyTypeCount);
        handleAttributes(complexType.getAttributes(), builders);

        // The namespace comes from the complex type's QName, and is null for an anonymous type,
        // while the local name always comes from the caller.
        QName elementName = complexType.getQName();

        if (complexType.getQName() != null) {
            types.pop();
        }

        return new XmlObjectDataNodeBuilder(
            elementName != null ? elementName.getNamespaceURI() : null,
            name,
            false,
            builders,
            new FieldMap(name));
    }
}
