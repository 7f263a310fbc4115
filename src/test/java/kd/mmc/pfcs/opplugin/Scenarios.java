/*
 * Test support: loads records into the database in the scenario file's JSON form and runs an
 * operation the way the host does.
 */
package kd.mmc.pfcs.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonParser;

import example.ScenarioRunner;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Scenarios {

    private Scenarios() {
    }

    /**
     * Empties the database and loads a scenario ({ "user": …, "parameters": …, "data": … }).
     */
    public static void load(String scenarioJson) {
        ScenarioRunner.load(JsonParser.parseString(scenarioJson).getAsJsonObject());
    }

    public static DynamicObject bill(String entity, String billJson) {
        return ScenarioRunner.toDynamicObject(entity, JsonParser.parseString(billJson).getAsJsonObject());
    }

    /**
     * Runs the operation on the bills, with variables given as name, value, name, value…
     */
    public static OperationResult run(String key, String entity, DynamicObject[] bills, String... variables) {
        return OperationServiceHelper.executeOperate(key, entity, bills, option(variables));
    }

    public static OperationResult runByIds(String key, String entity, Object[] ids, String... variables) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option(variables));
    }

    public static DynamicObject stored(String entity, long id) {
        return Database.get().load(entity, id);
    }

    public static List<String> messages(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::getMessage).collect(Collectors.toList());
    }

    private static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i + 1 < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }
}
