package com.pb.spectrum.platform.stages.externalws.mapping.node;

import java.util.LinkedHashMap;

/**
 * A record: field names mapped to values, in insertion order.
 */
public class DataNode extends LinkedHashMap<String, Object> {
}
