/*
 * Stand-in for the host platform's RefObject: a holder that a call fills with a value.
 */
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
