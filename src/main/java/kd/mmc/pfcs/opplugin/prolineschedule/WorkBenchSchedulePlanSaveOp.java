/*
 * Keeps pending-production orders in step with schedule plans saved from the workbench. Before the
 * save, workbench plans get a merge key and a base-unit quantity, and the stored schedule
 * quantities of all saved plans are copied into a field. After the save, each plan's change (new
 * quantity minus stored quantity) is grouped into write-back models: auto plans by order and
 * schedule line, manual plans by merge key and line. Decreases go to a helper, while increases are
 * spread over the matching orders' entries. Any surplus either stops the save or goes to a
 * non-source order.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.MergeKeyHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

public class WorkBenchSchedulePlanSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Stored schedule quantity per plan id, read from the database in beginOperationTransaction
     * and used in endOperationTransaction, so the begin step must run first for the deltas to be
     * right; plans missing here count as having an old quantity of zero.
     */
    private Map<Long,BigDecimal> oldPlanScheduleMap = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // A set, so a merge-dimension field that is already in the fixed list is not added twice.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("billno");
        fieldSet.add("scheduleline");
        fieldSet.add("sourceorderid");
        fieldSet.add("mergekey");
        fieldSet.add("scheduleqty");
        // 计划单数据源
        fieldSet.add("datasource");

        // Every order merge dimension that maps to a plan field is loaded too, since
        // MergeKeyHelper.calKeyStr may need those fields to build a missing merge key; dimensions
        // with no plan field (blank mapping) are skipped.
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        for (String mergeField : mergeDimension) {
            String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
            if (StringUtils.isNotBlank(planField)) {
                fieldSet.add(planField);
            }
        }

        e.getFieldKeys().addAll(fieldSet);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The boolean returned by tryGetVariableValue is used as the workbench flag, and the value
        // placed in the RefObject is never read.
        boolean fromWorkBench = getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        // 工作台发起
        if (fromWorkBench) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // An existing merge key is kept, and only plans without one get a key computed
                // from their loaded dimension fields.
                if (StringUtils.isBlank(dataEntity.getString("mergekey"))) {
                    MergeKeyHelper.calKeyStr(dataEntity);
                }

                // 数量转换
                long materielId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity,"materiel");
                long unitId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity,"unit");
                long baseUnitId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity,"baseunit");
                BigDecimal scheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(dataEntity,"scheduleqty");

                // When the plan has no base unit, the material's base unit is used instead; if the
                // material is not in the cache, baseUnitId stays 0.
                if (baseUnitId==0L){
                    DynamicObject matDynWithUnit = BusinessDataServiceHelper.loadSingleFromCache(materielId, "bd_material", "baseunit");
                    if (matDynWithUnit != null) {
                        baseUnitId = matDynWithUnit.getLong("baseunit.id");
                    }
                }

                // Only the precision fields are loaded, because the base unit is needed here just
                // for rounding in the conversion and for setting it back on the plan.
                DynamicObject baseUnitDyn = BusinessDataServiceHelper.loadSingleFromCache(baseUnitId, "bd_measureunits","precision, precisionaccount");

                // Converts scheduleqty from the plan's unit to the base unit for this material,
                // and the result is stored as schedulebaseqty with the resolved base unit.
                BigDecimal desQtyConv = SchedulePlanHelper.getDesQtyConv(materielId, unitId, scheduleQty, baseUnitDyn);

                dataEntity.set("baseunit",baseUnitDyn);
                dataEntity.set("schedulebaseqty",desQtyConv);
            }
        }

        // Runs for every save, workbench or not, and reads the values still stored in the
        // database, so that endOperationTransaction can compute new minus old per plan.
        oldPlanScheduleMap = getOldScheduleQtyMap(e.getDataEntities());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 是否工作台
        boolean fromWorkBench = getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        if (!fromWorkBench){
            return;
        }

        Map<String, String> variables = getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        // Blank parameters default to "0" so that Long.parseLong below never fails on an empty
        // value.
        paramIdStr = StringUtils.isBlank(paramIdStr) ? "0" : paramIdStr;
        String ctxIdStr = variables.get("ctxId");
        ctxIdStr = StringUtils.isBlank(ctxIdStr) ? "0" : ctxIdStr;

        DynamicObject[] schedulePlanArray  = e.getDataEntities();

        // Only plans whose data source passes this filter take part in write-back; if none do,
        // nothing is written.
        DynamicObject[] filteredPlans  = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray, StringUtils.isNotBlank(variables.get("paramId")));
        if (filteredPlans.length == 0){
            return;
        }

        // The context holds the plans, the loaded orders, the models and the orders to save, and
        // is shared by every step that follows.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr),Long.parseLong(ctxIdStr));
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        // Orders must be loaded before the models are built, because addAutoPlanWriteBackModel
        // checks each plan's order against context.getOrderMap().
        context.setOrderInfo();
        // Auto models are added before manual ones, so they come first in the write-back loop
        // below.
        addAutoPlanWriteBackModel(context);
        addManualPlanWriteBackModel(context);

        List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>(10);
        Map<Long,BigDecimal> planQtyMap = new HashMap<>(16);

        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()){
            // A negative delta means the plans were reduced, and the helper returns that quantity
            // to the orders; zero deltas never reach here because both builders skip them.
            if (writeBackModel.getScheduleQty().compareTo(BigDecimal.ZERO)<0){
                PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
            }else {
                BigDecimal needWriteQty = scheduleQtyAddWriteBack(context, writeBackModel);
                // A positive result is the part of the increase that no order could absorb.
                if (needWriteQty.compareTo(BigDecimal.ZERO) > 0){
                    // Auto models are tied to a specific order, so a shortfall there is an error:
                    // the change is logged and the save is stopped.
                    if (writeBackModel.getOrderId() != 0L){
                        context.logErrorChangeInfo(writeBackModel);
                        throw  new KDBizException(ResManager.loadKDString(
                                "排产计划:%s 反写待排产订单失败，待排产订单可反写数量不足。",
                                "WorkBenchSchedulePlanSaveOp_0",
                                "mmc-pfcs-opplugin",
                                String.join(",", writeBackModel.getPlanNoList())));
                    }else {
                        // 需要反写到非源头订单
                        DynamicObject planDyn = writeBackModel.getPlanDynList().get(0);
                        // Manual models carry no order id of their own, so the surplus is
                        // collected for a non-source order; planQtyMap keys it by the group's
                        // first plan only.
                        writeBackModelList.add(writeBackModel);
                        planQtyMap.put(planDyn.getLong("id"),needWriteQty);
                    }
                }
            }
        }

        if (writeBackModelList.size()>0){
            PlanWriteBackOrderHelper.saveNonSourceOrder(writeBackModelList,planQtyMap);
        }

        // Saves the orders collected in the context, including those changed by
        // scheduleQtyAddWriteBack.
        context.saveChangeOrder();
    }

    /**
     * Spreads one positive delta over candidate orders in the helper's order and returns what is
     * left unplaced (zero when fully placed). Per order, available = orderqty − quantity assigned
     * to any line + unscheduledqty of entries for this model's line. Example: orderqty 100,
     * line-assigned 60, matching line unscheduled 10 → available 50; a delta of 70 writes 50 and
     * carries 20 to the next order.
     */
    private BigDecimal scheduleQtyAddWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        // 查找反写排序后的订单
        List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
        // 待反写数量
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        for (int orderIndex = 0; orderIndex < orderIds.size(); orderIndex++) {
            Long orderId = orderIds.get(orderIndex);
            // Ids with no loaded order are skipped without using up any quantity.
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            if (orderDyn != null) {
                // Stops once the delta is fully placed, so later orders are not touched.
                if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0){
                    break;
                }

                // 单据信息
                BigDecimal orderQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderDyn, "orderqty");
                DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");

                //遍历分录,查找对应的需要更新行,累计已指定数量
                Map<String, Object> resultMap = getOrderEntryInfo(orderDyn,writeBackModel);
                List<DynamicObject> lineEntryDynList = (List<DynamicObject>) resultMap.get("lineEntryDyn");
                List<DynamicObject> noLineEntryDynList = (List<DynamicObject>) resultMap.get("noLineEntryDyn");
                BigDecimal haveLineAssainedQty = (BigDecimal) resultMap.getOrDefault("haveLineAssainedQty", BigDecimal.ZERO);


                // 未指定工作中心的数量
                BigDecimal freeQty = orderQty.subtract(haveLineAssainedQty);
                BigDecimal unScheduleQty = BigDecimal.ZERO;
                // 计算指定行的未排产数量
                for (DynamicObject lineEntryDyn : lineEntryDynList) {
                    unScheduleQty = unScheduleQty.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,"unscheduledqty"));
                }
                // 可顶剩余数量
                BigDecimal orderRemainQty = freeQty.add(unScheduleQty);
                // 当前可反写数量
                BigDecimal canWriteQty = BigDecimal.ZERO;
                // Only the last order in the list may grow, and only if its datasource is
                // non-source. Example: available 50, need 70 → orderqty +20 and all 70 written
                // here; any other order gives its 50 and passes 20 on.
                if (needWriteQty.compareTo(orderRemainQty)>0){
                    // 需要反写数量大于订单剩余可反写数量
                    if (orderIndex == orderIds.size() - 1 && StringUtils.equals(orderDyn.getString("datasource"), ManualOriginStatusEnum.NONSOURCE.getValue())){
                        // 最后一张非源头订单，直接增加订单数量，可反写数量为需要反写数量
                        BigDecimal noSourceOrderAddQty = needWriteQty.subtract(orderRemainQty);
                        orderQty = orderQty.add(noSourceOrderAddQty);
                        orderDyn.set("orderqty",orderQty);

                        canWriteQty = needWriteQty;
                        needWriteQty = BigDecimal.ZERO;
                        orderRemainQty = BigDecimal.ZERO;
                    }else {
                        canWriteQty = orderRemainQty;
                        needWriteQty = needWriteQty.subtract(orderRemainQty);
                        orderRemainQty = BigDecimal.ZERO;
                    }
                }else {
                    // 订单剩余数量足够，全部反写，剩余需要反写数量=0
                    canWriteQty = needWriteQty;

                    orderRemainQty = orderRemainQty.subtract(needWriteQty);
                    needWriteQty = BigDecimal.ZERO;
                }

                // Nothing is recorded or saved for an order that took no quantity.
                if (canWriteQty.compareTo(BigDecimal.ZERO) !=0){
                    // 记录订单变更明细
                    writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), canWriteQty, BigDecimal.ZERO));
                    // 记录需要保存的订单
                    context.getSaveOrderList().add(orderDyn);

                    // 存在对应工作中心的分录
                    if (CollectionUtils.isNotEmpty(lineEntryDynList)) {
                        // 需要合并的数量
                        BigDecimal needMergeQty = BigDecimal.ZERO;
                        // 拆分到行
                        for (int i=0;i<lineEntryDynList.size();i++){
                            DynamicObject lineEntryDyn = lineEntryDynList.get(i);
                            // 产品的未排产数量
                            BigDecimal entryUnScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "unscheduledqty");
                            // 产品的已排产未锁定数量
                            BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "scheduledunlockqty");
                            // Entries with no unscheduled quantity are left as they are, but the
                            // last entry can still take the leftover below.
                            if (canWriteQty.compareTo(BigDecimal.ZERO) > 0 && entryUnScheduleQty.compareTo(BigDecimal.ZERO) > 0) {
                                if (entryUnScheduleQty.compareTo(canWriteQty) < 0) {
                                    // 小于
                                    scheduledUnLockQty = scheduledUnLockQty.add(entryUnScheduleQty);
                                    canWriteQty = canWriteQty.subtract(entryUnScheduleQty);
                                    entryUnScheduleQty = BigDecimal.ZERO;
                                } else {
                                    // 行未排产数量大于等于待反写数量
                                    entryUnScheduleQty = entryUnScheduleQty.subtract(canWriteQty);
                                    scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                                    canWriteQty = BigDecimal.ZERO;
                                }

                                lineEntryDyn.set("unscheduledqty", entryUnScheduleQty);

                                lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);
                            }
                            // 最后一行开启新指定
                            if (i == lineEntryDynList.size() -1 && canWriteQty.compareTo(BigDecimal.ZERO) > 0){
                                needMergeQty = canWriteQty;

                                scheduledUnLockQty = scheduledUnLockQty.add(needMergeQty);
                                lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);

                                BigDecimal assagineQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "assaginedqty");
                                assagineQty = assagineQty.add(needMergeQty);
                                lineEntryDyn.set("assaginedqty", assagineQty);
                            }
                        }
                        // 有新指定数量时调整未指定分录
                        if (needMergeQty.compareTo(BigDecimal.ZERO) > 0) {
                            // The unassigned part is what is left after existing line assignments
                            // and the new one. Example: orderqty 100, line-assigned 60, needMerge
                            // 20 → 20 stays unassigned.
                            BigDecimal orderUnScheduleQty = orderQty.subtract(haveLineAssainedQty.add(needMergeQty));
                            // 重新构建或合并非指定分录
                            DynamicObject noLineEntryDyn = removeOtherNoLineEntry(entryColl, noLineEntryDynList);
                            // When the whole order is now assigned to lines, the unassigned entry
                            // is removed instead of being kept at zero.
                            if (orderUnScheduleQty.compareTo(BigDecimal.ZERO) == 0){
                                // 删除行
                                if (noLineEntryDyn != null){
                                    entryColl.remove(noLineEntryDyn);
                                }
                            }else{
                                if (noLineEntryDyn == null){
                                    noLineEntryDyn = entryColl.addNew();
                                }
                                // 更新指定数量和未排产数量
                                noLineEntryDyn.set("assaginedqty", orderUnScheduleQty);
                                noLineEntryDyn.set("unscheduledqty", orderUnScheduleQty);
                            }
                        }
                    }else {
                        // 重新构建或合并非指定分录
                        DynamicObject noLineEntryDyn = removeOtherNoLineEntry(entryColl, noLineEntryDynList);
                        if (noLineEntryDyn == null){
                            noLineEntryDyn = entryColl.addNew();
                        }
                        // 指定数量
                        noLineEntryDyn.set("assaginedqty",canWriteQty);
                        // 未排产数量
                        noLineEntryDyn.set("unscheduledqty",BigDecimal.ZERO);
                        // 已排产未锁定数量
                        noLineEntryDyn.set("scheduledunlockqty",canWriteQty);

                        // 指定工作中心
                        DynamicObject lineDyn = writeBackModel.getScheduleLineId() == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(writeBackModel.getScheduleLineId(), "mpdm_workcentre");
                        noLineEntryDyn.set("appointline",lineDyn);
                        // 计算工作中心
                        noLineEntryDyn.set("calcline",lineDyn);
                        // 剩余数量另加一条未指定分录
                        if (orderRemainQty.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObject noLineDyn = entryColl.addNew();

                            // 指定数量
                            noLineDyn.set("assaginedqty",orderRemainQty);
                            // 未排产数量
                            noLineDyn.set("unscheduledqty",orderRemainQty);
                        }
                    }
                }
            }
        }

        return needWriteQty;
    }

    /**
     * 保留第一条未指定工作中心的分录,其余删除
     * @param entryColl 分录集合
     * @param noLineEntryDynList 未指定工作中心的分录
     * @return 保留的分录,不存在时返回null
     */
    private static DynamicObject removeOtherNoLineEntry(DynamicObjectCollection entryColl, List<DynamicObject> noLineEntryDynList) {
        // Callers pass the list built by getOrderEntryInfo, so every entry removed here is one
        // that is still in entryColl.
        DynamicObject noLineEntryDyn = null;
        if (CollectionUtils.isNotEmpty(noLineEntryDynList)){
            for (int i=0; i<noLineEntryDynList.size();i++){
                // 保留第一行，其余全部删除
                if (i != 0){
                    entryColl.remove(noLineEntryDynList.get(i));
                }else {
                    noLineEntryDyn = noLineEntryDynList.get(i);
                }
            }
        }
        return noLineEntryDyn;
    }


    /**
     * Returns three values under fixed keys: the total assaginedqty of entries with any appointed
     * or calculated line, the entries tied to neither, and the entries whose appointed or
     * calculated line equals the model's schedule line.
     */
    private Map<String, Object> getOrderEntryInfo(DynamicObject orderDyn,PlanWriteBackOrderModel writeBackModel) {
        List<DynamicObject> lineEntryDynList = new ArrayList<>(10);
        List<DynamicObject> noLineEntryDynList = new ArrayList<>(10);

        DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");

        BigDecimal haveLineAssainedQty = BigDecimal.ZERO;
        for (int i=0;i<entryColl.size();i++){
            DynamicObject entryDyn = entryColl.get(i);
            BigDecimal assaginedQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn,"assaginedqty");

            long appointLineId = entryDyn.getLong("appointline.id");
            long calcLineId = entryDyn.getLong("calcline.id");
            // An entry counts as line-assigned when either line is set, even if it belongs to a
            // different line than the model's.
            if (appointLineId != 0L || calcLineId != 0L){
                haveLineAssainedQty =  haveLineAssainedQty.add(assaginedQty);
            }else {
                noLineEntryDynList.add(entryDyn);
            }

            // Appointed line is checked first and calculated line second, so an entry matching
            // both is added only once.
            if (appointLineId == writeBackModel.getScheduleLineId()){
                lineEntryDynList.add(entryDyn);
            }else if (calcLineId == writeBackModel.getScheduleLineId()){
                lineEntryDynList.add(entryDyn);
            }
        }

        Map<String,Object> resultMap = new HashMap<>(3);
        resultMap.put("haveLineAssainedQty", haveLineAssainedQty) ;
        resultMap.put("lineEntryDyn", lineEntryDynList) ;
        resultMap.put("noLineEntryDyn", noLineEntryDynList);

        return resultMap;
    }

    /**
     * 按照合并键、排产工作中心分组构造反写实体信息
     */
    private void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // 根据合并键查找待排产订单【手工录入不需要考虑指定】
        for (Map.Entry<String, Map<Long, List<DynamicObject>>> manualPlanEntry : context.getManualPlanMap().entrySet()) {
            String mergeKey = manualPlanEntry.getKey();

            // One model per merge key and schedule line, with all plans of that group summed into
            // one delta.
            for (Map.Entry<Long,List<DynamicObject>> manualLinePlanEntry : manualPlanEntry.getValue().entrySet()){
                Long lineId = manualLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(manualLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : manualLinePlanEntry.getValue()){
                    // Delta per plan is new minus stored quantity. Example: stored 40, now 55 →
                    // +15; a plan with no stored row adds its whole quantity.
                    BigDecimal oldScheduleQty = oldPlanScheduleMap.getOrDefault(planDyn.getLong("id"),BigDecimal.ZERO);
                    BigDecimal newScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    writeBackModel.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"),oldScheduleQty,newScheduleQty));
                }
                // Groups whose changes cancel out are dropped, but the plan details built above go
                // with them.
                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                // No order id is set on these models; the orders are found through the merge key.
                writeBackModel.setMergeKey(mergeKey);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                context.getWriteBackModelList().add(writeBackModel);
            }
        }

    }

    /**
     * 按照订单、排产工作中心分组构造反写实体信息
     */
    private void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // 按订单分组处理
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap().entrySet()) {
            List<PlanWriteBackOrderModel> tempModelList = new ArrayList<>(10);
            Long orderId = autoPlanEntry.getKey();

            for (Map.Entry<Long,List<DynamicObject>> autoLinePlanEntry : autoPlanEntry.getValue().entrySet()){
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(autoLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for (DynamicObject planDyn : autoLinePlanEntry.getValue()){
                    // Same delta rule as for manual plans: new scheduleqty minus the stored value,
                    // where a missing stored value counts as zero.
                    BigDecimal oldScheduleQty = oldPlanScheduleMap.getOrDefault(planDyn.getLong("id"),BigDecimal.ZERO);
                    BigDecimal newScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(planDyn, "scheduleqty");
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    writeBackModel.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"),oldScheduleQty,newScheduleQty));
                }

                // Checked before the zero-delta skip, so an unchanged group whose order was not
                // loaded still stops the save.
                if (!context.getOrderMap().containsKey(orderId)){
                    throw  new KDBizException(ResManager.loadKDString(
                            "排产计划：%s 未找到对应的待排产订单。",
                            "WorkBenchSchedulePlanSaveOp_1",
                            "mmc-pfcs-opplugin",
                            String.join(",", writeBackModel.getPlanNoList())));
                }

                if (scheduleQty.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);

                tempModelList.add(writeBackModel);
            }
            // Models of one order are sorted by delta, smallest first, so reductions come before
            // increases. Example: +20, −5, +10 → −5, +10, +20.
            tempModelList.sort((x, x1) -> x.getScheduleQty().compareTo(x1.getScheduleQty()));
            context.getWriteBackModelList().addAll(tempModelList);
        }
    }

    private Map<Long, BigDecimal> getOldScheduleQtyMap(DynamicObject[] dataEntities) {
        // Uses the ids of all entities in this operation, whether or not they came from the
        // workbench.
        List<Long> planIdList = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toList());

        DynamicObjectCollection oldPlanColl = QueryServiceHelper.query("pfcs_schedulplan_s", "id, scheduleqty",
                new QFilter[]{new QFilter("id", "in", planIdList)});

        // Ids are unique in the query result, so toMap meets no duplicate keys; plans with no
        // stored row yet are simply absent.
        return oldPlanColl.stream().collect(Collectors.toMap(x -> x.getLong("id"), x1 -> x1.getBigDecimal("scheduleqty")));
    }


}
