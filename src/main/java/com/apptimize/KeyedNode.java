/*
 * Hashes a seed with an install id to give a stable bucket, so the same id always lands in the
 * same bucket for a given seed. Child nodes are reached through the visitor, which decides by
 * bucket.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Puts each install id into a bucket, from a hash of the node's seed and the id; the range nodes below it
 * select by bucket.
 */
public class KeyedNode implements Node {
    /**
     * This default count of 1000 buckets gives the range 0 to 999.
     */
    static final int BUCKETS = 1000;

    private final String seed;
    private final int buckets;
    private final List<Node> children;

    KeyedNode(String seed, int buckets, List<Node> children) {
        this.seed = seed;
        this.buckets = buckets;
        // The list is wrapped, not copied, so callers cannot change it through getChildren, but
        // changes to the list passed in still show through.
        this.children = Collections.unmodifiableList(children);
    }

    /**
     * @return the bucket of the id, in [0, buckets), or null when there is no id to bucket
     */
    public Integer resolve(String id) {
        // A null id, or zero or fewer buckets, gives null, which also avoids a modulo by zero.
        if (id == null || buckets <= 0) {
            return null;
        }
        CRC32 hash = new CRC32();
        hash.update((seed + id).getBytes(StandardCharsets.UTF_8));
        // getValue returns the checksum as an unsigned 32-bit value in a long, so the remainder is
        // never negative and the cast to int is exact; for example a checksum of 4000000123 with
        // 1000 buckets gives bucket 123.
        return (int) (hash.getValue() % buckets);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }
}
