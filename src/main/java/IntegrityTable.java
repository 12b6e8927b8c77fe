/**
 * The values that GameScreen's CHECK_0..7 and DecryptingCanvas's guard constants 8..13 are
 * compared with. Each entry equals the constant of the same index.
 */
public final class IntegrityTable {
    public static final int[] VALUES = {8224, 4247, 35120, 23760, 14110, 57648, 6846, 6072, 39109, 33389, 56480, 12728, 30344, 18386};
    /**
     * The same table, under the name DecryptingCanvas reads.
     */
    public static final int[] checksums = VALUES;
}
