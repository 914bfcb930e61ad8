package com.inet.ora;

/**
 * Walks every entry of the bucket array of an EntryHashTable, chain by chain. It reads the table
 * as it is, so the table must not change while it is in use.
 */
final class BucketIterator {

    private final CachedStatement[] buckets;

    private int index;

    private CachedStatement current;

    BucketIterator( CachedStatement[] buckets ) {
        this.buckets = buckets;
    }

    boolean hasNext() {
        while( current == null && index < buckets.length ) {
            current = buckets[index++];
        }
        return current != null;
    }

    CachedStatement next() {
        if( !hasNext() ) {
            return null;
        }
        CachedStatement entry = current;
        current = entry.next;
        return entry;
    }
}
