/*
 * Plain holder for one eMeeting entry; the constructor sets only id, and gender is an int.
 */
package de.priderio.app.models;

public class eMeeting {
	public int id; 
	public int userid; 
	public String username;
	public int gender; 
	public int meetage; 
	public String meetmsg; 
	public String date; 
	
	public eMeeting(int id)
	{
		this.id = id; 
	}
}
