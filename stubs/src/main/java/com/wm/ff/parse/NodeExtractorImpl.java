// Stand-in for the flat-file engine's NodeExtractorImpl (com.wm.ff.parse): where a field sits in a record.
package com.wm.ff.parse;

import java.io.Serializable;

public class NodeExtractorImpl {
    /** The pos-th field of a delimited record (0 = record ID), or the pos-th sub-field (from 0) of a composite. */
    public static class NthFieldExtractor implements interfaces.NodeExtractor, Serializable {
        int pos;

        public NthFieldExtractor(int pos) {
            this.pos = pos;
        }
    }

    /** A field of the ID type. */
    public static class IDNodeExtractor extends NthFieldExtractor {
        public IDNodeExtractor(int pos) {
            super(pos);
        }
    }

    /** The pos-th field of a delimited record, split into sub-fields. */
    public static class CompositeExtractor implements interfaces.NodeExtractor, Serializable {
        int pos;
        NodeUsage usage;

        public CompositeExtractor(int pos) {
            this.pos = pos;
        }

        public void setNodeUsage(NodeUsage usage) {
            this.usage = usage;
        }
    }

    /** length characters from offset of the record. */
    public static class FixedPosExtractor implements interfaces.NodeExtractor, Serializable {
        int offset;
        int length;

        public FixedPosExtractor(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public int getOffset() {
            return offset;
        }
    }

    /** A field that always has value; inner says where it sits. */
    public static class FixedValueExtractor implements interfaces.NodeExtractor, Serializable {
        String value;
        interfaces.NodeExtractor inner;

        public FixedValueExtractor(String value, interfaces.NodeExtractor inner) {
            this.value = value;
            this.inner = inner;
        }
    }
}
