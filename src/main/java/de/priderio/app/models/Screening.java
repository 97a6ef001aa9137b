/*
 * Holds one screening's id, name and an initially empty list of times.
 */
package de.priderio.app.models;

import java.util.ArrayList;

public class Screening { 
	public long id; 
	public String name; 
	public ArrayList<ScreeningTime> screeningTimes = new ArrayList<ScreeningTime>(); 
}
