package com.pb.spectrum.platform.stages.externalws.mapping.node;

import java.util.ArrayList;

/**
 * A list field of a record: DataNodes for a list of objects, plain values for a list of primitives.
 */
public class ListNode extends ArrayList<Object> {
}
