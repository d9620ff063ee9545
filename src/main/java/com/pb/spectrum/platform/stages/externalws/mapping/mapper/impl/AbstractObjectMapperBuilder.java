/*
 * Writes an object. When the condition holds, the subclass creates one new node under the parent,
 * and each child builder writes into that node, reading from the same source record rather than a
 * nested one.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.List;

/**
 * Writes an object: a new node in the parent, filled by every child builder from the same source.
 */
public abstract class AbstractObjectMapperBuilder<T> extends AbstractMapperBuilder<T> {

    protected AbstractObjectMapperBuilder() {
    }

    protected AbstractObjectMapperBuilder(String sourcePath, String fieldName, boolean required,
                                          List<MapperBuilder> builders, Conditional conditional, FieldMap fieldMap) {
        super(sourcePath, fieldName, null, required, builders, conditional, fieldMap);
    }

    @Override
    public void build(DataNode source, T parent) {
        if (!isConditionMet(source)) {
            return;
        }
        T node = createNode(parent);
        // Children get the unchanged source, so their query keys are looked up in the same flat
        // record; they write into the node in list order.
        builders.forEach(builder -> builder.build(source, node));
    }

    protected abstract T createNode(T parent);
}
