/*
 * Plain holder for one gallery; the constructor sets only id, and other fields keep their
 * defaults.
 */
package de.priderio.app.models;

public class Gallery {
	public int id; 
	public int pictures; 
	public int best; 
	public String title; 
	public String date; 
	public String location; 
	public String baseURL; 
	public String missing; 
	
	public Gallery(int id) { 
		this.id = id; 
	} 

}
