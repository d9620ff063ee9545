/*
 * Writes a list of objects. build reads the source value under the query key and hands it to the
 * subclass: a single record goes to handleDataNode and anything else to handleListNode. The field
 * type passed up is null, since an object list has no single primitive type.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.ListNode;

import java.util.List;

/**
 * Writes a list of objects: each entry of the source's list, or its single object, goes through
 * the item builders.
 */
public abstract class AbstractObjectListMapperBuilder<T> extends AbstractMapperBuilder<T> {

    protected AbstractObjectListMapperBuilder() {
    }

    protected AbstractObjectListMapperBuilder(String sourceListPath, String fieldName, boolean required,
                                              List<MapperBuilder> builders, Conditional conditional, FieldMap fieldMap) {
        super(sourceListPath, fieldName, null, required, builders, conditional, fieldMap);
    }

    @Override
    public void build(DataNode source, T parent) {
        // A failed condition skips the whole list before the source is even read.
        if (!isConditionMet(source)) {
            return;
        }
        // When the key is absent the value is null, which is not a DataNode, so handleListNode
        // receives null.
        Object value = getValue(source);
        if (value instanceof DataNode) {
            handleDataNode((DataNode) value, parent);
        } else {
            handleListNode((ListNode) value, parent);
        }
    }

    protected abstract void handleListNode(ListNode sourceFields, T parent);

    protected abstract void handleDataNode(DataNode sourceField, T parent);
}
