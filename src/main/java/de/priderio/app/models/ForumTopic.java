/*
 * Plain holder for one forum topic; the constructor sets only id, so internal defaults to false.
 */
package de.priderio.app.models;

public class ForumTopic {
	public int id; 
	public int posts; 
	public boolean internal; 
	public String title; 
	public String description; 
	public String newestusername; 
	public int newestuserid; 
	public String newestdate; 

	public ForumTopic(int id) 
	{ 
		this.id = id; 
	} 
	
}
