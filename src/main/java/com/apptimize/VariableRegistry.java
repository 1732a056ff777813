/*
 * Keeps one process-wide map from each variable key to the variables registered under it, so
 * registering an equal variable again returns the first instance. All access goes through static
 * methods synchronized on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableRegistry {
    private static final String TAG = VariableRegistry.class.getSimpleName();
    private static final String PREFIX = "".intern();

    private static final Map<String, List<ApptimizeVar<?>>> variablesByName = new HashMap<String, List<ApptimizeVar<?>>>();

    public synchronized static <T> ApptimizeVar<T> register(ApptimizeVar<T> var) {
        String key = ApptimizeVars.getKey(var);
        if (variablesByName.containsKey(key)) {
            Log2.info(TAG,
                    PREFIX + StringUtils.formatKey(key));
        } else {
            variablesByName.put(key, new ArrayList<ApptimizeVar<?>>());
        }

        // A match is an existing variable whose default value equals the new one's, with null
        // matching only null; the match is returned instead of var. Example: defaults 5 then 5
        // return the first variable, while 5 then 6 append the new one and the list grows to two.
        for (ApptimizeVar<?> alternative : variablesByName.get(key)) {
            if (ApptimizeVars.getDefaultValue(var) == null) {
                if (ApptimizeVars.getDefaultValue(alternative) == null) {
                    return (ApptimizeVar<T>) alternative;
                }
            } else if (ApptimizeVars.getDefaultValue(var).equals(ApptimizeVars.getDefaultValue(alternative))) {
                return (ApptimizeVar<T>) alternative;
            }
        }
        variablesByName.get(key).add(var);

        return var;
    }

    public synchronized static Map<String, List<ApptimizeVar<?>>> getVariablesByName() {
        // Returns the map itself, not a copy.
        return variablesByName;
    }
}
