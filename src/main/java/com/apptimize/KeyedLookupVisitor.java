package com.apptimize;

/**
 * Resolves the key on each visited {@link KeyedNode} and passes the node on only when a value
 * is found; the previously resolved value is restored afterwards.
 */
class KeyedLookupVisitor extends CompositeVisitor {
    private final String key;
    private Integer resolvedValue = null;
    // Stored XOR-encoded and decoded when the class is loaded.
    private static final String missingKeyMessage = decode("");

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int xorval;
            switch (pos % 5) {
                case 0: xorval = 92; break;
                case 1: xorval = 87; break;
                case 2: xorval = 44; break;
                case 3: xorval = 68; break;
                default:
                    xorval = 71;
            }
            chars[pos] = (char) (chars[pos] ^ xorval);
        }
        return new String(chars).intern();
    }

    public KeyedLookupVisitor(String key, Visitor visitor) {
        super(visitor);
        this.key = key;
    }

    @Override
    public boolean visit(final KeyedNode node) {
        Integer originalResolvedValue = resolvedValue;
        try {
            resolvedValue = node.resolve(key);
            if(resolvedValue == null) {
                Log2.error(ExperimentRunner.TAG, missingKeyMessage);
                return false;
            }

            super.visit(node);
            return true;
        }
        finally {
            resolvedValue = originalResolvedValue;
        }
    }

    static Integer resolvedValueOf(KeyedLookupVisitor visitor) {
        return visitor.resolvedValue;
    }

    @Override
    public boolean visit(final Payload node) {
        return true;
    }

    @Override
    public boolean visit(final ExperimentGroup node) {
        return true;
    }
}
