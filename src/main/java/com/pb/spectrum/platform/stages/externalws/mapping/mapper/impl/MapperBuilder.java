package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.List;

/**
 * Writes what it maps from a source record into a parent of type T.
 */
public interface MapperBuilder<T> {

    void build(DataNode source, T parent);

    List<MapperBuilder> getBuilders();
}
