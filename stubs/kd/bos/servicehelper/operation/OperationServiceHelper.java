/*
 * Stand-in for the host platform's operation engine. It runs an operation the way the host does:
 * the plug-ins registered on it, their validators (a bill with an error is left out), then in one
 * transaction the plug-ins' transaction events around the write (save, submit, audit and enable
 * save the bills, delete deletes them). An exception restores the database and fails the result.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.AppMetadata;
import kd.bos.orm.Database;

public class OperationServiceHelper {

    private static final List<String> SAVE_KEYS = Arrays.asList("save", "submit", "audit", "enable");

    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
        OperateOption option) {
        List<DynamicObject> dataEntities = new ArrayList<>(pkIds.length);
        for (Object pkId : pkIds) {
            DynamicObject dataEntity = Database.get().load(entityNumber, pkId);
            if (dataEntity != null) {
                dataEntities.add(dataEntity);
            }
        }
        return executeOperate(operationKey, entityNumber, dataEntities.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        if (dataEntities.length == 0) {
            return result;
        }
        // Only the registered plug-ins and the validators they add run here. The host platform's
        // own checks on an operation, such as permissions and mandatory fields, are left out.
        List<AbstractOperationServicePlugIn> plugIns = AppMetadata.newInstances(
            AppMetadata.getOperationPlugins(entityNumber, operationKey), AbstractOperationServicePlugIn.class);
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setBillEntityType(new MainEntityType(entityNumber));
            plugIn.setOption(operateOption);
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
        }
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setOperateKey(operationKey);
            validator.setOption(operateOption);
            validator.setDataEntities(passed.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            result.getMessages().addAll(validator.getMessages());
            passed.removeIf(validator.getFailedDataEntities()::contains);
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        Map<String, TreeMap<Long, DynamicObject>> snapshot = Database.get().snapshot();
        try {
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, bills)));
            plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills)));
            write(operationKey, entityNumber, bills);
            plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills)));
        } catch (RuntimeException e) {
            Database.get().restore(snapshot);
            result.setSuccess(false);
            result.getMessages().add(new OperationResult.Message(null, null, ErrorLevel.Error, e.getMessage()));
            return result;
        }
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills)));
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static void write(String operationKey, String entityNumber, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Submit, audit and enable only save the bills as they are. Unlike the host platform's
            // operations, they set no status field here.
            if (SAVE_KEYS.contains(operationKey)) {
                Database.get().save(bill);
            } else if ("delete".equals(operationKey)) {
                Database.get().delete(entityNumber, bill.getPkValue());
            }
        }
    }
}
