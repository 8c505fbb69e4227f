package com.zalnodor.pixly;

/** A tri-value Boolean (Undefined, False and True) similar to Boolean which can only contain False and True */
public enum TriBool {
	/** 
	 * Use this constant to signify that the tri-bool has no value yet (the 'no boolean' state).
	 * */
	Undefined (false) {
		// Undefined overrides getValue to throw, so the false passed to its constructor is never
		// returned.
		@Override
		public boolean getValue() {
			throw new RuntimeException("Getting value from an undefined tribool");
		}
		
		@Override
		public boolean isDefined() {
			return false;
		}
	},
	/**
	 * Use this constant to signify the tri-bool is currently false. 
	 * */
	False (false),
	/**
	 * Use this constant to signify the tri-bool is currently true. 
	 * */	
	True (true);

	private final boolean value;

	/**
	 * value is what False and True return from getValue. Undefined's value is only a placeholder.
	 */
	TriBool (boolean value) {
		this.value = value;
	}
	
	/** 
	 * Get the current boolean value of the tri-bool.
	 * If the tri-bool is {@link TriBool#Undefined} a {@link RuntimeException} will be issued.
	 * @see TriBool#isDefined
	 * @return current boolean value of the bool
	 * 
	 * */
	public boolean getValue() {
		return value;
	}

	/** 
	 * Use this method to check if the tri-bool has a defined boolean value yet
	 * @see TriBool#getValue
	 * @return false if the tri-bool is {@link TriBool#Undefined} (which means {@link TriBool#getValue()} is going to raise a {@link RuntimeException}), true otherwise.
	 * */	
	public boolean isDefined() {
		return true;
	}
}
