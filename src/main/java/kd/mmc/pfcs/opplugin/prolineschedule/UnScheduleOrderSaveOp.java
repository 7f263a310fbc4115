/*
 * Checks the quantity fields of a pending production order on save and derives its status fields.
 * The validator rejects an order whose entry rows' assaginedqty sum exceeds orderqty. Inside the
 * transaction, beginOperationTransaction totals the quantities of the rows tied to an appointline,
 * then sets schedustatus and orderunscheduledqty from those totals before the order is written.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class UnScheduleOrderSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are requested so that the validator and the transaction step can read them
        // on the loaded orders.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("orderqty");
        e.getFieldKeys().add("orderunscheduledqty");
        e.getFieldKeys().add("assaginedqty");
        e.getFieldKeys().add("unscheduledqty");
        e.getFieldKeys().add("scheduledunlockqty");
        e.getFieldKeys().add("locknum");
        e.getFieldKeys().add("pushnum");
        e.getFieldKeys().add("schedustatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String billno = obj.getString("billno");
                    BigDecimal orderqty = obj.getBigDecimal("orderqty");
                    DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : entryentity) {
                        BigDecimal assaginedqty = row.getBigDecimal("assaginedqty");
                        // Rows with no assigned quantity count as zero. Unlike the transaction
                        // step, this sum includes rows without an appointline.
                        if(assaginedqty == null) assaginedqty = BigDecimal.ZERO;
                        sum = sum.add(assaginedqty);
                    }
                    // An equal sum passes; only a sum strictly above the order quantity is an
                    // error.
                    if(sum.compareTo(orderqty) > 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("单据编码：%s，分配数量总和不能大于订单数量。", "UnScheduleOrderSaveOp_0", "mmc-pfcs-opplugin", new Object[0]), billno)
                        );
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            BigDecimal orderQty = dataEntity.getBigDecimal("orderqty");
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            BigDecimal assaginedQty = BigDecimal.ZERO;
            BigDecimal unScheduledQty = BigDecimal.ZERO;
            BigDecimal scheduledUnLockQty = BigDecimal.ZERO;
            BigDecimal lockQty = BigDecimal.ZERO;
            BigDecimal pushQty = BigDecimal.ZERO;
            for(DynamicObject entryDyn : entryColl) {
                // Rows with no appointline are left out of every total.
                if(entryDyn.getDynamicObject("appointline") != null) {
                    assaginedQty = assaginedQty.add(entryDyn.getBigDecimal("assaginedqty"));
                    unScheduledQty = unScheduledQty.add(entryDyn.getBigDecimal("unscheduledqty"));
                    scheduledUnLockQty = scheduledUnLockQty.add(entryDyn.getBigDecimal("scheduledunlockqty"));
                    lockQty = lockQty.add(entryDyn.getBigDecimal("locknum"));
                    pushQty = pushQty.add(entryDyn.getBigDecimal("pushnum"));
                }
            }
            // 排产状态 A-未排产,B-部分已排产,C-全部已排产,F-部分已推送,G-全部已推送
            String scheduleStatus = "A";
            // The checks run in priority order, so any pushed quantity wins over lock state. For
            // an order of 100: pushnum 100 gives G and pushnum 20 gives F. With pushnum 0, 30
            // unlocked plus 70 locked gives C, 30 locked alone gives B, and nothing gives A.
            if(pushQty.compareTo(orderQty) == 0) {
                scheduleStatus = "G";
            } else if(pushQty.compareTo(BigDecimal.ZERO) > 0) {
                scheduleStatus ="F";
            } else if(scheduledUnLockQty.add(lockQty).compareTo(orderQty) >= 0) {
                scheduleStatus = "C";
            } else if(scheduledUnLockQty.compareTo(BigDecimal.ZERO) > 0 || lockQty.compareTo(BigDecimal.ZERO) > 0) {
                scheduleStatus = "B";
            }
            dataEntity.set("schedustatus", scheduleStatus);
            // The assigned quantity is taken off the order quantity and the rows' unscheduled
            // quantity is added back, so 100 ordered, 80 assigned and 20 unscheduled give 40.
            BigDecimal orderUnScheduledQty = orderQty.subtract(assaginedQty).add(unScheduledQty);
            dataEntity.set("orderunscheduledqty", orderUnScheduledQty);
        }
    }
}
