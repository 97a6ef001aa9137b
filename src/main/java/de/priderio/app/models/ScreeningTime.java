/*
 * Holds one time string plus its screeningURLs, a list that starts empty.
 */
package de.priderio.app.models;

import java.util.ArrayList;

public class ScreeningTime { 
	public String time; 
	public ArrayList<String> screeningURLs = new ArrayList<String>(); 

	public ScreeningTime(String time) { 
		this.time = time; 
	} 
}
