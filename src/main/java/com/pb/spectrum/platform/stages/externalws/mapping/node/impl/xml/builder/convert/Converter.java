package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert;

/**
 * Turns the text of an element or attribute into the value stored in the record.
 */
public interface Converter {

    Object convert(String text);
}
