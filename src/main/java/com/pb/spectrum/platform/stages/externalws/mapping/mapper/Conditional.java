package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.function.Predicate;

/**
 * Decides from its source record whether a builder writes anything.
 */
public interface Conditional extends Predicate<DataNode> {
}
