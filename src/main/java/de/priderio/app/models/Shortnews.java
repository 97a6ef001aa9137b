/*
 * Holds one Shortnews entry's id, text and date; with no constructor, all fields start at
 * defaults.
 */
package de.priderio.app.models;

public class Shortnews {
	public int id; 
	public String text; 
	public String date; 
}
