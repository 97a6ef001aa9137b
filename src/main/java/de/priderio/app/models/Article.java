/*
 * Plain holder for one article: the constructor sets only id, every other field keeps its default
 * until assigned, and imageUrls starts as an empty list.
 */
package de.priderio.app.models;

import android.text.Spanned;

import java.util.ArrayList;

public class Article {
	public int id; 
	public User user; 
	public String author; 
	public String edited;
	public String date;
	public String title; 
	public String text; 
	public String username; 
	public int num_comments;
	public String comments_allowed;
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public Spanned styledText; 
	public String textWithoutPictures;
	
	public Article(int id)
	{ 
		this.id = id; 
	} 
}
