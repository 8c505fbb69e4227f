package com.zalnodor.pixly;

/** A labelled option value. Equal by value alone; shows as its label. */
public class NamedValue<T> {
	public String name;
	public T value;

	public NamedValue(String name, T value) {
		this.name = name;
		this.value = value;
	}

	/** Unlabelled: shows as the value itself. */
	public NamedValue(T value) {
		this(null, value);
	}

	public Class<?> getType() {
		return value.getClass();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NamedValue)) return false;
		Object other = ((NamedValue<?>)o).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return name != null ? name : String.valueOf(value);
	}
}
