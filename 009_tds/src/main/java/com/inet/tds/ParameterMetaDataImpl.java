/*
 * Snapshots a prepared statement's parameter metadata at construction; the statement's arrays
 * place parameter i (counting from 0) at index 2 + 2i, and the count is (paramValues.length - 1) /
 * 2, so a length of 7 gives 3 parameters at indices 2, 4 and 6. The getters check a 1-based index
 * and read the snapshot, except getParameterMode, which reads paramSet live, and getParameterType,
 * which converts the stored type at call time.
 */
package com.inet.tds;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataImpl implements ParameterMetaData
{
	private final TdsPreparedStatement2 source;
	private final int parameterCount;
	private final String[] parameterClassNames;
	private final String[] parameterTypeNames;
	private final int[] parameterTypes;
	private final int[] precisions;
	private final int[] scales;
	private final int[] nullability;
	private final boolean[] isOutput;

	ParameterMetaDataImpl(TdsPreparedStatement2 statement) throws SQLException
	{
		source = statement;
		parameterCount = countParameters(statement);
		parameterClassNames = getClassNames(statement, parameterCount);
		parameterTypes = getTypes(statement, parameterCount);
		// getTypeCodes reads paramScales, so this array holds the scales.
		scales = getTypeCodes(statement, parameterCount);
		precisions = getPrecisions(statement, parameterCount);
		// Every parameter reports 2, which is ParameterMetaData.parameterNullableUnknown.
		nullability = defaultNullability(parameterCount);
		parameterTypeNames = new String[parameterCount];
		isOutput = new boolean[parameterCount];
		for (int i = 0; i < parameterCount; i++)
		{
			int pos = 2 + i * 2;
			SqlBuilder builder = new SqlBuilder();
			// The SQL type name is produced by the same appendParamType routine and captured from
			// the builder's text.
			PreparedHandle.appendParamType(statement, pos, builder, false);
			parameterTypeNames[i] = builder.toString();
			isOutput[i] = statement.paramSet[pos];
		}

	}

	private static int countParameters(TdsStatement statement)
	{
		return (statement.paramValues.length - 1) / 2;
	}

	private static String[] getClassNames(TdsStatement statement, int count)
	{
		String result[] = new String[count];
		for (int i = 0; i < result.length; i++)
		{
			Object value;
			// A parameter with no value set is reported as java.lang.Object.
			if ((value = statement.paramValues[2 + i * 2]) != null)
				result[i] = value.getClass().getName();
			else
				result[i] = "java.lang.Object";
		}

		return result;
	}

	private static int[] getTypes(TdsStatement statement, int count)
	{
		int result[] = new int[count];
		for (int i = 0; i < result.length; i++)
			result[i] = statement.parameterTypes[2 + i * 2];

		return result;
	}

	private static int[] getTypeCodes(TdsStatement statement, int count)
	{
		int result[] = new int[count];
		for (int i = 0; i < result.length; i++)
			result[i] = statement.paramScales[2 + i * 2];

		return result;
	}

	private static int[] getPrecisions(TdsStatement statement, int count)
	{
		int result[] = new int[count];
		for (int i = 0; i < result.length; i++)
		{
			Object value;
			// Precision is the digit count of the unscaled value: -123.45 has unscaled value 12345
			// and precision 5. Non-BigDecimal values report 0.
			if ((value = statement.paramValues[2 + i * 2]) instanceof BigDecimal)
				result[i] = ((BigDecimal) value).unscaledValue().abs().toString().length();
			else
				result[i] = 0;
		}

		return result;
	}

	private static int[] defaultNullability(int count)
	{
		int result[] = new int[count];
		for (int i = 0; i < result.length; i++)
			result[i] = 2;

		return result;
	}

	private void checkIndex(int param) throws SQLException
	{
		// Valid indexes run from 1 to parameterCount; with no parameters every index fails with
		// SQLState S1093.
		if (param > parameterCount || param <= 0)
		{
			throw TdsDriver.factory.createException(source.connection, new StringBuffer("Parameter index out of range:")
					.append(param).toString(), "S1093");
		} else
		{
			return;
		}
	}

	public String getParameterClassName(int param) throws SQLException
	{
		checkIndex(param);
		return parameterClassNames[param - 1];
	}

	public int getParameterCount()
	{
		return parameterCount;
	}

	public int getParameterMode(int param) throws SQLException
	{
		checkIndex(param);
		// A true paramSet entry reports 2 (parameterModeInOut), otherwise 1 (parameterModeIn).
		if (source.paramSet[2 + (param - 1) * 2])
			return 2;
		else
			return 1;
	}

	public int getParameterType(int param) throws SQLException
	{
		checkIndex(param);
		// The stored internal type is mapped to a java.sql.Types code by the connection each time
		// this is called.
		return source.connection.toJdbcType(parameterTypes[param - 1]);
	}

	public String getParameterTypeName(int param) throws SQLException
	{
		checkIndex(param);
		return parameterTypeNames[param - 1];
	}

	public int getPrecision(int param) throws SQLException
	{
		checkIndex(param);
		return precisions[param - 1];
	}

	public int getScale(int param) throws SQLException
	{
		checkIndex(param);
		return scales[param - 1];
	}

	public int isNullable(int param) throws SQLException
	{
		checkIndex(param);
		return nullability[param - 1];
	}

	public boolean isSigned(int param) throws SQLException
	{
		checkIndex(param);
		// Reports every valid parameter as signed.
		return true;
	}

	public Object unwrap(Class iface) throws SQLException
	{
		// There is no wrapped delegate, so unwrap can only return this object itself.
		if (isWrapperFor(iface))
			return this;
		throw TdsDriver.factory.createException(source.connection, getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
	}

	public boolean isWrapperFor(Class iface)
	{
		// True when iface is this class or one of its superclasses or interfaces.
		return iface.isAssignableFrom(getClass());
	}
}
