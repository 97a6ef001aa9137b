/*
 * Plain holder for one film; the constructor sets only id, and screenings starts empty, with each
 * Screening holding its own times.
 */
package de.priderio.app.models;

import java.util.ArrayList;

public class Movie {
	public int id; 
	public int week;
	public int fsk; 
	public String title; 
	public String link; 
	public String picture; 
	public String description; 
	public ArrayList<Screening> screenings = new ArrayList<Screening>(); 
	public String trailerURL; 

	public Movie(int id) { 
		this.id = id; 
	} 
}
