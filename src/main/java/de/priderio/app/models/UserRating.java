/*
 * Holds one user's rating of a location; the no-argument constructor leaves userid and locationid
 * at 0.
 */
package de.priderio.app.models;

public class UserRating {
	public int userid;
	public int locationid;
	public String comment;
	public float rating;
	public String date;
	public User user;
	
	public UserRating(int userid, int locationid){
		this.userid = userid;
		this.locationid = locationid;
	}
	public UserRating() {
	}

}
