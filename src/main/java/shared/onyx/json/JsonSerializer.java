/*
 * Converts objects to JSONObject trees and back using reflection over fields and small per-type
 * writer and reader strategies. toJson walks an object's public non-static fields and hands each
 * value to a writer chosen by field type (strings, numbers, booleans, enums, arrays); it recurses
 * into itself for any other object. toObject does the reverse: it creates an instance through the
 * no-argument constructor and fills each field named by a JSON key, either through a reader or by
 * recursion. Two marker keys shape the format: "@null" stands for a null object, and "@type"
 * carries the runtime class name when it differs from the declared type. Writers and readers are
 * kept in per-serializer caches, and the array helpers call back into the serializer for their
 * elements.
 */
package shared.onyx.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import onyx.reflect.EnumHelper;

import shared.onyx.log.OnyxLogger;

/**
 *         This serializer is using public properties of the objects declared AT
 *         RUNTIME(!!!).
 */
public class JsonSerializer {

    // #Cache-Management
    private EntityCache<IEntityReader> mEntityReaderCache = new EntityCache<IEntityReader>();
    /**
     * The writer and reader classes shown here have no fields, so one instance can be reused by
     * every call on this serializer.
     */
    private EntityCache<IEntityWriter> mEntityWriterCache = new EntityCache<IEntityWriter>();

    /**
     * The value is a fully qualified name as produced by Class.getName, which toObject loads
     * through convertStringToType.
     */
    private static final String TypeKey = "@type";
    private static final String IsNull = "@null";
    private boolean mAddType;

    /**
     * Type tags are on by default.
     */
    public JsonSerializer() {
        this(true);
    }

    public JsonSerializer(boolean addTypes) {
        this.mAddType = addTypes;
    }

    /**
     * Passing false loads the class without running its static initializers; an unknown name
     * throws ClassNotFoundException out of toObject.
     */
    private static Class convertStringToType(String fullQualifiedClassName) throws Exception {
        return Class.forName(fullQualifiedClassName, false, JsonSerializer.class.getClassLoader());
    }

    /**
     * @param json json-Object to read internal properties from. json["@type"] narrows objectType to a subtype if present.
     * @return Object instance
     */
    public Object toObject(JSONObject json, Class objectType) throws Exception {
        // Check: null ?
        if (json.has(IsNull)) {
            // This check comes first, so {"@null": true, "@type": ...} still yields null without
            // loading any class.
            return null;
        }

        // Type-Information present?
        if (json.has(TypeKey)) {
            String type_classname = json.getString(TypeKey);

            Class declaredType = convertStringToType(type_classname);
            // The input may only narrow an expected type; with none, or Object, it could pick any class.
            if (objectType == null || objectType == Object.class || !objectType.isAssignableFrom(declaredType)) {
                // This is also reached when @type names an unrelated class, e.g. an expected
                // Animal with a tag naming java.lang.String; no instance is created.
                throw new Exception("Type " + type_classname + " is not compatible with " + objectType);
            }
            // Example: for an expected Animal and a tag naming a Dog subclass, a Dog is
            // instantiated and its own declared fields are looked up below.
            objectType = declaredType;
        }

        // no simple type: must be objectType
        if (objectType == null) {
            // Only reachable without a @type key, because a tagged input with a null type has
            // already thrown above.
            throw new Exception("No type for Object: " + json);
        }

        // #Create-Entity:
        Object obj = objectType.newInstance();

        // newInstance above needs an accessible no-argument constructor; fields that have no key
        // in the JSON keep whatever value that constructor gave them.
        Iterator keys = json.keys();
        while(keys.hasNext()) {
            String name = (String)keys.next();

            // The type tag is metadata, not a field; @null cannot appear here because that case
            // returned early.
            if (name.equals(TypeKey)) continue;

            // #Property-Info: determine property
            try {
                Field fld = null;

                try {
                    // Search declared fields (incl. private)
                    Class cls = objectType;
                    // getDeclaredField sees fields of any visibility, but only those declared on
                    // objectType itself; inherited fields are found only by getField below, and
                    // only if public.
                    fld = cls.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // Search public properties
                    fld = objectType.getField(name);
                }

                // Make public available
                fld.setAccessible(true);

                // #Find-Reader
                Class fieldType = fld.getType();
                // A null reader means the field type is not a handled simple type, an enum or an
                // array, so the value is read as a nested object.
                IEntityReader reader = requestFindReader(fieldType);

                Object value = null;

                // #Call-Reader:
                if (reader != null) {
                    // The reader fetches the value from json by key itself, which lets ArrayReader
                    // take a JSONArray and StringReader map JSON null to null.
                    value = reader.read(this, json, /* property = */ name, /* property-type = */ fieldType);
                }
                else {
                    // fld.getName() equals name here; the nested object may carry its own @null or
                    // @type, which the recursive call handles.
                    JSONObject value_json = json.getJSONObject(fld.getName());
                    value = toObject(value_json, fieldType);
                }

                // #Set-Value
                fld.set(obj, value);

            } catch (NoSuchFieldException fldEx) {
                // Thrown by getField when neither lookup finds a field for the key, e.g. a stray
                // key "extra" on a class without that field.
                System.out.print("hhall");
                // don't care: keys without a matching field are skipped
                continue;
            } catch (Exception ex) {
                // Any other failure, such as a value type that fld.set rejects or a nested value
                // that is not an object, is logged; the loop goes on and that field keeps its
                // prior value.
                OnyxLogger.error("#FillField \"" + name + "\" failed!", ex);
            }
        }

        return obj;
    }

