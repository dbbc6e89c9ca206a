/*
 * Keeps two per-class encoder maps, one for object encoders and one for value encoders, and
 * buildJsonEncoder returns a DataEncoder that hands both maps to a new
 * JsonValueObjectEncoderContext on each call. The constructor pre-registers value encoders for
 * String, Boolean and Date. Registering a class again in the same map throws
 * IllegalArgumentException.
 */
package unnamed;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds JSON encoders from the registered object and value encoders.
 */
public final class EncoderRegistry implements EncoderConfig<EncoderRegistry> {

  // Public API.
  public DataEncoder buildJsonEncoder() {
    return new DataEncoder() {
      @Override public String encode(Object obj) throws EncodingException {
        // StringWriter does no real IO, so the JSON text builds up in memory and is returned as a
        // string.
        StringWriter sw = new StringWriter();
        try {
          encode(obj, sw);
        } catch (IOException ignored) {
          // Can't happen. There's no IO here.
        }
        return sw.toString();
      }

      @Override
      public void encode(Object obj, Writer writer) throws IOException, EncodingException {
        // A new context is created per call, so separate encode calls share no context state.
        JsonValueObjectEncoderContext jsonEncoderContext = new JsonValueObjectEncoderContext(writer, objectEncoders, valueEncoders);
        jsonEncoderContext.add(obj);
        jsonEncoderContext.close();
      }
    };
  }

  /**
   * Register an object specific encoder.
   */
  public <T> EncoderRegistry registerEncoder(Class<T> type, ObjectEncoder<? super T> encoder) {
    // Only objectEncoders is checked, so a class can hold both an object and a value encoder.
    if (objectEncoders.containsKey(type)) {
      throw new IllegalArgumentException("Encoder already registered for "
          + type.getName());
    }
    objectEncoders.put(type, encoder);
    return this;
  }

  /**
   * Register a type specific encoder. Encoders for String, Boolean and Date are built in.
   */
  public <T> EncoderRegistry registerEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
    // Registering String.class here throws, since the constructor already registered it.
    if (valueEncoders.containsKey(type)) {
      throw new IllegalArgumentException("Encoder already registered for "
          + type.getName());
    }
    valueEncoders.put(type, encoder);
    return this;
  }

  /**
   * outputs dates in ISO 8601 format
   */
  private static final class DateEncoder implements ValueEncoder<Date> {
    private static final DateFormat formatter;
    static {
      // The 'Z' suffix is a literal, and the UTC time zone makes it true. Epoch 0 formats as
      // 1970-01-01T00:00:00.000Z, and Locale.US keeps the digits ASCII.
      formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override public void encode(Date item, ValueEncoderContext writer) throws IOException, EncodingException {
      writer.add(formatter.format(item));
    }
  }

  // Instance-level.
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

  private static final ValueEncoder <String> stringEncoder = (value, writer) -> writer.add(value);
  private static final ValueEncoder <Boolean> booleanEncoder = (value, writer) -> writer.add(value.booleanValue());
  private static final DateEncoder dateEncoder = new DateEncoder();

  /**
   * The maps are initialized before this body runs, so these registrations succeed on a fresh
   * registry.
   */
  public EncoderRegistry() {
    registerEncoder(String.class, stringEncoder);
    registerEncoder(Boolean.class, booleanEncoder);
    registerEncoder(Date.class, dateEncoder);
  }
}
