/*
 * Builds an ObjectClassInfoBuilder of the given type by parsing the XML at a URL and adding one
 * AttributeInfo for each attribute element it finds. Any failure while reading, parsing or
 * resolving a type yields a ConfigurationException keyed fine.schema.error, so callers never get a
 * partly filled builder.
 */
package com.ixvifen.icf.connector.fine.util;

import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.common.objects.AttributeInfo;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfoBuilder;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an object class's attributes from a schema XML file: one
 * {@code <attribute name="…" type="java.lang.String" required="false" multiValued="false"/>}
 * per attribute under the root element; type, required and multiValued may be left out.
 */
public class ConnectorSchemaFactory {

    public static ObjectClassInfoBuilder parseXmlAndConvertToInfoBuilder(String objectClassType, URL xmlUrl) {
        ObjectClassInfoBuilder builder = new ObjectClassInfoBuilder().setType(objectClassType);
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = xmlUrl.openStream()) {
            // getElementsByTagName matches attribute elements at any depth, in document order, not
            // only direct children of the root.
            NodeList attributes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element attribute = (Element) attributes.item(i);
                // DOM getAttribute returns an empty string for a missing attribute, so an absent
                // type falls back to String and absent required or multiValued parse as false.
                String type = attribute.getAttribute("type");
                builder.addAttributeInfo(new AttributeInfo(attribute.getAttribute("name"),
                        type.isEmpty() ? String.class : Class.forName(type),
                        Boolean.parseBoolean(attribute.getAttribute("required")),
                        Boolean.parseBoolean(attribute.getAttribute("multiValued"))));
            }
        } catch (Exception e) {
            // A type name that Class.forName cannot load also ends up here.
            throw new ConfigurationException("fine.schema.error", e);
        }
        return builder;
    }
}
