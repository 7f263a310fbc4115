/*
 * Plays the host platform's part from a scenario file: loads the scenario's records into the
 * database, sets the current user and the module's app parameters, runs the operation (on the
 * stored bills by id, or on the bills given, with the variables given) or the conversion, and
 * prints the result and every table as JSON.
 */
package example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * All methods are static and run starts with load, which empties the database, so each run sees
 * only its own scenario's records plus whatever the operation or conversion writes.
 */
public class ScenarioRunner {

    /** The app whose parameters the scenario's "parameters" set. */
    public static final String APP_ID = "pfcs";

    /**
     * Its first ten characters are the date-only pattern, so toValue cuts it to the input's
     * length: a 10-character text is parsed with "yyyy-MM-dd", a 19-character text with the whole
     * pattern.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Takes the scenario file path as the only argument; with no argument args[0] throws before
     * anything is loaded.
     */
    public static void main(String[] args) throws IOException {
        // The file is read as UTF-8 and its top level must be a JSON object, otherwise
        // getAsJsonObject throws.
        JsonObject scenario = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(run(scenario)));
    }

    /**
     * The operation runs before the conversion, and both may be present; the tables are read last
     * so they show what the operation saved. The output has "success" and "messages" only with an
     * operation, "converted" only with a conversion, and "tables" always.
     */
    public static JsonObject run(JsonObject scenario) {
        load(scenario);
        JsonObject output = new JsonObject();
        if (scenario.has("operation")) {
            JsonObject operation = scenario.getAsJsonObject("operation");
            String entity = operation.get("entity").getAsString();
            // Each variable is passed as a string, so a number becomes its text and an object or
            // array value makes getAsString throw.
            OperateOption option = OperateOption.create();
            if (operation.has("variables")) {
                operation.getAsJsonObject("variables").entrySet()
                    .forEach(v -> option.setVariableValue(v.getKey(), v.getValue().getAsString()));
            }
            OperationResult result;
            // Given bills are built as new objects of the operation's entity; without "bills" the
            // "ids" array is required, since Gson returns null for a missing member and forEach
            // would then throw.
            if (operation.has("bills")) {
                result = OperationServiceHelper.executeOperate(operation.get("key").getAsString(), entity,
                    toDynamicObjects(entity, operation.getAsJsonArray("bills")), option);
            } else {
                // Ids are boxed as Long into an Object array, the primary-key form that this
                // executeOperate overload takes.
                List<Object> ids = new ArrayList<>();
                operation.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsLong()));
                result = OperationServiceHelper.executeOperate(operation.get("key").getAsString(), entity,
                    ids.toArray(), option);
            }
            // A message with no bill number is written as JSON null because addProperty stores a
            // null string that way.
            output.addProperty("success", result.isSuccess());
            JsonArray messages = new JsonArray();
            for (OperationResult.Message message : result.getMessages()) {
                JsonObject item = new JsonObject();
                item.addProperty("billno", message.getBillNo());
                item.addProperty("level", message.getLevel().name());
                item.addProperty("message", message.getMessage());
                messages.add(item);
            }
            output.add("messages", messages);
        }
        // The bills to convert are built under the target entity's name, and each converted object
        // is written back through toJson.
        if (scenario.has("convert")) {
            JsonObject convert = scenario.getAsJsonObject("convert");
            String target = convert.get("target").getAsString();
            DynamicObject[] bills = ConvertServiceHelper.convert(convert.get("source").getAsString(), target,
                toDynamicObjects(target, convert.getAsJsonArray("bills")));
            JsonArray converted = new JsonArray();
            for (DynamicObject bill : bills) {
                converted.add(toJson(bill));
            }
            output.add("converted", converted);
        }
        JsonObject tables = new JsonObject();
        // One JSON array per table, holding every stored record of that table as built by toJson,
        // in the order the record map gives them.
        Database.get().getTables().forEach((name, records) -> {
            JsonArray rows = new JsonArray();
            records.values().forEach(record -> rows.add(toJson(record)));
            tables.add(name, rows);
        });
        output.add("tables", tables);
        return output;
    }

    /**
     * Empties the database, then stores the scenario's records and sets its user and parameters.
     */
    public static void load(JsonObject scenario) {
        // The database and the app parameters are both cleared first so nothing from an earlier
        // run is left behind.
        Database.get().clear();
        // The map returned from the parameter cache is cleared in place, so setAppParameter below
        // starts from no parameters.
        SystemParamServiceHelper.loadAppParameterFromCache(APP_ID).clear();
        // With no "user" the current user id is 0.
        UserServiceHelper.setCurrentUserId(scenario.has("user") ? scenario.get("user").getAsLong() : 0L);
        if (scenario.has("parameters")) {
            // Each parameter goes through toValue under its own key, so a key named "id" or ending
            // in "_id" gives a Long and an object value gives a DynamicObject named after the key.
            scenario.getAsJsonObject("parameters").entrySet().forEach(
                p -> SystemParamServiceHelper.setAppParameter(APP_ID, p.getKey(), toValue(p.getKey(), p.getValue())));
        }
        if (scenario.has("data")) {
            for (Map.Entry<String, JsonElement> table : scenario.getAsJsonObject("data").entrySet()) {
                // Each key of "data" is an entity name, and its records are saved one by one in
                // array order.
                for (DynamicObject record : toDynamicObjects(table.getKey(), table.getValue().getAsJsonArray())) {
                    Database.get().save(record);
                }
            }
        }
    }

    /**
     * Keeps the array's order; an item that is not a JSON object makes getAsJsonObject throw.
     */
    public static DynamicObject[] toDynamicObjects(String entity, JsonArray array) {
        List<DynamicObject> objects = new ArrayList<>();
        array.forEach(item -> objects.add(toDynamicObject(entity, item.getAsJsonObject())));
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * JSON objects become references, arrays of objects entries, id and reference ids Long, other
     * whole numbers Integer, decimals BigDecimal, and yyyy-MM-dd[ HH:mm:ss] strings dates.
     */
    public static DynamicObject toDynamicObject(String entity, JsonObject json) {
        // Nested objects take their property name as entity name, so an entry row or reference is
        // named after the field that holds it.
        DynamicObject object = new DynamicObject(entity);
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            String name = property.getKey();
            JsonElement value = property.getValue();
            // Only the first item decides: an empty array becomes an empty entry collection, an
            // array whose first item is an object becomes entry rows (a later non-object item then
            // throws), and an array of primitives goes to toValue as a List.
            if (value.isJsonArray() && (value.getAsJsonArray().isEmpty() || value.getAsJsonArray().get(0).isJsonObject())) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                value.getAsJsonArray().forEach(row -> {
                    DynamicObject entryRow = toDynamicObject(name, row.getAsJsonObject());
                    // A row without "seq" gets the collection size plus one at that moment, so
                    // rows [{}, {seq:5}, {}] end with seq 1, 5 and 3.
                    if (!entryRow.containsProperty("seq")) {
                        entryRow.set("seq", entry.size() + 1);
                    }
                    entry.add(entryRow);
                });
            } else {
                object.set(name, toValue(name, value));
            }
        }
        return object;
    }

    /**
     * Converts one JSON value to the Java value stored on a DynamicObject; the property name picks
     * the entity name of an object and the integer width of a whole number.
     */
    private static Object toValue(String name, JsonElement value) {
        if (value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return toDynamicObject(name, value.getAsJsonObject());
        }
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            value.getAsJsonArray().forEach(item -> list.add(toValue(name, item)));
            return list;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            // A decimal point or a positive scale keeps the BigDecimal, so 2.0 stays BigDecimal
            // 2.0, while 2 and 1e2 (scale -2, no point) fall through as whole numbers 2 and 100.
            if (number.scale() > 0 || primitive.getAsString().contains(".")) {
                return number;
            }
            // "id", names ending in "_id" and "ConvertSource" become Long; any other whole number
            // becomes Integer via intValue, which keeps only the low 32 bits of a value outside
            // int range.
            return "id".equals(name) || name.endsWith("_id") || "ConvertSource".equals(name) ? (Object) number.longValue()
                : (Object) number.intValue();
        }
        String text = primitive.getAsString();
        // Only the two exact shapes are read as dates; any other string, including a date with a
        // different separator, stays text.
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                // SimpleDateFormat is lenient by default and uses the default time zone, so an
                // out-of-range month or day rolls over instead of failing.
                return new SimpleDateFormat(DATE_TIME.substring(0, text.length())).parse(text);
            } catch (ParseException e) {
                // The regex has already matched, so this is reached only if parsing still fails;
                // the text itself becomes the message.
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }

    /**
     * The reverse of toDynamicObject: an object becomes a JSON object of its values, a List a JSON
     * array, and numbers and booleans stay typed.
     */
    public static JsonElement toJson(Object value) {
        if (value instanceof DynamicObject) {
            JsonObject json = new JsonObject();
            ((DynamicObject) value).getValues().forEach((name, property) -> json.add(name, toJson(property)));
            return json;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            ((List<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof Date) {
            // Every Date is written with the full pattern, so a date-only input comes back with
            // its time as 00:00:00.
            return new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format((Date) value));
        }
        if (value instanceof Number) {
            // A BigDecimal keeps its scale here, so a value read from 2.0 is printed as 2.0.
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        // Any other non-null value is written as its toString text.
        return value == null ? com.google.gson.JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
