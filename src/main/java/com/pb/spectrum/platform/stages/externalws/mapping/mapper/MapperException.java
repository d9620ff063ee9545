package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

/**
 * Thrown when a schema or a value cannot be mapped.
 */
public class MapperException extends RuntimeException {

    public MapperException(String message) {
        super(message);
    }
}
