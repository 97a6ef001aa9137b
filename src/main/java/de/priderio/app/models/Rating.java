/*
 * Collects a location's ratings: an average, a count, per-star tallies that start at zero, and an
 * initially empty list of UserRating entries.
 */
package de.priderio.app.models;

import java.util.ArrayList;

public class Rating {
	public float average_rating = 0.0f;
	public int number_of_ratings = 0;
	public int stars_1 = 0, stars_2 = 0, stars_3 = 0, stars_4 = 0, stars_5 = 0;
	public int locationid;
	public ArrayList<UserRating> user_ratings = new ArrayList<UserRating>();

	public Rating() {}
	
	public Rating(int locationid){
		this.locationid = locationid;
	}

}
