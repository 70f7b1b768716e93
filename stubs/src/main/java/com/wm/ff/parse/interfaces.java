// Stand-in for the flat-file engine's interfaces (com.wm.ff.parse.interfaces).
package com.wm.ff.parse;

/** The kinds of schema parts the flat-file engine works with. */
public interface interfaces {
    /** An ordered set of record usages, each with an optional child container. */
    interface NodeUsageContainer {
        NodeContainerIterator getContainerIterator();

        NodeUsageIterator getAlternateNameIterator();

        int size();
    }

    /** Walks a container in schema order. */
    interface NodeContainerIterator {
        boolean next();

        NodeUsageContainer getChildContainer();

        NodeUsage getNodeUsage();

        /** Walks the child container of the current usage; null when it has none. */
        default NodeContainerIterator getChildIterator() {
            NodeUsageContainer c = getChildContainer();
            return c == null ? null : c.getContainerIterator();
        }
    }

    /** Finds usages of a container by alternate name (the key in the data). */
    interface NodeUsageIterator {
        boolean isAllowed(String alternateName);

        NodeUsage getNodeUsage();

        NodeUsageContainer getChildContainer();

        /** The next mandatory usage passed over by isAllowed (each is given once), null if none. */
        NodeUsage getSkippedNode();

        /** The next mandatory usage after the current one not yet given, null if none. */
        NodeUsage nextManditory();
    }

    /** Tells the record of a parsed line and writes the record ID when composing. */
    interface RecordIdentifier {
        void addIDToComposer(String id, Composer composer);
    }

    /** Splits the data into records. */
    interface RecordParser {
    }

    /** Keeps the totals of the records composed and fills them into the records that report them. */
    interface Totalar {
        /** The values to write for record id, totals filled in; records of its own may be written to sink first. */
        com.wm.data.IData total(String id, com.wm.data.IData record, com.wm.ff.parse.io.FFDataSink sink) throws java.io.IOException;

        /** Record id has been written. */
        void count(String id);
    }

    /** Takes a field or composite out of a record. */
    interface NodeExtractor {
    }
}
