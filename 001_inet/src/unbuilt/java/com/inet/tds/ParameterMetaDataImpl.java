/*
 * Captures a prepared statement's parameter metadata once, at construction, by copying
 * per-parameter values out of the statement's parallel arrays into its own arrays. Parameter n
 * (0-based) sits at slot 2 + 2n of those arrays, so the count is (paramValues.length - 1) / 2;
 * e.g. 7 entries give 3 parameters at slots 2, 4 and 6. Each getter checks the 1-based index and
 * reads the stored value, except getParameterType, which maps the stored type through the
 * connection on every call.
 */
package com.inet.tds;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

public final class ParameterMetaDataImpl implements ParameterMetaData {
   private final TdsPreparedStatement source;
   private final int paramCount;
   private final String[] classNames;
   private final String[] typeNames;
   private final int[] sqlTypes;
   private final int[] precisions;
   private final int[] scales;
   private final int[] nullable;
   private final boolean[] outputFlags;

   ParameterMetaDataImpl(TdsPreparedStatement source) throws SQLException {
      this.source = source;
      this.paramCount = countParams(source);
      this.classNames = classNamesOf(source, this.paramCount);
      this.sqlTypes = sqlTypesOf(source, this.paramCount);
      this.scales = scalesOf(source, this.paramCount);
      this.precisions = precisionsOf(source, this.paramCount);
      this.nullable = defaultRadixes(this.paramCount);
      this.typeNames = new String[this.paramCount];
      this.outputFlags = new boolean[this.paramCount];

      for(int param = 0; param < this.paramCount; ++param) {
         int slot = 2 + param * 2;
         SqlBuilder typeName;
         // Renders each slot's SQL type declaration into a SqlBuilder and keeps the resulting text
         // as the type name.
         PreparedHandle.appendParamType(source, slot, typeName = new SqlBuilder(), false);
         this.typeNames[param] = typeName.toString();
         this.outputFlags[param] = source.paramOutputs[slot];
      }

   }

   private static int countParams(TdsStatement2 source) {
      return (source.paramValues.length - 1) / 2;
   }

   private static String[] classNamesOf(TdsStatement2 source, int count) {
      String[] result = new String[count];

      for(int param = 0; param < result.length; ++param) {
         Object value;
         // The class name comes from the bound value's runtime class, so an unbound or null
         // parameter reports java.lang.Object.
         if ((value = source.paramValues[2 + param * 2]) != null) {
            result[param] = value.getClass().getName();
         } else {
            result[param] = "java.lang.Object";
         }
      }

      return result;
   }

   private static int[] sqlTypesOf(TdsStatement2 source, int count) {
      int[] result = new int[count];

      for(int param = 0; param < result.length; ++param) {
         result[param] = source.paramTypes[2 + param * 2];
      }

      return result;
   }

   private static int[] scalesOf(TdsStatement2 source, int count) {
      int[] result = new int[count];

      for(int param = 0; param < result.length; ++param) {
         result[param] = source.paramScales[2 + param * 2];
      }

      return result;
   }

   private static int[] precisionsOf(TdsStatement2 source, int count) {
      int[] result = new int[count];

      for(int param = 0; param < result.length; ++param) {
         Object value;
         // Precision is the digit count of the unscaled value, e.g. -12.345 has unscaled value
         // -12345, abs 12345, so precision 5; other value types report 0.
         if ((value = source.paramValues[2 + param * 2]) instanceof BigDecimal) {
            result[param] = ((BigDecimal)value).unscaledValue().abs().toString().length();
         } else {
            result[param] = 0;
         }
      }

      return result;
   }

   /**
    * Fills every entry with 2, which is ParameterMetaData.parameterNullableUnknown; the array
    * serves isNullable.
    */
   private static int[] defaultRadixes(int count) {
      int[] result = new int[count];

      for(int param = 0; param < result.length; ++param) {
         result[param] = 2;
      }

      return result;
   }

   private void checkIndex(int param) throws SQLException {
      // Valid indexes run from 1 to paramCount, so with no parameters every index fails with state
      // S1093.
      if (param > this.paramCount || param <= 0) {
         throw TdsDriver.connectionFactory.createException(this.source.connection, "Parameter index out of range:" + param, "S1093");
      }
   }

   public final String getParameterClassName(int param) throws SQLException {
      this.checkIndex(param);
      return this.classNames[param - 1];
   }

   public final int getParameterCount() {
      return this.paramCount;
   }

   public final int getParameterMode(int param) throws SQLException {
      this.checkIndex(param);
      // 2 is parameterModeInOut for slots flagged as output, 1 is parameterModeIn otherwise.
      return this.outputFlags[param - 1] ? 2 : 1;
   }

   public final int getParameterType(int param) throws SQLException {
      this.checkIndex(param);
      return this.source.connection.toJdbcType(this.sqlTypes[param - 1]);
   }

   public final String getParameterTypeName(int param) throws SQLException {
      this.checkIndex(param);
      return this.typeNames[param - 1];
   }

   public final int getPrecision(int param) throws SQLException {
      this.checkIndex(param);
      return this.precisions[param - 1];
   }

   public final int getScale(int param) throws SQLException {
      this.checkIndex(param);
      return this.scales[param - 1];
   }

   public final int isNullable(int param) throws SQLException {
      this.checkIndex(param);
      return this.nullable[param - 1];
   }

   public final boolean isSigned(int param) throws SQLException {
      this.checkIndex(param);
      // Reports every parameter as signed once its index passes the check.
      return true;
   }
}
