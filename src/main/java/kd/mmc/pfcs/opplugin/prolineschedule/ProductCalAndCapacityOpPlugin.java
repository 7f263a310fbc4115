/*
 * Before the operation's transaction runs, this plugin deletes stored "pfcs_prodctcalandcapacity"
 * records that share a bill number and creator with the records being operated on but are not
 * among them. onPreparePropertys loads billno, id and creator so that
 * beforeExecuteOperationTransaction can read them from the data entities.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 产能日历 和 生产线产能 操作插件类
 *
 */
public class ProductCalAndCapacityOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预启用字段
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("prolinenum");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("date");
        e.getFieldKeys().add("creator");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        Map<Long, List<String>> creatorBillnos = new HashMap<>(10);
        List<Long> ids = new ArrayList<>(10);

        for (DynamicObject obj : dataEntities) {

            creatorBillnos.computeIfAbsent(obj.getLong("creator.id"), k -> new ArrayList<>(10)).add(obj.getString("billno"));
            // The ids gathered here are excluded in the filter below, so the records of this
            // operation never match their own delete.
            ids.add(obj.getLong("id"));

        }

        // 查询同编号、同创建人但不在本次操作中的记录

        for (Map.Entry<Long, List<String>> entry : creatorBillnos.entrySet()) {
            QFilter filter = new QFilter("billno", "in", entry.getValue());
            // A record is removed only when all three conditions hold: its bill number is among
            // those of the batch's records by its creator, and its id is outside the batch.
            filter.and("creator.id", "=", entry.getKey());
            filter.and("id", "not in", ids);

            // 删除这些重复的产能记录

            DeleteServiceHelper.delete("pfcs_prodctcalandcapacity", filter.toArray());
        }


    }


}
