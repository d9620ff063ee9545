package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

/**
 * Numbers the xs:any wildcards of one mapping in schema order.
 */
public class XmlAnyTypeCounter {

    private int count;

    public XmlAnyTypeCounter(int start) {
        this.count = start;
    }

    /**
     * Returns the current number and moves on to the next.
     */
    public int getCount() {
        return count++;
    }
}
