/*
 * Maps one XML document through its schema and back to XML. It parses the schema and the document
 * with one namespace-aware parser and finds the schema element declared for the document's root.
 * It reads the document into a flat record with the builders made for that element, then prints
 * each field with its Java type. It then writes the record into a new document and prints that
 * document indented. Any failure prints a message and exits with status 1.
 */
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlMapperBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderFactoryImpl;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Does a calling stage's part: reads a service's XML document into a record through its schema,
 * prints the record, then writes the record back as XML.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length != 2) {
            fail("usage: Example <schema.xsd> <document.xml>");
        }
        try {
            DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed elements the namespace URI and local name that the
            // root lookup needs; without it getLocalName returns null.
            documents.setNamespaceAware(true);
            DocumentBuilder parser = documents.newDocumentBuilder();
            // Reports a malformed file by its exception alone, not on stderr as well.
            parser.setErrorHandler(new DefaultHandler());
            XmlSchemaCollection schemas = new XmlSchemaCollection();
            schemas.read(parser.parse(new File(args[0])));
            Document document = parser.parse(new File(args[1]));
            Element root = document.getDocumentElement();
            // A root element without a namespace is looked up under the empty namespace URI.
            QName rootName = new QName(root.getNamespaceURI() != null ? root.getNamespaceURI() : "", root.getLocalName());
            XmlSchemaElement element = schemas.getElementByQName(rootName);
            if (element == null) {
                fail("the schema declares no element " + rootName);
            }

            DataNode record = new DataNode();
            for (XmlDataNodeBuilder builder : new XmlDataNodeBuilderFactoryImpl().create(element)) {
                // The Document, not the root element, is passed as the parent, so each builder
                // finds the root as the document's child element, just as it finds nested elements
                // under their parent.
                builder.build(document, record);
            }
            System.out.println("Record:");
            for (Map.Entry<String, Object> field : record.entrySet()) {
                // The value's simple class name shows what the converters produced for each field,
                // e.g. Integer for an xs:int element.
                System.out.println("  " + field.getKey() + " = " + field.getValue()
                        + " (" + field.getValue().getClass().getSimpleName() + ")");
            }

            Document written = parser.newDocument();
            // The new document starts empty, so whatever the mapper appends to it becomes its
            // whole content.
            new XmlMapperBuilderFactory().create(element).build(record, written);
            System.out.println("XML:");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(written), new StreamResult(System.out));
        } catch (Exception e) {
            fail("cannot map " + args[1] + " with " + args[0] + ": " + e);
        }
    }

    /**
     * Exits the JVM and never returns, so a failed check does not fall through to the steps after
     * it.
     */
    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
