/*
 * Keeps a pending count in one process-wide static field that each call overwrites; it starts at 0
 * in every new process.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

/**
 * Holds the number of inbox letters still pending.
 */
public class PDAMNotificationCount {
    private static int pendingNotificationsCount;

    public static void setPendingNotificationsCount(int count) {
        pendingNotificationsCount = count;
    }
}