    public JSONObject toJson(Object obj) throws Exception {
        return toJson(obj, null);
    }

    /**
     * Compares annotation types by identity among the annotations declared directly on the field;
     * returns null when none matches.
     */
    private static Annotation getAnnotation(Field f, Class requestedType) {
        for(Annotation annotation : f.getDeclaredAnnotations())
        {
            if (annotation.annotationType() == requestedType) {
                return annotation;
            }
        }

        return null;
    }

    public JSONObject toJson(Object obj, Class propertyType) throws Exception {
        JSONObject jobj = new JSONObject();

        // A null root or nested value becomes the @null marker rather than a JSON null.
        if (obj == null) {
            jobj.put(IsNull, true);
            return jobj;
        }

        Class type = obj.getClass();

        if (mAddType) {
            // Example: a field declared Animal that holds a Dog gets "@type" with Dog's class
            // name; a field declared Dog that holds a Dog gets none, and toObject falls back to
            // the field type.
            if (propertyType != type) {
                jobj.put(TypeKey, type.getName());
            }
        }

        // #just-public-fields:
        Field[] fields = type.getFields();
        // getFields returns public fields only, inherited ones included, so non-public fields are
        // never written even though toObject can fill them.
        for (Field f : fields) {
            // #static-check: skip static fields
            if ((f.getModifiers() & Modifier.STATIC) != 0) {
                continue;
            }

            // #JsonIgnore
            JsonIgnore jsonIgnoreAnnotation = (JsonIgnore)getAnnotation(f, JsonIgnore.class);
            if (jsonIgnoreAnnotation != null) {
                continue;
            }

            Class fieldType = f.getType();

            IEntityWriter writer = requestFindWriter(fieldType);

            String name = f.getName();
            // f.get boxes primitives, so an int field arrives as Integer and a double as Double,
            // which DoubleWriter relies on when it casts.
            Object value = f.get(obj);
            // Null fields are left out entirely rather than written as @null; on reading, the
            // missing key leaves the field as constructed.
            if (value == null) continue; // Skip NULL

            // #write
            if (writer != null) {
                //  internal Entity
                writer.write(this, name, value, jobj);
            }
            else {
                // #check-invalid-state:
                if (fieldType.isPrimitive() || fieldType.isEnum()) {
                    // Enum fields never get here, because requestFindWriter always supplies
                    // EnumWriter; of the primitives, char, byte and short do, and such fields are
                    // left out of the output.
                    System.out.println("WARNING: No serializer for primitive: " + fieldType.getName());
                }
                else {
                    // #writeDto:object
                    jobj.put(name, toJson(value, fieldType));
                }
            }
        }

        return jobj;
    }

    /**
     * typeName is the cache key!
     */
    protected IEntityWriter requestFindWriter(Class type) {
        // The array and enum checks come before the cache lookup, and each call stores a new
        // instance under the fixed key, replacing the previous one.
        if (type.isArray()) {
            return mEntityWriterCache.add("@array", new ArrayWriter());
        }
        if (type.isEnum()) {
            return mEntityWriterCache.add("@enum", new EnumWriter());
        }

        String typeName = type.getName();

        IEntityWriter writer = mEntityWriterCache.get(typeName);
        if (writer != null) return writer;

        // String:
        if (type == String.class) {
            // Strings are stored unchanged through toString.
            return mEntityWriterCache.add(typeName, new ToStringWriter());
        }

        // #Write-incl.-Cache:
        if (type.getName().equals("int") || type.getName().equals("java.lang.Integer")) return mEntityWriterCache.add(typeName, new ToStringWriter());
        // Integers, longs and booleans are written as their toString text, e.g. 42 becomes the
        // string "42" rather than a JSON number.
        if (type.getName().equals("long") || type.getName().equals("java.lang.Long")) return mEntityWriterCache.add(typeName, new ToStringWriter());
        // DoubleWriter casts to Double, which holds for the boxed value of both double and Double
        // fields.
        if (type.getName().equals("double") || type.getName().equals("java.lang.Double")) return mEntityWriterCache.add(typeName, new DoubleWriter());
        if (type.getName().equals("float") || type.getName().equals("java.lang.Float")) return mEntityWriterCache.add(typeName, new FloatWriter());
        // endsWith matches java.lang.Boolean as well as any other class whose name ends in
        // .Boolean; all are written with toString.
        if (type.getName().equals("boolean") || type.getName().endsWith(".Boolean")) return mEntityWriterCache.add(typeName, new ToStringWriter());

        // A null result sends the caller to nested-object handling: toJson recurses, and
        // ArrayWriter builds element objects.
        return null;
    }

