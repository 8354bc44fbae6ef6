/*
 * Answers whether a permission bitmask grants a capability by testing a single bit.
 */
package no.qualebex.collectorpro.domain.utilities;

public class PermissionUtility {

    public static final int READ = 1;
    public static final int WRITE = 2;
    private static final int CAN_CHANGE_STATUS = 4;
    private static final int CAN_COMMENT = 8;


    /**
     * For control 6 (WRITE plus CAN_CHANGE_STATUS) this returns true, while
     * hasCommentPermission(6) returns false because 6 & 8 is 0.
     */
    public static boolean hasStatusChangePermission(int control) {
        return (control & CAN_CHANGE_STATUS) > 0;
    }

    public static boolean hasCommentPermission(int control) {
        return (control & CAN_COMMENT) > 0;
    }

    public static boolean hasWritePermission(int control) {
        return (control & WRITE) > 0;
    }
}
