/*
 * Carries a record field name and whether it is mapped. Two instances are equal only when both the
 * name and the flag agree, and the mapper builders' equals and hashCode rely on this.
 */
package com.pb.spectrum.platform.stages.externalws.mapping;

import java.util.Objects;

/**
 * Names the record field that a schema node is mapped to.
 */
public class FieldMap {

    private final String name;
    private final boolean mapped;

    /**
     * A name alone marks the field as mapped.
     */
    public FieldMap(String name) {
        this(name, true);
    }

    public FieldMap(String name, boolean mapped) {
        this.name = name;
        this.mapped = mapped;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldMap that = (FieldMap) o;
        return mapped == that.mapped && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mapped);
    }
}
