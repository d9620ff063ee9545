package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

/**
 * Thrown when a schema cannot be turned into data node builders.
 */
public class XmlDataNodeBuilderException extends MapperException {

    public XmlDataNodeBuilderException(String message) {
        super(message);
    }
}
