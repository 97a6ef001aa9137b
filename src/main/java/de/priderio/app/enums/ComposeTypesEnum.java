/*
 * Compose modes, each mapped to a fixed integer code returned by getMode.
 */
package de.priderio.app.enums;

public enum ComposeTypesEnum {
	EDIT_POST(1),
	CREATE_POST(2),
	CREATE_THREAD(3);
	
	ComposeTypesEnum(int mode) {
		this.mode = mode;
	}
	
	private int mode;
	
	public int getMode() {
		return mode;
	}
}
