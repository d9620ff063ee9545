package com.pb.spectrum.platform.stages.externalws.mapping;

/**
 * The type of a record field: a single value, a list of values, or None for untyped XML content.
 */
public enum MappingType {
    None,
    String, Boolean, Integer, Long, Float, Double, BigDecimal, Date, Time, DateTime,
    StringList, BooleanList, IntegerList, LongList, FloatList, DoubleList, BigDecimalList,
    DateList, TimeList, DateTimeList
}
