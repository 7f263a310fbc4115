/*
 * Rejects a document when two or more rows of its entryentity entry carry the same pair of before
 * and after resource ids. For each data entity it groups row positions by a before-after key,
 * keeps only the groups holding more than one row, and adds a single error message that lists
 * those groups.
 */
package kd.mmc.pfcs.opplugin.basedata.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>切换资源校验器</p>
 * 校验分录中切换前后资源组合是否重复
 */
public class ExChangeResourceValidator extends AbstractValidator {

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            DynamicObjectCollection entry = dynObj.getDynamicObjectCollection("entryentity");
            // LinkedHashMap keeps groups in the order their key first appears, so duplicate groups
            // are listed in row order.
            Map<String, List<Integer>> map = new LinkedHashMap<>(8);
            // Positions count from 1 in collection order; the row's own seq field is not read.
            int index = 1;
            for (DynamicObject entryRow : entry) {
                long afterResourceId = entryRow.getLong("afterresource_id");
                long beforeResourceId = entryRow.getLong("beforeresource_id");
                StringBuilder sb = new StringBuilder();
                // The key is ordered before-then-after, so 5→7 and 7→5 are different keys; rows 1
                // and 3 both holding 5→7 give "5-7" → [1, 3].
                sb.append(beforeResourceId).append("-").append(afterResourceId);
                map.computeIfAbsent(sb.toString(), k -> new ArrayList<>())
                        .add(index);
                index++;
            }
            List<List<Integer>> lists = map.values().stream()
                    .filter(val -> val.size() > 1)
                    .collect(Collectors.toList());
            // Each group prints through List.toString, e.g. "[1, 3],[2, 4]"; with no duplicates
            // the result is empty and no message is added.
            String msgItem = lists.stream()
                    .map(val -> val.toString())
                    .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(msgItem)) {
                String msg = ResManager.loadKDString("{%s}行存在切换前后资源组合重复。", "ExChangeResourceValidator_0",
                        "mmc-pfcs-plugin",
                        msgItem);
                addErrorMessage(dataEntity, msg);
            }

        }
    }
}
