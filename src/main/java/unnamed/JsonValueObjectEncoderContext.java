/*
 * Writes JSON to one JsonWriter and serves both as the object context and the value context, so
 * registered encoders can write named fields or single values into the same stream. add(Object)
 * picks a path in this order: null, a registered object encoder (wrapped in braces), a registered
 * value encoder, then the built-in handling of numbers, byte arrays, arrays, collections and maps,
 * recursing for their elements. nested() opens a child object on the shared writer, and every
 * later write here first calls endChild, so the child's object is closed lazily. close() must come
 * last so an open child is ended and output is flushed.
 */
package unnamed;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one JSON value for {@link EncoderRegistry}. Objects of a class with a registered object
 * encoder become JSON objects filled by that encoder; a registered value encoder writes a single
 * value. Numbers, collections, arrays and maps are written as their JSON counterparts.
 */
final class JsonValueObjectEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Shared with every nested context, so all contexts write into one stream.
     */
    private final JsonWriter jsonWriter;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    // Context returned by nested(); its object is ended before this context writes anything else.
    private JsonValueObjectEncoderContext child;

    JsonValueObjectEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders) {
        this(new JsonWriter(writer), objectEncoders, valueEncoders);
    }

    /**
     * Used for nested contexts, which share the parent's writer and encoder maps.
     */
    private JsonValueObjectEncoderContext(JsonWriter jsonWriter, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders) {
        this.jsonWriter = jsonWriter;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, Object obj) throws IOException, EncodingException {
        // Ends an open nested object first; otherwise this name would be written inside that child
        // object.
        endChild();
        jsonWriter.name(name);
        // add(Object) calls endChild again, which does nothing here because child is already null.
        return add(obj);
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, double value) throws IOException, EncodingException {
        endChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, int value) throws IOException, EncodingException {
        endChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, long value) throws IOException, EncodingException {
        endChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, boolean value) throws IOException, EncodingException {
        endChild();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        // Closing the previous child first makes nested("a") then nested("b") give
        // {"a":{...},"b":{...}} rather than putting "b" inside "a".
        endChild();
        jsonWriter.name(name).beginObject();
        // The child's writes go into the object just opened; the parent closes it in its next
        // endChild.
        child = new JsonValueObjectEncoderContext(jsonWriter, objectEncoders, valueEncoders);
        return child;
    }

    @Override
    public JsonValueObjectEncoderContext add(String value) throws IOException, EncodingException {
        endChild();
        // A null string is written as a JSON null.
        if (value == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(value);
        }
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(double value) throws IOException, EncodingException {
        endChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(int value) throws IOException, EncodingException {
        endChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(long value) throws IOException, EncodingException {
        endChild();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(boolean value) throws IOException, EncodingException {
        endChild();
        jsonWriter.value(value);
        return this;
    }

    /** Bytes are written as one Base64 string. */
    @Override
    public JsonValueObjectEncoderContext add(byte[] bytes) throws IOException, EncodingException {
        endChild();
        if (bytes == null) {
            jsonWriter.nullValue();
        } else {
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            jsonWriter.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    JsonValueObjectEncoderContext add(Object obj) throws IOException, EncodingException {
        endChild();
        if (obj == null) {
            jsonWriter.nullValue();
            return this;
        }
        // Lookup is by exact runtime class, so a subclass of a registered class finds no encoder
        // here.
        ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            jsonWriter.beginObject();
            objectEncoder.encode(obj, this);
            // Closes any nested object the encoder left open, before this object's closing brace.
            endChild();
            jsonWriter.endObject();
            return this;
        }
        // A value encoder writes through this same context, without braces around its output.
        ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(obj, this);
            return this;
        }
        // The byte[] test comes before the generic array test, so bytes become one Base64 string
        // and not an array of numbers.
        if (obj instanceof Number) {
            jsonWriter.value((Number) obj);
        } else if (obj instanceof byte[]) {
            add((byte[]) obj);
        } else if (obj.getClass().isArray()) {
            jsonWriter.beginArray();
            // Array.get boxes primitives, so int[]{1, 2} goes through the Number branch and gives
            // [1,2].
            for (int i = 0; i < Array.getLength(obj); i++) {
                add(Array.get(obj, i));
            }
            jsonWriter.endArray();
        } else if (obj instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<Object>) obj) {
                add(item);
            }
            jsonWriter.endArray();
        } else if (obj instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) obj).entrySet()) {
                // Keys are made strings with String.valueOf, so a null key becomes "null"; values
                // recurse through add(String, Object).
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            jsonWriter.endObject();
        } else {
            // Any other type fails the whole encoding.
            throw new EncodingException("No encoder registered for " + obj.getClass().getName());
        }
        return this;
    }

    /** Ends any nested object still open and flushes; the writer itself stays open. */
    void close() throws IOException {
        endChild();
        jsonWriter.flush();
    }

    /**
     * Recurses so the deepest open object closes first: after nested("a") and then nested("b") on
     * that child, a parent write closes "b" and then "a".
     */
    private void endChild() throws IOException {
        if (child != null) {
            child.endChild();
            jsonWriter.endObject();
            child = null;
        }
    }
}
