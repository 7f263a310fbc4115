/*
 * Validates production line rule definitions by operation key. Save and submit group the schedule
 * entry rows by product type, product, kit resource and base unit. Within a group they reject more
 * than one row without an effective period, and they reject dated rows whose periods overlap.
 * Audit and enable instead query stored rules and reject the entity when an audited, enabled rule
 * already exists for the same creating organization and production line. Errors are attached
 * through addErrorMessage, so one bill can collect several messages.
 */
package kd.mmc.pfcs.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProLineRuleDefSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Operation keys other than save, submit, audit and enable fall through with no checks at
        // all.
        String opKey = this.getOperateKey();
        // 保存校验
        if ("save".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkEffectPeriod(data);
            }
        }
        // 提交校验
        else if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkEffectPeriod(data);
            }
        }
        // 审核/启用
        else if ("audit".equals(opKey) || "enable".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                singleCheck(data);
            }
        }
    }

    private Map<Long, List<Long>>  getMaterialMap(List<Long> materialIds) {
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        //物料生管信息上的物料控制组
        DynamicObjectCollection ctrlGroups = QueryServiceHelper.query(
                "bd_materialmftinfo",
                "id,mftcontrolentry.materialcontrol,masterid.id",
                new QFilter[]{new QFilter("masterid.id", "in",materialIds )});
        for (DynamicObject ctrlGroup : ctrlGroups) {
            long masterId = ctrlGroup.getLong("masterid.id");
            long controlId = ctrlGroup.getLong("mftcontrolentry.materialcontrol");
            if(controlId>0)
            this.setMapValue(idMap, controlId, masterId);
        }
        //物料上的分组
        DynamicObjectCollection currentGroupIds = QueryServiceHelper.query(
                "bd_material",
                "id,group.id",
                new QFilter[]{new QFilter("id", "in",materialIds )});
        for (DynamicObject currentGroupId : currentGroupIds) {
            long masterId = currentGroupId.getLong("id");
            long groupId = currentGroupId.getLong("group.id");
            setMapValue(idMap, groupId, masterId);
        }
        return idMap;
    }

    //得到以masterid为key和对应的分组和控制组的id集合
    private void setMapValue (Map<Long, List<Long>> idMap,long id,long masterId){
        if (idMap.containsKey(masterId)) {
            List<Long> ids = idMap.get(masterId);
            ids.add(id);
            idMap.put(masterId, ids);
        } else {
            List<Long> ids = new ArrayList<>(1);
            ids.add(id);
            idMap.put(masterId, ids);
        }
    }

    //单据中是否有已审核/可用状态的相同的规则设置
    private void singleCheck(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj != null) {
            String createorgNum = obj.getString("createorg.number");
            String prolinenum = obj.getString("prolinenum.number");
            // Matching uses the organization and production line numbers, not their ids, and
            // status C together with enable 1 selects audited, usable records; any row that comes
            // back is enough to fail.
            QFilter qFilter = new QFilter("createorg.number","=",createorgNum).and("prolinenum.number","=",prolinenum);
            qFilter.and("status","=","C");
            qFilter.and("enable","=","1");
            DynamicObject proLineRuleDef = QueryServiceHelper.queryOne(
                    "pfcs_prolineruledef",
                    "id,createorg.number,prolinenum.number",
                    new QFilter[]{qFilter});
            if (proLineRuleDef!=null){
                // The numbers shown come from the found record and equal the entity's own numbers,
                // because they were the filter values.
                this.addErrorMessage(data,ResManager.loadKDString("操作失败：生产组织（编码：{0}）的生产线（编码：{1}）存在已审核且可用状态的数据。",
                        "ProLineRuleDefSubmitValidator_4","mmc-pfcs-opplugin",
                        new Object[]{proLineRuleDef.getString("createorg.number"),proLineRuleDef.getString("prolinenum.number")}));
            }
        }
    }

    /**
     * Works only on the current entity's rows in memory and returns silently when the entity or
     * its entry collection is missing or empty.
     */
    private void checkEffectPeriod(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj == null) {
            return;
        }
        DynamicObjectCollection col = obj.getDynamicObjectCollection("m_entryentity");
        if (col == null || col.isEmpty()) {
            return;
        }
        // 使用LinkedHashMap保持插入顺序，收集重复项
        Map<String, List<Integer>> groupMap = new LinkedHashMap<>();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject entry = col.get(i);
            String protype = entry.getString("protype");
            long pronumId = entry.getLong("pronum.id");
            long kitresourceId = entry.getLong("kitresource.id");
            long baseUnitId = entry.getLong("baseunit.id");
            // 四元素组合键
            String key = protype + "_" + pronumId + "_" + kitresourceId + "_" + baseUnitId;
            groupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        // 第一步：检查重复的四元素组合
        for (Map.Entry<String, List<Integer>> groupEntry : groupMap.entrySet()) {
            List<Integer> indices = groupEntry.getValue();
            // A combination used by only one row cannot conflict, so it is skipped.
            if (indices.size() <= 1) {
                continue;
            }
            // 分别收集空生效期间和非空生效期间的行索引
            List<Integer> emptyRows = new ArrayList<>();
            List<Integer> nonEmptyRows = new ArrayList<>();
            for (Integer idx : indices) {
                DynamicObject row = col.get(idx);
                Date fromDate = row.getDate("effectperiod_startdate");
                Date toDate = row.getDate("effectperiod_enddate");
                // A row counts as open-ended only when both dates are empty. A row with just one
                // date set goes to the overlap check, with its missing side treated as unbounded.
                if (fromDate == null && toDate == null) {
                    emptyRows.add(idx);
                } else {
                    nonEmptyRows.add(idx);
                }
            }
            // 检查空生效期间的重复情况
            if (emptyRows.size() > 1) {
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < emptyRows.size(); i++) {
                    if (i > 0) {
                        rows.append("、");
                    }
                    rows.append(emptyRows.get(i) + 1);
                }
                addErrorMessage(
                    data,
                    ResManager.loadKDString(
                        "保存失败：产品排产信息第{0}行存在相同“产品类型+产品编码+配套资源+生产单位”且生效期间为空的重复分录，相同组合最多只允许一行空生效期间。",
                        "ProLineRuleDefSubmitValidator_5",
                        "mmc-pfcs-opplugin",
                        new Object[] { rows.toString() }));
            }
            // 检查非空生效期间的重叠情况
            boolean foundOverlap = false;
            // Dated rows are compared pairwise in entry order. After the first overlap the flag
            // ends both loops, so each combination yields at most one overlap message, naming the
            // earlier row first. Open-ended rows never take part in this pairwise check.
            for (int i = 0; i < nonEmptyRows.size() && !foundOverlap; i++) {
                DynamicObject rowA = col.get(nonEmptyRows.get(i));
                Date fromA = rowA.getDate("effectperiod_startdate");
                Date toA = rowA.getDate("effectperiod_enddate");
                for (int j = i + 1; j < nonEmptyRows.size(); j++) {
                    DynamicObject rowB = col.get(nonEmptyRows.get(j));
                    Date fromB = rowB.getDate("effectperiod_startdate");
                    Date toB = rowB.getDate("effectperiod_enddate");
                    if (isDateRangeOverlap(fromA, toA, fromB, toB)) {
                        addErrorMessage(
                            data,
                            ResManager.loadKDString(
                                "保存失败：产品排产信息第{0}行与第{1}行的生效期间存在重叠，相同“产品类型+产品编码+配套资源+生产单位”的生效期间不能重叠。",
                                "ProLineRuleDefSubmitValidator_6",
                                "mmc-pfcs-opplugin",
                                new Object[] { String.valueOf(nonEmptyRows.get(i) + 1), String.valueOf(nonEmptyRows.get(j) + 1) }));
                        foundOverlap = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 检查两个日期范围是否重叠
     *
     * @param fromA 范围A起始
     * @param toA 范围A结束
     * @param fromB 范围B起始
     * @param toB 范围B结束
     * @return 如果重叠返回true，否则返回false
     */
    private boolean isDateRangeOverlap(Date fromA, Date toA, Date fromB, Date toB) {
        // 空的起止日期视为无限；只有一个范围完全位于另一范围之前时才不重叠
        if (toB != null && fromA != null && toB.before(fromA)) {
            // Because before is strict, ranges that share a boundary day count as overlapping. For
            // A from day 10 to 20 and B from day 1 to 10, toB.before(fromA) is false, so the
            // method goes on to return true.
            return false;
        }
        if (toA != null && fromB != null && toA.before(fromB)) {
            return false;
        }
        // Reaching here means neither range ends strictly before the other starts. A null end on
        // one range paired with a null start on the other always lands here.
        return true;
    }
}
