/*
 * Stand-in for the host platform's user service: the current user is a bos_user record whose id
 * the caller (the example, a test) sets.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;

public class UserServiceHelper {

    private static long currentUserId;

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static DynamicObject getCurrentUser(String selectProperties) {
        return Database.get().load("bos_user", currentUserId);
    }
}