    /**
     * typeName is the cache key!
     */
    protected IEntityReader requestFindReader(Class type) {
        String typeName = type.getName();

        // #Search-Cache:
        IEntityReader reader = mEntityReaderCache.get(typeName);
        // The array and enum readers are stored under "#array" and "#enum" rather than under
        // typeName, so this lookup does not return them and a new reader is built for each such
        // request.
        if (reader != null) return reader;

        // #Array:
        if (type.isArray()) return mEntityReaderCache.add("#array", new ArrayReader());

        // #enum-helper:
        if (type.isEnum()) return mEntityReaderCache.add("#enum", new EnumReader());

        // #Read-String:
        if (type == String.class) {
            return mEntityReaderCache.add(typeName, new StringReader());
        }

        // #Read-incl.-Cache:
        if (typeName.equals("int") || typeName.equals("java.lang.Integer")) {
            // Readers return boxed values; fld.set and Array.set unbox them for primitive fields
            // and primitive arrays.
            return mEntityReaderCache.add(typeName, new IntReader());
        }
        else if (typeName.equals("long") || typeName.equals("java.lang.Long")) return mEntityReaderCache.add(typeName, new LongReader());
        else if (typeName.equals("double") || typeName.equals("java.lang.Double")) return mEntityReaderCache.add(typeName, new DoubleReader());
        else if (typeName.equals("float") || typeName.equals("java.lang.Float")) return mEntityReaderCache.add(typeName, new FloatReader());
        else if (typeName.equals("boolean") || (typeName.toLowerCase().endsWith(".boolean"))) return mEntityReaderCache.add(typeName, new BooleanReader());

        // Null means toObject and ArrayReader expect a nested JSONObject for this type.
        return null;
    }

    ///////////////////////////////////////////////
    // #Interfaces
    ///////////////////////////////////////////////
    interface IEntityWriter {
        /**
         * Puts value under propName in dest; toJson calls it only with non-null values.
         */
        void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception;
        /**
         * Appends one array element; ArrayWriter calls it once for each non-null element.
         */
        void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception;
    }

