/**
 * Road curve factor pairs, read as -numerators[i] * cos / denominators[i]. The index
 * (maxBarValue) is never written, so only pair 0 is read: one neutral pair.
 */
public class CurveTable {

    /**
     * The single pair 1/1 leaves the factor at -cos.
     */
    static final int[] numerators = {1};
    static final int[] denominators = {1};
}
