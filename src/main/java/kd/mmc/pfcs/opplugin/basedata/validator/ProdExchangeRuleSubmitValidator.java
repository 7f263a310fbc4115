/*
 * Checks, only for the submit operation, that no two rows of the entryentity entry share the same
 * pre-change and post-change product ids. validate filters on the operate key and hands each data
 * entity to checkData. checkData groups the rows' seq values by a pre:after product key and adds
 * one error message for every group that holds more than one row.
 */
package kd.mmc.pfcs.opplugin.basedata.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>生产前换产前换产规则提交校验器</p>
 * 判断单据分录中是否有重复的换产前后产品数据
 */
public class ProdExchangeRuleSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        // 仅在提交操作时校验
        String opKey = this.getOperateKey();
        // Other operations run through this validator pass without any check.
        if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkData(data);
            }
        }
    }

    /**
     * 检查单据
     */
    private void checkData(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        // A missing data entity is skipped silently.
        if (obj != null) {
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");

            // TreeMap orders groups by key string, so messages come out in lexicographic key order
            // ("10:2" before "9:3"), not in row order.
            Map<String, List<Integer>> groupedSeqs = new TreeMap<>();

            for (DynamicObject dynamicObject : col) {
                Long preProId = dynamicObject.getLong("prepronum_id");
                Long afterProId = dynamicObject.getLong("afterpronum_id");
                // Seq values are appended in collection order, so each group's seqs follow the
                // order of the rows.
                int seq = dynamicObject.getInt("seq");
                // Example key: a row changing product 100 into 200 gives "100:200"; the same ids
                // in reverse order form a different key.
                String key = String.valueOf(preProId).concat(":").concat(String.valueOf(afterProId));
                groupedSeqs.computeIfAbsent(key, k-> new ArrayList<>()).add(seq);
            }
            for (Map.Entry<String, List<Integer>> entry : groupedSeqs.entrySet()) {
                List<Integer> seqs = entry.getValue();
                // One message is added per duplicate group, so three repeated pairs in one
                // document yield three separate error messages.
                if (seqs.size() > 1) {
                    // 相同的换产产品，提示
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResManager.loadKDString("换产规则分录：", "ProdExchangeRuleSubmitValidator_0", "mmc-pfcs-opplugin"));
                    // Each seq is appended as its own localized fragment, and no separator is
                    // added between fragments here.
                    for (int seq : seqs) {
                        sb.append(ResManager.loadKDString("第{0}行","ProdExchangeRuleSubmitValidator_1", "mmc-pfcs-opplugin",seq));
                    }
                    sb.append(ResManager.loadKDString("存在相同的换产产品。", "ProdExchangeRuleSubmitValidator_2", "mmc-pfcs-opplugin"));
                    this.addErrorMessage(data, sb.toString());
                }

            }
        }

    }
}