    interface IEntityReader {
        /**
         * Reads the value at propName from json and converts it to propType.
         */
        Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) throws Exception;
        /**
         * Reads element idx of an array; ArrayReader calls it once per index.
         */
        Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception;
    }

    ///////////////////////////////////////////////
    // #ToStringWriter
    ///////////////////////////////////////////////
    static class ToStringWriter implements IEntityWriter {
        public void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception {
            dest.put(propName, value.toString());
        }

        public void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception {
            dest.put(value.toString());
        }
    }

    ///////////////////////////////////////////////
    // #DoubleWriter
    ///////////////////////////////////////////////
    static class DoubleWriter  implements IEntityWriter {
        public void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception {
            // The result is a JSON string, not a number, e.g. 2.5 is written as "2.5".
            dest.put(propName, Double.toString((Double)value));
        }

        public void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception {
            dest.put(Double.toString((Double)value));
        }
    }

    ///////////////////////////////////////////////
    // #FloatWriter
    ///////////////////////////////////////////////
    static class FloatWriter  implements IEntityWriter {
        public void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception {
            // Any comma in the text becomes a dot, so a value rendered as "1,5" is written as
            // "1.5".
            dest.put(propName, value.toString().replace(',', '.'));
        }

        public void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception {
            dest.put(value.toString().replace(',', '.'));
        }
    }

    ///////////////////////////////////////////////
    // #EnumWriter
    ///////////////////////////////////////////////
    static class EnumWriter implements IEntityWriter {
        public void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception {
            // EnumHelper produces the text; EnumReader parses it back with parseFromString against
            // the declared field type.
            dest.put(propName, EnumHelper.toString(value.getClass(), value));
        }

        public void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception {
            dest.put(EnumHelper.toString(value.getClass(), value));
        }
    }

    ///////////////////////////////////////////////
    // #ArrayWriter
    ///////////////////////////////////////////////
    static class ArrayWriter implements IEntityWriter {
        public void write(JsonSerializer serializer, String propName, Object value, JSONObject dest) throws Exception {
            // #Null-Check
            if (value == null) return;

            JSONArray jsonArray = new JSONArray();

            // Array.getLength works for primitive and object arrays alike.
            int cnt = Array.getLength(value);
            // An empty array writes nothing, so the key is absent and reading leaves the field at
            // its constructed value.
            if (cnt > 0) {
                // The component type comes from the runtime array class; e.g. an Object[] holding
                // strings gets no writer, so each element goes through toJson and carries @type.
                Class type = value.getClass().getComponentType();

                // For an array of arrays this yields ArrayWriter, whose writeArray throws, so such
                // arrays fail unless every element is null.
                IEntityWriter writer = serializer.requestFindWriter(type);
                if (writer != null) {
                    // write simple objects (int/...)
                    for(int i = 0; i < cnt; i++) {
                        Object obj = Array.get(value, i);
                        if (obj == null) {
                            // A null element becomes {"@null": true}, which keeps the element
                            // positions intact.
                            jsonArray.put(serializer.toJson(null));
                            continue;
                        }
                        writer.writeArray(serializer, obj, jsonArray);
                    }
                }
                else {
                    //  Nested objects
                    for(int i = 0; i < cnt; i++) {
                        Object elementEntry = Array.get(value, i);

                        // toJson turns null elements into @null objects and adds @type only to
                        // elements whose class differs from the component type.
                        JSONObject elementObj = serializer.toJson(elementEntry, value.getClass().getComponentType());
                        jsonArray.put(elementObj);
                    }
                }

                // #Write-Result:
                dest.put(propName, jsonArray);
            }
        }

        public void writeArray(JsonSerializer serializer, Object value, JSONArray dest) throws Exception {
            // Only reached for arrays nested inside arrays; write above is the entry point for
            // array fields.
            throw new Exception("Must not be used!");
        }
    }

    ///////////////////////////////////////////////
    // #EnumReader
    ///////////////////////////////////////////////
    static class EnumReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) throws Exception {
            // propType is the declared enum class, which tells EnumHelper which constants to
            // match.
            return EnumHelper.parseFromString(propType, json.getString(propName));
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return EnumHelper.parseFromString(propType, jsonArray.getString(idx));
        }
    }

    ///////////////////////////////////////////////
    // #ArrayReader
    ///////////////////////////////////////////////
    static class ArrayReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) throws Exception {
            // The element type comes from the declared field type, not from any @type tag.
            Class elementType = propType.getComponentType();

            IEntityReader reader = serializer.requestFindReader(elementType);

            JSONArray jsonArray = json.getJSONArray(propName);

            // #Create-Array
            int length = jsonArray.length();
            // Array.newInstance also builds primitive arrays, e.g. an int[] of length 3 for
            // [1,2,3].
            Object ret = Array.newInstance(elementType, length);

            if (reader != null) {
                for(int i = 0; i < length; i++) {
                    // If the element type is itself an array, this reader is ArrayReader, whose
                    // index form throws.
                    Object entryValue = reader.read(serializer, jsonArray, i, elementType);
                    Array.set(ret, i, entryValue);
                }
            }
            else {
                for(int i = 0; i < length; i++) {
                    JSONObject entryValueJson = jsonArray.getJSONObject(i);
                    // Each element may carry @null or @type, so null entries and subclass
                    // instances come back as written.
                    Object entryValue = serializer.toObject(entryValueJson, elementType);
                    Array.set(ret, i, entryValue);
                }
            }

            return ret;
        }


        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            // Reached when an array element is itself an array.
            throw new Exception("ArrayReader - nested arrays not supported yet.");
        }


    }

    static class DoubleReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            return json.getDouble(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return jsonArray.getDouble(idx);
        }
    }

    static class IntReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            return json.getInt(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return  jsonArray.getInt(idx);
        }
    }

    static class LongReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            return json.getLong(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return  jsonArray.getLong(idx);
        }
    }

    static class FloatReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            // The value is narrowed from double, so 0.1 comes back as the nearest float.
            return (float)json.getDouble(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return  (float)jsonArray.getDouble(idx);
        }
    }

    static class BooleanReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            return json.getBoolean(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return  jsonArray.getBoolean(idx);
        }
    }

    static class StringReader implements IEntityReader {
        public Object read(JsonSerializer serializer, JSONObject json, String propName, Class propType) {
            // A JSON null maps to a null String; the array form below has no such check.
            if (json.isNull(propName)) return null;
            return json.getString(propName);
        }

        public Object read(JsonSerializer serializer, JSONArray jsonArray, int idx, Class propType) throws Exception {
            return  jsonArray.getString(idx);
        }
    }
}
