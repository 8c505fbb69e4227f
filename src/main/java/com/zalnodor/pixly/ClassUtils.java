package com.zalnodor.pixly;

public class ClassUtils {
	private static final Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};
	private static final Class<?>[] wrappers = {Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class};

	/** Whether a value of valueType can be stored in a field of fieldType, a primitive and its wrapper counting as one. */
	public static boolean isAssignable(Class<?> fieldType, Class<?> valueType) {
		return fieldType.isAssignableFrom(valueType) || boxed(fieldType) == boxed(valueType);
	}

	private static Class<?> boxed(Class<?> type) {
		for (int i = 0; i < primitives.length; i++)
			if (primitives[i] == type) return wrappers[i];
		return type;
	}
}
