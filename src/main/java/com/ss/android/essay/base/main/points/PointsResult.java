/*
 * Serves both as the request PointsTask sends and as the reply it returns, filled in place.
 */
package com.ss.android.essay.base.main.points;

/** A points request (whose user, for which action) and, once answered, the user's points. */
public class PointsResult {
    /**
     * Not final, because PointsTask overwrites it with the user id the server returns.
     */
    public long userId;
    /** The action the points are for (1: the daily login). */
    public final long action;
    /** The user's points after the award. */
    public int points;

    public PointsResult(long userId, long action) {
        this.userId = userId;
        this.action = action;
    }
}
