/*
 * Genders, each with a database string and display symbol; UNKNOWN stores the literal text "null".
 */
package de.priderio.app.enums;

public enum GenderEnum {
	MALE("m","&#9794;"),FEMALE("w","&#9792;"),UNKNOWN("null","");
	
	private String dbValue, symbol;
	
	GenderEnum(String dbValue, String symbol) {
		this.dbValue = dbValue;
		this.symbol = symbol;
	}
	
	public String getSymbol() {
		return symbol;
	}
	public String getDbValue() {
		return dbValue;
	}
}
