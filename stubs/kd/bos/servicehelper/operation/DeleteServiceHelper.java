/*
 * Stand-in for the host platform's DeleteServiceHelper: deletes the matching records without
 * running an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        return Database.get().delete(entityNumber, filters);
    }
}
