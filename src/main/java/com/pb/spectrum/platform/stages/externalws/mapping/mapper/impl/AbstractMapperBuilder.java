package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Conditional;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNode;

import java.util.List;
import java.util.Objects;

/**
 * Holds what every mapper builder shares: the field it writes, the key it reads from its source,
 * its child builders and the condition under which it writes.
 */
public abstract class AbstractMapperBuilder<T> implements MapperBuilder<T> {

    protected String fieldName;
    protected MappingType type;
    protected boolean required;
    protected List<MapperBuilder> builders;
    protected Conditional conditional;
    /**
     * The key read from the source record: the source path when given, else the field's name.
     */
    protected String query;
    protected FieldMap fieldMap;

    protected AbstractMapperBuilder() {
    }

    protected AbstractMapperBuilder(String sourcePath, String fieldName, MappingType type, boolean required,
                                    List<MapperBuilder> builders, Conditional conditional, FieldMap fieldMap) {
        this.query = sourcePath != null ? sourcePath : fieldMap.getName();
        this.fieldName = fieldName;
        this.type = type;
        this.required = required;
        this.builders = builders;
        this.conditional = conditional;
        this.fieldMap = fieldMap;
    }

    /**
     * False when a condition is set and the source does not meet it, so nothing is written.
     */
    protected boolean isConditionMet(DataNode source) {
        return conditional == null || conditional.test(source);
    }

    /**
     * The value under the query key, or null when there is no source.
     */
    protected Object getValue(DataNode source) {
        return source != null ? source.get(query) : null;
    }

    @Override
    public List<MapperBuilder> getBuilders() {
        return builders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractMapperBuilder<?> that = (AbstractMapperBuilder<?>) o;
        return required == that.required &&
                Objects.equals(fieldName, that.fieldName) &&
                type == that.type &&
                Objects.equals(builders, that.builders) &&
                Objects.equals(conditional, that.conditional) &&
                Objects.equals(query, that.query) &&
                Objects.equals(fieldMap, that.fieldMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, type, required, builders, conditional, query, fieldMap);
    }
}
