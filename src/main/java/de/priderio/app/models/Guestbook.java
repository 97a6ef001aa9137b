/*
 * Holds one guestbook entry with two User references; the constructor sets only id.
 */
package de.priderio.app.models;

public class Guestbook {
	public int id; 
	public User writer; 
	public User user; 
	public String entry; 
	public String senttime; 
	public String answer; 
	
	public Guestbook(int id) 
	{
		this.id = id; 
	} 	
}
