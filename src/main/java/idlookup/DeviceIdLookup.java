/*
 * Scans the table in order and returns on the first pair that matches both IDs; an empty table
 * gives false.
 */
package idlookup;

/**
 * Looks a USB vendor and product ID up in a table of {vendor, product} pairs.
 */
public final class DeviceIdLookup {
    private DeviceIdLookup() {
    }

    public static boolean contains(int[][] ids, int vid, int pid) {
        for (int[] id : ids) {
            // Each row needs at least two entries, or this throws ArrayIndexOutOfBoundsException.
            if (id[0] == vid && id[1] == pid) {
                return true;
            }
        }
        return false;
    }
}
