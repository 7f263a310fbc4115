/*
 * Checks on submit that capacity entries in the same shared line group agree on organization, line
 * count, shift, daily hours, calendar and both dates. Each group's first row becomes an EntryModel
 * kept as the reference. Later rows are compared with it, and their row numbers are recorded when
 * they differ. A group with any differing row yields one error listing the reference row plus the
 * differing rows.
 */
package kd.mmc.pfcs.opplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductCapacityDefSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();

        // 如果是提交操作
        if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkData(data);
            }
        }
    }

    private void checkData(ExtendedDataEntity data) {
        DynamicObject capacityData = data.getDataEntity();
        if (capacityData != null) {
            DynamicObjectCollection entryCol = capacityData.getDynamicObjectCollection("entryentity");

            // 辅助结构，key：共线组值，value：实体model
            Map<String, EntryModel> sharedLineCellMap = new HashMap<>();
            // 辅助结构，key：共线组值value：分录行号集合
            Map<String, List<Integer>> sharedLineCellToIndexsMap = new TreeMap<>();
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entry = entryCol.get(i);
                String sharedLineCell = entry.getString("sharedlinecell");
                // Rows with an empty shared line group are left out of the check entirely.
                if (StringUtils.isNotEmpty(sharedLineCell)) {
                    EntryModel currentEntryModel = makeEntryModelByDynamicObject(entry);
                    // 存在共线组相同的分录
                    if (sharedLineCellMap.containsKey(sharedLineCell)) {
                        EntryModel preEntryModel = sharedLineCellMap.get(sharedLineCell);
                        // Each later row is compared with the group's first row, not with its
                        // neighbour, and matching rows are not listed. Example: rows 1, 2 and 3 in
                        // group G, where only row 3 has a different calendar, give the list [1,
                        // 3].
                        if(!preEntryModel.equals(currentEntryModel)){
                            List<Integer> indexList = sharedLineCellToIndexsMap.get(sharedLineCell);
                            indexList.add(i + 1);
                        }
                    } else {
                        // 不存在共线组相同的分录
                        List<Integer> indexList = sharedLineCellToIndexsMap.getOrDefault(sharedLineCell, new ArrayList<>());
                        indexList.add(i + 1);
                        sharedLineCellToIndexsMap.put(sharedLineCell, indexList);
                        sharedLineCellMap.put(sharedLineCell, makeEntryModelByDynamicObject(entry));
                    }
                }
            }

            // 如果存在共线组相同的分录且生产组织、产线数量、班制、日工时、生产日历、生效日期、失效日期有不等的情况
            sharedLineCellToIndexsMap.entrySet().forEach(group->{
                String cell = group.getKey();
                List<Integer> indexes = group.getValue();
                // A single entry means no row differed from the reference, so no error is raised.
                if(indexes.size()>1){
                    // Row numbers are joined with a full-width comma, for example 1，3, and fill
                    // the %1$s and %2$s placeholders together with the group value.
                    String errorRowIndexStr = StringUtils.join(indexes.toArray(), "，");
                    String errStr = ResManager.loadKDString("共线组“%1$s”的第%2$s行不满足要求：生产组织、产线数量、班制、日工时、生产日历、生效日期、失效日期均相同。",
                            "ProductCapacityDefSubmitValidator_1", "mmc-pfcs-opplugin", new Object[]{cell, errorRowIndexStr} );
                    addErrorMessage(data, errStr);
                }
            });

        }
    }

    /**
     * 根据分录转换成对应的属性
     * @param entry 分录
     * @return 实体model
     */
    private EntryModel makeEntryModelByDynamicObject(DynamicObject entry){
       // Dates are turned into text so that equals can compare them with String.equals. A missing
       // date becomes the text "null", so two rows both missing that date count as equal.
       return new EntryModel(entry.getLong("productionorg_id"),
                entry.getInt("lineqty"),
                entry.getLong("shiftwork_id"),
                entry.getBigDecimal("dayhours"),
                entry.getLong("calendar_id"),
                entry.getDate("effectivedate") != null ? entry.getDate("effectivedate").toString() : "null",
                entry.getDate("expirydate")!= null ? entry.getDate("expirydate").toString() : "null");
    }

    /**
     * 实体model类
     */
    static class EntryModel {
        // 生产组织
        private long productionOrg;
        // 产线数量
        private int lineQty;
        // 班制
        private long shiftWorkId;
        // 日工时（小时）
        private BigDecimal dayHours;
        // 生产日历
        private long calendarId;
        // 生效日期
        private String effectiveDate;
        // 失效日期
        private String  expiryDate;

        public EntryModel(long productionOrg, int lineQty, long shiftWorkId, BigDecimal dayHours, long calendarId, String effectiveDate, String expiryDate) {
            this.productionOrg = productionOrg;
            this.lineQty = lineQty;
            this.shiftWorkId = shiftWorkId;
            this.dayHours = dayHours;
            this.calendarId = calendarId;
            this.effectiveDate = effectiveDate;
            this.expiryDate = expiryDate;
        }

        @Override
        public int hashCode() {
            return Objects.hash(productionOrg, lineQty, shiftWorkId, dayHours, calendarId, effectiveDate, expiryDate);
        }

        @Override
        public boolean equals(Object obj) {
            // The getClass check means only exact EntryModel instances can be equal. Daily hours
            // are compared with compareTo, so 8.0 and 8.00 hours count as equal, whereas
            // BigDecimal.equals would also compare scale.
            if(obj==null||getClass()!=obj.getClass())return false;
            EntryModel that = (EntryModel) obj;
            return productionOrg == that.productionOrg
                    && lineQty == that.lineQty
                    && shiftWorkId == that.shiftWorkId
                    && dayHours.compareTo(that.dayHours) ==0
                    && calendarId == that.calendarId
                    && effectiveDate.equals(that.effectiveDate)
                    && expiryDate.equals(that.expiryDate);
        }
    }
}
