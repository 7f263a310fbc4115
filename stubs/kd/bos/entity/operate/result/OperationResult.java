/*
 * Stand-in for the host platform's OperationResult: whether the operation succeeded, and its
 * messages with the bills they concern.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private boolean success = true;

    private final List<Message> messages = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /**
     * One message of an operation; pkValue and billNo are null when it concerns no single bill.
     */
    public static class Message {

        private final Object pkValue;

        private final String billNo;

        private final ErrorLevel level;

        private final String message;

        public Message(Object pkValue, String billNo, ErrorLevel level, String message) {
            this.pkValue = pkValue;
            this.billNo = billNo;
            this.level = level;
            this.message = message;
        }

        public Object getPkValue() {
            return pkValue;
        }

        public String getBillNo() {
            return billNo;
        }

        public ErrorLevel getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }

        public boolean isError() {
            return level == ErrorLevel.Error;
        }
    }
}
