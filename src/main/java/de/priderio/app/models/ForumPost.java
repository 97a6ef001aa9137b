/*
 * Plain holder for one forum post; the constructor sets id, threadid and topicid, while
 * isFirstPost is a boxed Boolean that stays null until assigned.
 */
package de.priderio.app.models;

import android.text.Spanned;

public class ForumPost {
	public int id; 
	public int userid; 
	public int topicid;  
	public int threadid; 
	public String username; 
	public String text; 
	public Spanned textFormatted;
	public String created; 
	public String edited;
	public Boolean isFirstPost;
	public User user;
	
	public ForumPost(int id, int threadid, int topicid)
	{
		this.id = id; 
		this.threadid = threadid; 
		this.topicid = topicid; 
	}
}
