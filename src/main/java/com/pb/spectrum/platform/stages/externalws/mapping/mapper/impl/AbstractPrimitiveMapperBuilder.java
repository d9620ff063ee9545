/*
 * Writes one value. When the condition holds, build looks up the query key in the source and
 * passes the value to the subclass's setValue under fieldName; when the lookup gives null, it
 * passes the default instead. It has no child builders, and its equality adds the default value to
 * the shared fields.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.Collections;
import java.util.Objects;

/**
 * Writes one value of the source record, or the default value when the record has none.
 */
public abstract class AbstractPrimitiveMapperBuilder<T> extends AbstractMapperBuilder<T> {

    protected String defaultValue;

    protected AbstractPrimitiveMapperBuilder() {
    }

    protected AbstractPrimitiveMapperBuilder(String sourcePath, String fieldName, MappingType type, boolean required,
                                             String defaultValue, Conditional conditional, FieldMap fieldMap) {
        super(sourcePath, fieldName, type, required, Collections.emptyList(), conditional, fieldMap);
        this.defaultValue = defaultValue;
    }

    @Override
    public void build(DataNode source, T parent) {
        if (!isConditionMet(source)) {
            return;
        }
        Object value = getValue(source);
        // A key that is present with a null value also falls back to the default; the default may
        // itself be null, and setValue then decides whether anything is written.
        setValue(parent, fieldName, value != null ? value : defaultValue);
    }

    protected abstract void setValue(T parent, String fieldName, Object value);

    @Override
    public boolean equals(Object o) {
        // super.equals has already matched the exact class, so the cast cannot fail.
        if (!super.equals(o)) return false;
        AbstractPrimitiveMapperBuilder<?> that = (AbstractPrimitiveMapperBuilder<?>) o;
        return Objects.equals(defaultValue, that.defaultValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), defaultValue);
    }
}
