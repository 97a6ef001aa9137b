/*
 * Plain holder for one forum thread; the constructor sets id and topicid, the newest* fields stay
 * null or 0 until assigned, and closed and pinned default to false.
 */
package de.priderio.app.models;

public class ForumThread {
	public int id;
	public int userid;
	public String username;
	public int posts;
	public String newestusername;
	public int newestuserid;
	public String newestdate;     
	public String edited;
	public boolean closed;
	public boolean pinned;
	public String title;
	public String post;
	public String created;

	public int topicid; 

	public ForumThread(int id, int topicid) 
	{ 
		this.id = id; 
		this.topicid = topicid; 
	} 
}
