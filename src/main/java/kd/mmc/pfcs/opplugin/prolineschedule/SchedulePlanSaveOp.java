/*
 * Prepares and saves schedule plans, then writes the change in each plan's scheduled quantity back
 * to its order. Before the transaction it stamps the optional paramId onto each plan, fills
 * schedulebaseqty for plans whose datasource is "B", and snapshots each plan's stored quantity and
 * line into the two maps. After the transaction those maps are compared with the saved values. The
 * net change is grouped by order and line, decreases are applied before increases, and the order
 * changes are saved. The notWriteBackOrder variable turns off both the snapshot and the
 * write-back, so the maps are only read when they were filled.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

/**
 * @desc 排产计划保存操作插件
 */
public class SchedulePlanSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Plan id to the scheduleqty stored before this save, read from the database by
     * setOldScheduleInfo. A plan that is missing here counts as zero, so its whole new quantity is
     * treated as an increase.
     */
    private Map<Long, BigDecimal> oldPlanQtyMap = new HashMap<>(16);
    /**
     * Plan id to the scheduleline stored before this save. A missing id gives 0, which
     * addPlanWriteBackModel treats as the line not having changed.
     */
    private Map<Long, Long> oldPlanLineMap = new HashMap<>(16);
    /**
     * Passed as the first constructor argument of the PlanWriteBackOrderContext built in
     * endOperationTransaction.
     */
    private long savedParamId = 0L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded onto the entities both transaction handlers read. The unit,
        // baseunit, materiel and quantity fields feed the base-quantity conversion, and id, billno
        // and scheduleline feed the write-back grouping.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("scheduleline");
        e.getFieldKeys().add("sourceorderid");
        e.getFieldKeys().add("scheduleqty");
        e.getFieldKeys().add("datasource");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("baseunit");
        e.getFieldKeys().add("materiel");
        e.getFieldKeys().add("datasource");
        e.getFieldKeys().add("scheduleqty");
        e.getFieldKeys().add("schedulebaseqty");
        e.getFieldKeys().add("scheduledate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The date validator is registered ahead of SchedulePlanOpValidator.
        e.addValidator(new SchedulePlanSaveValidator());
        e.addValidator(new SchedulePlanOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        // A blank or absent paramId leaves 0, and then the paramid field is not touched. A
        // non-numeric value makes parseLong throw NumberFormatException.
        String paramIdStr = variables.get("paramId");
        long paramId = 0L;
        if (StringUtils.isNotBlank(paramIdStr)) {
            paramId = Long.parseLong(paramIdStr);
            savedParamId = paramId;
        }
        // 获取换算后的基本单位数量
        Set<Long> unitids = new HashSet<>(8);
        // The first pass collects the target base unit ids, using the material's base unit when
        // the plan has none. This lets all the needed units load in one query.
        for (DynamicObject dataEntity : dataEntities) {
            if ("B"
                .equals(dataEntity.getString("datasource"))) {
                long baseUnitId = dataEntity.getLong("baseunit_id");
                if (baseUnitId == 0L) {
                    DynamicObject materiel = dataEntity.getDynamicObject("materiel");
                    baseUnitId = materiel.getLong("baseunit.id");
                }
                unitids.add(baseUnitId);
            }
        }
        // Loads the collected units with their precision fields, because the whole unit object is
        // passed to the conversion helper.
        DynamicObject[] units =
            BusinessDataServiceHelper.load("bd_measureunits", "id,precision,precisionaccount",
                new QFilter[] {new QFilter("id", "in", unitids)});
        Map<Long, DynamicObject> unitMap = new HashMap<>(8);
        for (DynamicObject obj : units) {
            unitMap.put(obj.getLong("id"), obj);
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 设置计划参数id
            if (paramId != 0L) {
                dataEntity.set("paramid", paramId);
            }
            if ("B"
                .equals(dataEntity.getString("datasource"))) {
                long srcUnit = dataEntity.getLong("unit_id");
                BigDecimal srcNum = dataEntity.getBigDecimal("scheduleqty");
                long targetUnit = dataEntity.getLong("baseunit_id");
                DynamicObject materiel = dataEntity.getDynamicObject("materiel");
                long materielBaseUnitId =
                    materiel.getLong("baseunit.id");
                // The fallback unit here was added to unitids in the first pass, so unitMap holds
                // it whenever the unit record exists.
                if (targetUnit == 0L) {
                    dataEntity.set("baseunit", unitMap.get(materielBaseUnitId));
                    targetUnit = materielBaseUnitId;
                }
                DynamicObject unitObj = unitMap.get(targetUnit);
                // If the unit record was not found, schedulebaseqty keeps whatever value it
                // already had.
                if (unitObj != null) {
                    dataEntity.set("schedulebaseqty",
                        SchedulePlanHelper.getDesQtyConv(materiel.getLong("id"), srcUnit, srcNum,
                            unitObj));
                }
            }
        }
        // The snapshot must be taken here, before the save writes, while the database still holds
        // the previous quantity and line. It is skipped under the same variable that makes
        // endOperationTransaction return early.
        boolean notWriteBackOrder = this.getOption().containsVariable("notWriteBackOrder");
        if (!notWriteBackOrder) {
            // 获取排产计划修改前的信息
            setOldScheduleInfo(e.getDataEntities());
        }
    }

    /**
     * 保存排产计划后，按排产数量的变化回写待排产订单
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        boolean notWriteBackOrder = this.getOption().containsVariable("notWriteBackOrder");
        if (notWriteBackOrder) {
            return;
        }
        // Only the boolean result decides the early return. The value written into the RefObject
        // is never inspected.
        boolean fromWorkBench = this.getOption().tryGetVariableValue("fromWorkBench", new RefObject<Object>());
        if (fromWorkBench) {
            return;
        }
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // Only plans kept by the helper take part in the write-back, and an empty result means
        // there is nothing to write back.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
        if (filteredPlans.length == 0) {
            return;
        }

        // setPlanInfo and setOrderInfo must run before addPlanWriteBackModel, because that method
        // reads the context's plan grouping and its order map.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(savedParamId, 0L);
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();

        addPlanWriteBackModel(context);

        // The models were sorted ascending by quantity, so decreases run first and release order
        // quantity before increases try to use it. For example, -5 on one line is applied before
        // +8 on another line of the same order.
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            if (writeBackModel.getScheduleQty().compareTo(BigDecimal.ZERO) < 0) {
                PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
            } else {
                BigDecimal needWriteQty = scheduleQtyAddWriteBack(context, writeBackModel);
                // Any positive remainder means the order could not absorb the increase. The error
                // is logged, and the exception aborts the operation, so saveNewChangeOrder is
                // never reached.
                if (needWriteQty.compareTo(BigDecimal.ZERO) > 0 && writeBackModel.getOrderId() != 0L) {
                    // 排产计划:%s 反写待排产订单失败，待排产订单可反写数量不足。
                    context.logErrorChangeInfo(writeBackModel);
                    throw new KDBizException(ResManager.loadKDString("排产计划:%s 反写待排产订单失败，待排产订单可反写数量不足。",
                        "SchedulePlanSaveOp_0", "mmc-pfcs-opplugin",
                        new Object[] {String.join(",", writeBackModel.getPlanNoList())}));
                }
            }
        }
        // Persists the order changes only after every model has been applied without error.
        context.saveNewChangeOrder();
    }

    /**
     * 数量增加反写
     */
    private BigDecimal scheduleQtyAddWriteBack(PlanWriteBackOrderContext context,
        PlanWriteBackOrderModel writeBackModel) {
        // Returns the part of the increase that could not be written. The input comes back
        // unchanged when the order is not in the context or the quantity is not positive.
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        DynamicObject orderDyn = context.getOrderMap().get(writeBackModel.getOrderId());
        if (orderDyn == null) {
            return needWriteQty;
        }
        if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
            return needWriteQty;
        }
        BigDecimal orderQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderDyn, "orderqty");
        DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
        // Entries with no assigned line are removed from the loaded order itself. That order is
        // later added to the save list, so the removal is saved as well.
        entryColl.removeIf(entryDyn -> entryDyn.getLong("appointline.id") == 0L);
        BigDecimal unScheduleQty = BigDecimal.ZERO;
        BigDecimal assainedQty = BigDecimal.ZERO;
        // unscheduledqty is summed only over entries on this model's line, while assaginedqty is
        // summed over all remaining entries.
        for (DynamicObject lineEntryDyn : entryColl) {
            if (lineEntryDyn.getLong("appointline.id") == writeBackModel.getScheduleLineId()) {
                unScheduleQty = unScheduleQty.add(
                    PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "unscheduledqty"));
            }
            assainedQty =
                assainedQty.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "assaginedqty"));
        }
        // Example: orderqty 100, total assigned 90 and 10 unscheduled on this line give 100 - 90 +
        // 10 = 20 available.
        BigDecimal orderRemainQty = orderQty.subtract(assainedQty).add(unScheduleQty);
        BigDecimal canWriteQty = BigDecimal.ZERO;
        // With 20 available, a need of 25 writes 20 and returns 5, which makes the caller throw. A
        // need of 15 writes 15 and returns 0.
        if (needWriteQty.compareTo(orderRemainQty) > 0) {
            canWriteQty = orderRemainQty;
            needWriteQty = needWriteQty.subtract(orderRemainQty);
        } else {
            canWriteQty = needWriteQty;
            needWriteQty = BigDecimal.ZERO;
        }
        // Records the order billno with the written quantity for later change logging.
        writeBackModel.getOrderDetailList()
            .add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), canWriteQty,
                BigDecimal.ZERO));
        // The order is queued for saving even when canWriteQty ends up as zero.
        context.getSaveOrderList().add(orderDyn);
        // 获取指定产线
        List<DynamicObject> lineEntryList = entryColl.stream().filter(entryDyn -> entryDyn
            .getLong("appointline.id") == writeBackModel
                .getScheduleLineId()).collect(Collectors.toList());
        // When no entry exists for the line, a new entry is created. It gets the whole written
        // quantity as both assigned and scheduled-unlock, with nothing unscheduled.
        if (lineEntryList.size() == 0) {
            DynamicObject lineEntryDyn = entryColl.addNew();
            DynamicObject lineDyn = writeBackModel.getScheduleLineId() == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(writeBackModel.getScheduleLineId(),
                    "mpdm_workcentre");
            lineEntryDyn.set("appointline", lineDyn);
            lineEntryDyn.set("peopleappointline", false);
            lineEntryDyn.set("assaginedqty", canWriteQty);
            lineEntryDyn.set("unscheduledqty", BigDecimal.ZERO);
            lineEntryDyn.set("scheduledunlockqty", canWriteQty);
            lineEntryList.add(lineEntryDyn);
        } else {
            for (int i = 0; i < lineEntryList.size(); i++) {
                DynamicObject lineEntryDyn = lineEntryList.get(i);
                BigDecimal entryUnScheduleQty = PlanWriteBackOrderHelper
                    .getDynamicBigDecimalValue(lineEntryDyn, "unscheduledqty");
                BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper
                    .getDynamicBigDecimalValue(lineEntryDyn, "scheduledunlockqty");
                // Unscheduled quantity on the line is converted first. Example: an entry with 4
                // unscheduled and canWrite 6 ends with 0 unscheduled and unlock +4, leaving
                // canWrite at 2.
                if (canWriteQty.compareTo(BigDecimal.ZERO) > 0
                    && entryUnScheduleQty.compareTo(BigDecimal.ZERO) > 0) {
                    if (entryUnScheduleQty.compareTo(canWriteQty) < 0) {
                        scheduledUnLockQty = scheduledUnLockQty.add(entryUnScheduleQty);
                        canWriteQty = canWriteQty.subtract(entryUnScheduleQty);
                        entryUnScheduleQty = BigDecimal.ZERO;
                    } else {
                        entryUnScheduleQty = entryUnScheduleQty.subtract(canWriteQty);
                        scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                        canWriteQty = BigDecimal.ZERO;
                    }
                    lineEntryDyn.set("unscheduledqty", entryUnScheduleQty);
                    lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);
                }
                // 还存在剩余数量，增加到最后一条分录中
                if (i == lineEntryList.size() - 1 && canWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                    scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                    lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);
                    BigDecimal assagineQty =
                        PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "assaginedqty");
                    assagineQty = assagineQty.add(canWriteQty);
                    lineEntryDyn.set("assaginedqty", assagineQty);
                }
            }
        }
        return needWriteQty;
    }

    /**
     * Keeps the first listed entry in the collection, removes the rest, and returns the first one,
     * or null when the list is empty.
     */
    private static DynamicObject removeOtherNoLineEntry(DynamicObjectCollection entryColl,
        List<DynamicObject> noLineEntryDynList) {
        DynamicObject noLineEntryDyn = null;
        if (!noLineEntryDynList.isEmpty()) {
            for (int i = 0; i < noLineEntryDynList.size(); i++) {
                if (i != 0) {
                    entryColl.remove(noLineEntryDynList.get(i));
                } else {
                    noLineEntryDyn = noLineEntryDynList.get(i);
                }
            }
        }
        return noLineEntryDyn;
    }

    /**
     * Removes every listed entry from the collection. An empty list does nothing.
     */
    private static void removeAllNoLineEntry(DynamicObjectCollection entryColl,
        List<DynamicObject> noLineEntryDynList) {
        if (!noLineEntryDynList.isEmpty()) {
            for (DynamicObject noLineEntryDyn : noLineEntryDynList) {
                entryColl.remove(noLineEntryDyn);
            }
        }
    }

    /**
     * Builds one write-back model per order and line from the net quantity change. Plans that
     * stayed on their line contribute new minus old. Plans that moved contribute their full new
     * quantity to the new line, and their full old quantity as a decrease to the old line in a
     * second pass.
     */
    private void addPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // 存储产线发生变化的排产计划按待排产订单分组
        Map<Long, Map<Long, Set<DynamicObject>>> changeLinePlanMap = new HashMap<>(10);
        // 存储临时排产计划模型
        List<PlanWriteBackOrderModel> tempModelList = new ArrayList<>(10);
        // 计算排产计划变化前后的影响情况
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap()
            .entrySet()) {
            Long orderId = autoPlanEntry.getKey();
            for (Map.Entry<Long, List<DynamicObject>> autoLinePlanEntry : autoPlanEntry.getValue().entrySet()) {
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(autoLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : autoLinePlanEntry.getValue()) {
                    long oldLineId = oldPlanLineMap.getOrDefault(planDyn.getLong("id"), 0L);
                    BigDecimal newScheduleQty =
                        PlanWriteBackOrderHelper.getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    BigDecimal oldScheduleQty;
                    // Example: a plan moving from line A to line B with old 10 and new 12 adds +12
                    // to B here. It is queued under A, where the second pass adds -10.
                    if (oldLineId == 0L || oldLineId == lineId) {
                        // 排产计划产线未发生变化
                        oldScheduleQty = oldPlanQtyMap.getOrDefault(planDyn.getLong("id"),
                            BigDecimal.ZERO);
                    } else {
                        // 排产计划产线发生变化
                        // 存储待计算差异的排产计划清单 该单据从旧产线重新计算
                        oldScheduleQty = BigDecimal.ZERO;
                        changeLinePlanMap
                            .computeIfAbsent(orderId, k -> new HashMap<>(10))
                            .computeIfAbsent(oldLineId, k -> new HashSet<>(10))
                            .add(planDyn);
                    }
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    writeBackModel.getPlanDetailList()
                        .add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), oldScheduleQty,
                            newScheduleQty));
                }
                // Checked after the loop, so even a plan with a zero net change fails when its
                // order was not loaded into the context.
                if (!context.getOrderMap().containsKey(orderId)) {
                    // 排产计划：%s 未找到对应的待排产订单。
                    throw new KDBizException(
                        ResManager.loadKDString("排产计划：%s 未找到对应的待排产订单。", "SchedulePlanSaveOp_1",
                            "mmc-pfcs-opplugin", new Object[]{String.join(",", writeBackModel.getPlanNoList())}));
                }
                // Order and line pairs with no net change produce no model.
                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                tempModelList.add(writeBackModel);
            }
        }
        // 计算产线变化前后的影响情况，统一变化
        for (Map.Entry<Long, Map<Long, Set<DynamicObject>>> oldPlanEntry : changeLinePlanMap.entrySet()) {
            Long orderId = oldPlanEntry.getKey();
            for (Map.Entry<Long, Set<DynamicObject>> autoLinePlanEntry : oldPlanEntry.getValue().entrySet()) {
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(new ArrayList<>(autoLinePlanEntry.getValue()));
                BigDecimal scheduleQty = BigDecimal.ZERO;
                // 计算从原产线的数量影响(原产线减少记录一下)
                for (DynamicObject planDyn : autoLinePlanEntry.getValue()) {
                    // The plan no longer sits on the old line, so its new quantity there is zero
                    // and its whole old quantity is subtracted.
                    BigDecimal newScheduleQty = BigDecimal.ZERO;
                    BigDecimal oldScheduleQty =
                        oldPlanQtyMap.getOrDefault(planDyn.getLong("id"), BigDecimal.ZERO);
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    writeBackModel.getPlanDetailList()
                        .add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), oldScheduleQty,
                            newScheduleQty));
                }
                if (!context.getOrderMap().containsKey(orderId)) {
                    // 排产计划：%s 未找到对应的待排产订单。
                    throw new KDBizException(
                        ResManager.loadKDString("排产计划：%s 未找到对应的待排产订单。", "SchedulePlanSaveOp_1",
                            "mmc-pfcs-opplugin", new Object[]{String.join(",", writeBackModel.getPlanNoList())}));
                }
                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                tempModelList.add(writeBackModel);
            }
        }
        // 按 待排产订单_产线 分组，合并同组的回写模型
        Map<String, List<PlanWriteBackOrderModel>> modelMap =
            tempModelList.stream().collect(Collectors.groupingBy(x -> x.getOrderId() + "_" + x.getScheduleLineId()));
        // The same order and line can get a model from each pass. Grouping by "orderId_lineId"
        // lets the first model in a group absorb the others' details and quantities.
        List<PlanWriteBackOrderModel> mergeList = new ArrayList<>(modelMap.size());
        modelMap.forEach((k, v) -> {
            if (v.size() > 1) {
                PlanWriteBackOrderModel mergedModel = v.get(0);
                BigDecimal mergedScheduleQty = mergedModel.getScheduleQty();
                for (int i = 1; i < v.size(); i++) {
                    mergedModel.getPlanDetailList().addAll(v.get(i).getPlanDetailList());
                    mergedModel.getOrderDetailList().addAll(v.get(i).getOrderDetailList());
                    mergedModel.getPlanDynList().addAll(v.get(i).getPlanDynList());
                    mergedScheduleQty = mergedScheduleQty.add(v.get(i).getScheduleQty());
                }
                // A merged group whose quantities cancel to zero is dropped. A single model is
                // kept as it is, because both passes already skip zero nets.
                if (mergedScheduleQty.compareTo(BigDecimal.ZERO) != 0) {
                    mergedModel.setScheduleQty(mergedScheduleQty);
                    mergeList.add(mergedModel);
                }
            } else {
                mergeList.add(v.get(0));
            }
        });
        // Ascending order puts negative models first, which endOperationTransaction relies on to
        // free quantity before increases.
        mergeList.sort(Comparator.comparing(PlanWriteBackOrderModel::getScheduleQty));
        context.getWriteBackModelList().addAll(mergeList);
    }

    /**
     * 获取排产计划修改前信息
     * @param dataEntities 排产计划行实体
     */
    private void setOldScheduleInfo(DynamicObject[] dataEntities) {
        // The previous values are read from the database rather than from the entities, which
        // already carry the edited values. Ids not found in the database are simply absent from
        // both maps.
        List<Long> planIdList =
            Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection oldPlanColl = QueryServiceHelper.query("pfcs_schedulplan_s",
            "id, scheduleqty, scheduleline",
            new QFilter[] {new QFilter("id", "in", planIdList)});
        for (DynamicObject oldPlanDyn : oldPlanColl) {
            oldPlanQtyMap.put(oldPlanDyn.getLong("id"), oldPlanDyn.getBigDecimal("scheduleqty"));
            oldPlanLineMap.put(oldPlanDyn.getLong("id"), oldPlanDyn.getLong("scheduleline"));
        }
    }
}
