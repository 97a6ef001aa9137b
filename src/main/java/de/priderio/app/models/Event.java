/*
 * Plain holder for one event; the constructor sets only id, subscribed defaults to false, and
 * guests starts as an empty list of users.
 */
package de.priderio.app.models;

import java.util.ArrayList;

public class Event {
	public int id; 
	public int subscribercount; 
	public String title; 
	public String date; 
	public String description; 
	public String location; 
	public ArrayList<User> guests = new ArrayList<User>(); 
	public boolean subscribed; 

	public Event(int id) { 
		this.id = id; 
	} 

}
