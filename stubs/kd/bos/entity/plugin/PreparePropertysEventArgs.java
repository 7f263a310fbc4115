/*
 * Stand-in for the host platform's PreparePropertysEventArgs: the fields a plug-in asks to load.
 * The stand-in loads whole records, so the list is only collected.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
