/*
 * Turns Cassandra driver values and schema metadata into strings while reaching version-dependent
 * methods only by reflection. The two value formatters render a UDT or tuple through a codec from
 * the value's own registry, and return null for any other input. getInitConditions finds a
 * keyspace by name and maps each aggregate's signature to a printable initial condition.
 * unwrapOptional lets the reflective calls accept either an Optional-like result or a plain
 * object.
 */
package com.intellij.database.remote.jdbc;

import com.datastax.oss.driver.api.core.data.TupleValue;
import com.datastax.oss.driver.api.core.data.UdtValue;
import com.datastax.oss.driver.api.core.metadata.Metadata;
import com.datastax.oss.driver.api.core.metadata.schema.AggregateMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.session.Session;
import com.datastax.oss.driver.api.core.type.codec.TypeCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

// the class cannot depend on any internal Cassandra's driver classes,
// otherwise at least one version will not work
public final class CassShim {

  public static String udtValueToString(Object value) {
    if (!(value instanceof UdtValue)) {
      return null;
    }
    UdtValue udtValue = (UdtValue) value;
    // The codec is looked up for this exact value, so formatting follows the registry that the
    // value carries.
    TypeCodec<UdtValue> codec = udtValue.codecRegistry().codecFor(udtValue);
    return codec.format(udtValue);
  }

  public static String tupleValueToString(Object value) {
    if (!(value instanceof TupleValue)) {
      return null;
    }
    TupleValue tupleValue = (TupleValue) value;
    TypeCodec<TupleValue> codec = tupleValue.codecRegistry().codecFor(tupleValue);
    return codec.format(tupleValue);
  }

  public static Map<String, String> getInitConditions(Object s, String keyspaceName) 
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    if (!(s instanceof Session)) {
      return null;
    }
    Session session = (Session) s;
    Metadata metadata = session.getMetadata();      
    // getKeyspace is invoked reflectively, and unwrapOptional copes with either return shape; an
    // unknown keyspace ends as null here.
    KeyspaceMetadata keyspace = (KeyspaceMetadata) unwrapOptional(
      metadata.getClass().getMethod("getKeyspace", String.class).invoke(metadata, keyspaceName));
    if (keyspace == null) {
      return null;
    }
    
    // A LinkedHashMap keeps entries in the iteration order of the driver's aggregate map.
    Map<String, String> initConditions = new LinkedHashMap<>();
    for (AggregateMetadata aggregateMetadata : keyspace.getAggregates().values()) {
      Object initCond = unwrapOptional(
        aggregateMetadata.getClass().getMethod("getInitCond").invoke(aggregateMetadata));
      String signature = aggregateMetadata.getSignature().toString();
      if (initCond == null) {
        // An absent initial condition is stored as the text "null", so every aggregate still gets
        // an entry.
        initConditions.put(signature, "null");
        continue;
      } 
      if (initCond instanceof String) {
        initConditions.put(signature, CassParseUtils.quote((String) initCond));
        continue;
      }

      // Other values use getFormattedContents when the class has it, otherwise their toString
      // output.
      Method getFormattedContentsMethod = getMethodIfExists(initCond, "getFormattedContents");      
      String formatted = getFormattedContentsMethod != null 
                         ? (String) getFormattedContentsMethod.invoke(initCond)
                         : initCond.toString();
      initConditions.put(signature, formatted);
    }

    return initConditions;
  }
  
  /**
   * Returning null instead of throwing lets the caller fall back to toString.
   */
  private static Method getMethodIfExists(Object object, String methodName) {
    try {
      return object.getClass().getMethod(methodName);
    } 
    catch (NoSuchMethodException ignored) {
      return null;
    }
  }
  
  /**
   * Returns the contained value only when isPresent() is exactly TRUE; an object without
   * isPresent/get is returned as it is; a null argument, an empty optional or a failing call
   * give null.
   */
  private static Object unwrapOptional(Object optional) {
    if (optional == null) return null;
    try {
      // Only Boolean.TRUE unwraps; an empty Optional reports false and yields null.
      return Boolean.TRUE.equals(optional.getClass().getMethod("isPresent").invoke(optional))
        ? optional.getClass().getMethod("get").invoke(optional) : null;
    }
    catch (NoSuchMethodException e) {
      // Also reached when isPresent exists but get does not, returning the argument unchanged.
      return optional;
    }
    catch (IllegalAccessException | InvocationTargetException e) {
      return null;
    }
  }
}
