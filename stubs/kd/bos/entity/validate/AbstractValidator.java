/*
 * Stand-in for the host platform's validator base: the operation engine hands it the bills, the
 * operation key and the option, runs validate(), and reads back the messages it added.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operateKey;

    private OperateOption option;

    private final List<OperationResult.Message> messages = new ArrayList<>();

    private final Set<DynamicObject> failedDataEntities = Collections.newSetFromMap(new IdentityHashMap<>());

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<OperationResult.Message> getMessages() {
        return messages;
    }

    /**
     * The bills that got an error here; the operation leaves them out.
     */
    public Set<DynamicObject> getFailedDataEntities() {
        return failedDataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperationResult.Message added =
            new OperationResult.Message(dataEntity.getBillPkId(), dataEntity.getBillNo(), level, message);
        messages.add(added);
        if (added.isError()) {
            failedDataEntities.add(dataEntity.getDataEntity());
        }
    }
}
