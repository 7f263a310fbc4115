/*
 * Stand-in for the host platform's message levels; an Error stops a bill.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Error
}
