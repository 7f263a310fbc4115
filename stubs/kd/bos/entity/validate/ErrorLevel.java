/*
 * Stand-in for the host platform's message levels; Error and FatalError stop a bill.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
