/*
 * Holds a named, typed record with a device-side condition set, an app-side condition set and a
 * list of items, and moves it between JSON, a Batch and visitor traversal. fromJson reads the name
 * and type with fallbacks, builds DeviceInfo and AppInfo from the same JSON object, and requires
 * an items array. toJson has DeviceInfo and AppInfo write their fields into one flat object before
 * adding name, type and items. As a Node it has no children, with its any-conditions taken from
 * AppInfo and its all-conditions from DeviceInfo.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload implements Visitable, Node {
    /**
     * Key and message table read by index in fromJson and toJson; filled once by the static
     * initializer.
     */
    private static final String[] strings;

    static {
        // Works like the same loop in ConnectionClient but with 9 slots: the first pass fills slot
        // 0, step k fills slot k + 1, and step 7 fills slot 8 and publishes the array.
        String[] result = new String[9];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 18;
                                break;
                            case 1:
                                key = 10;
                                break;
                            case 2:
                                key = 102;
                                break;
                            case 3:
                                key = 109;
                                break;
                            default:
                                key = 68;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = result;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = result;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = result;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = result;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = result;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = result;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = result;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            strings = result;
                            break outer;
                        default:
                            target[index] = value;
                            target = result;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    /**
     * The AppInfo supplies getAnyConditions and the DeviceInfo supplies getAllConditions; both are
     * set once in the constructor.
     */
    private final AppInfo anyConditions;
    private final DeviceInfo allConditions;
    private final List<Item> items;
    private final String name;
    private final String type;

    /**
     * Parameters in order are name, type, device conditions, app conditions and items.
     */
    Payload(String string, String string2, DeviceInfo deviceInfo, AppInfo appInfo, List<Item> list) {
        this.name = string;
        this.type = string2;
        this.allConditions = deviceInfo;
        this.anyConditions = appInfo;
        // An unmodifiable view, not a copy: callers cannot change the items through this object,
        // but later changes to the passed list still show through.
        this.items = Collections.unmodifiableList(list);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's overload for Payload handles this object, and its result
        // is returned unchanged.
        return visitor.visit(this);
    }

    public static Payload fromJson(JSONObject jSONObject, Environment environment) {
        try {
            // optString returns "" for a missing key, so an absent or empty name becomes the
            // default from strings[7]; the type falls back to strings[3] the same way.
            String string = jSONObject.optString(strings[5]);
            if (string == null || "".equals(string)) {
                string = strings[7];
            }
            String string2 = jSONObject.optString(strings[4]);
            if (string2 == null || "".equals(string2)) {
                string2 = strings[3];
            }
            // Both condition sets are read from the top-level object, the same flat layout toJson
            // writes back.
            DeviceInfo deviceInfo = DeviceInfo.fromJson(jSONObject, environment);
            AppInfo appInfo = AppInfo.fromJson(jSONObject, environment);
            // A missing or non-array items entry aborts parsing with MalformedDataException, while
            // missing name and type are tolerated.
            JSONArray jSONArray = jSONObject.optJSONArray(strings[6]);
            if (jSONArray == null) {
                throw new MalformedDataException(strings[8]);
            }
            List list = Item.listFromJson(jSONArray);
            return new Payload(string, string2, deviceInfo, appInfo, list);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            // Device and app fields go in first, so when they use the same key as name, type or
            // items, the later put wins.
            this.allConditions.toJson(jSONObject);
            this.anyConditions.toJson(jSONObject);
            String string = Payload.strings[0];
            String string2 = this.name;
            jSONObject.put(string, string2);
            String string3 = Payload.strings[2];
            String string4 = this.type;
            jSONObject.put(string3, string4);
            List<Item> list = this.items;
            if (list != null) {
                String string5 = Payload.strings[1];
                JSONArray jSONArray = Item.toJson(list);
                jSONObject.put(string5, jSONArray);
            }
            return jSONObject;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * The Batch gets a single name-value pair whose name is this payload's type and whose value is
     * its name, plus the same items list.
     */
    public Batch toSession() {
        ArrayList<NameValue> arrayList = new ArrayList<NameValue>();
        String string = this.type;
        String string2 = this.name;
        NameValue nameValue = new NameValue(string, string2);
        arrayList.add(nameValue);
        return new Batch(arrayList, this.items);
    }

    @Override
    public List<Event> getAnyConditions() {
        return this.anyConditions.getItems();
    }

    @Override
    public List<Event> getAllConditions() {
        return this.allConditions.getItems();
    }

    @Override
    public List<Node> getChildren() {
        // A Payload is always a leaf in visitor traversal.
        return Collections.emptyList();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception passes
        // through without a throws clause; callers write throw rethrow(...) because the method
        // never returns normally and the compiler needs a throw on that path.
        throw (T) thrown;
    }
}
