package de.priderio.app.enums;

/**
 * Enumeration to store information about commenting rights of the current user
 * in the current thread or entry/event. Contains one of the allowed values
 * "yes", "no", and "moderated".
 */
public enum CommentsAllowedEnum {
	NO("no"), YES("yes"), MODERATED("moderated");
	
	/**
	 * Raw lowercase mode string. Compare against this, not name(), which is uppercase.
	 */
	private String mode;
	
	CommentsAllowedEnum(String mode) {
		this.mode = mode;
	}
	
	public String getMode() {
		return mode;
	}
}
