/*
 * Turns a protobuf message into a JSONObject by reflection. toJson calls every no-argument getX
 * method declared on the message's own class and stores the result under the key X. toJsonValue
 * converts each result recursively: nested messages become objects, collections become arrays,
 * byte strings become arrays of unsigned byte values, and scalars and strings pass through
 * unchanged. Anything else is written as its toString text.
 */
package com.prinevia;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageJsonConverter {
    private static boolean isScalarClass(Class maybe_scalar_class) {
        return maybe_scalar_class.isPrimitive()                     ||
                maybe_scalar_class.isAssignableFrom(java.lang.Byte.class)      ||
                maybe_scalar_class.isAssignableFrom(java.lang.Short.class)     ||
                maybe_scalar_class.isAssignableFrom(java.lang.Integer.class)   ||
                maybe_scalar_class.isAssignableFrom(java.lang.Long.class)      ||
                maybe_scalar_class.isAssignableFrom(java.lang.Float.class)     ||
                maybe_scalar_class.isAssignableFrom(java.lang.Double.class)    ||
                maybe_scalar_class.isAssignableFrom(java.lang.Character.class) ||
                maybe_scalar_class.isAssignableFrom(java.lang.String.class)    ||
                maybe_scalar_class.isAssignableFrom(java.lang.Boolean.class);
    }

    private static boolean hasGetter(Class<?> type, String name) {
        try {
            type.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static JSONObject toJson(MessageLite message) {

        final JSONObject object = new JSONObject();
        final Method[] methods  = message.getClass().getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0) {
                // For example, getName gives the key Name. The 5-character suffix is cut before
                // probing, so ItemsCount is dropped only when getItemsList or getItemsMap exists,
                // and NameBytes is dropped only when getName exists.
                String key = method.getName().substring(3);
                // Skips protobuf bookkeeping getters and the Count, Bytes and OrBuilderList
                // variants of other fields, so each field is written once.
                if ("ParserForType".equals(key) ||
                    "SerializedSize".equals(key) ||
                    "DefaultInstanceForType".equals(key) ||
                    "DefaultInstance".equals(key) ||
                    key.equals("Env") ||
                    (key.endsWith("Count") &&
                        (hasGetter(message.getClass(), "get" + key.substring(0, key.length() - 5) + "List") ||
                         hasGetter(message.getClass(), "get" + key.substring(0, key.length() - 5) + "Map"))) ||
                    (key.endsWith("Bytes") &&
                        hasGetter(message.getClass(), "get" + key.substring(0, key.length() - 5))) ||
                    key.endsWith("OrBuilderList"))
                    continue;

                // Repeated-field getters such as getItemsList are written under the key Items.
                if (key.endsWith("List")) key = key.replace("List", "");

                // If a getter throws or put rejects the value, the key is printed and left out,
                // and the loop moves on to the next method.
                try {
                    object.put(key, toJsonValue(method.invoke(message)));
                } catch (Exception e) {
                    System.out.println("Error encoding " + key);
                }
            }
        }

        return object;
    }

    private static Object toJsonValue(Object value) {
        // A null result reaches put as null, which org.json treats as removing the key, so null
        // fields are absent from the output.
        if (value == null) return null;
        if (value instanceof MessageLite) return toJson((MessageLite) value);
        // This is checked after MessageLite, so nested messages never take this path. It is true
        // for primitives, the boxed number, Character and Boolean types, and String.
        if (isScalarClass(value.getClass())) return value;
        if (value instanceof Collection<?>) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) array.put(toJsonValue(o));
            return array;
        }
        if (value instanceof ByteString) {
            JSONArray bytes = new JSONArray();
            // Masking with 0xFF gives unsigned values, so the byte -1 is written as 255.
            for (byte b : ((ByteString) value).toByteArray()) bytes.put(b & 0xFF);
            return bytes;
        }
        return value.toString();
    }
}
