package com.pb.spectrum.platform.stages.externalws.mapping.node.impl;

import java.util.List;

/**
 * Creates the builders of type B that read what a source S describes into a record.
 */
public interface DataNodeBuilderFactory<B, S> {

    List<B> create(S source);
}
