/*
 * Plain holder for one comment on an article; the constructor sets id and article_id, and the
 * other fields keep their defaults.
 */
package de.priderio.app.models;

public class ArticleComment {
	public int id; 
	public int article_id; 
	public User user; 
	public int author; 
	public String date; 
	public String text; 
	public String username; 
	public int reply_to; 
	
	public ArticleComment(int id, int article_id)
	{
		this.id = id; 
		this.article_id = article_id; 
	} 
}
