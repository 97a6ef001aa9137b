/*
 * Holds one location's address, contact details, descriptive strings and coordinates, plus
 * optional tags, pictures, rating and opening hours, and implements Parcelable so it can travel in
 * an Android Parcel. writeToParcel flattens the scalar and string fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. The getters
 * return the stored fields directly, and rating is the only field with a setter.
 */
package de.priderio.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

// tags, pictures, rating and opening_hours are not written to the parcel
public class Location implements Parcelable
{
	public int id; 
	public String name; 
	public String street; 
	public String city;
	public int zip_code; 
	public double distance; 
	public String description; 
	public String phone; 
	public String fax; 
	public String url; 
	public String[] tags; 
	public String parking;  
	public String dest_group; 
	public String dresscode; 
	public String[] pictures; 
	public Rating rating; 
	public HashMap<String,ArrayList<ArrayList<String>>> opening_hours; 
	public String music; 
	public String location_type; 
	public double latitude; 
	public double longitude; 

	/**
	 * Builds an instance field by field; every field starts at its default, so the arrays, rating
	 * and the map are null until assigned.
	 */
	public Location() {}
	/**
	 * Returns 0 because no written field needs special marshalling such as a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes seventeen fields; this order is the format, so adding, removing or reordering a write
	 * needs the same change in Location(Parcel), or every later read gets the wrong value.
	 * writeString also accepts null strings.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(id);
		out.writeString(name);
		out.writeString(street);
		out.writeString(city); 
		out.writeInt(zip_code); 
		out.writeDouble(distance); 
		out.writeString(description); 
		out.writeString(phone); 
		out.writeString(fax); 
		out.writeString(url); 
		out.writeString(parking); 
		out.writeString(dest_group); 
		out.writeString(dresscode); 
		out.writeString(music); 
		out.writeString(location_type); 
		out.writeDouble(latitude); 
		out.writeDouble(longitude); 
	}

	/**
	 * Android finds this public static field by name when unparcelling; createFromParcel delegates
	 * to the Parcel constructor, and newArray sizes typed arrays.
	 */
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		} 
		public Location[] newArray(int size) { 
			return new Location[size];
		} 
	};

	/**
	 * Reads in exactly the order writeToParcel wrote. For example, zip_code is the fifth value,
	 * read as an int right before distance as a double, and swapping the two would misread both.
	 */
	public Location(Parcel in) {
		id = in.readInt();
		name = in.readString();
		street = in.readString();
		city = in.readString(); 
		zip_code = in.readInt(); 
		distance = in.readDouble(); 
		description = in.readString(); 
		phone = in.readString(); 
		fax = in.readString(); 
		url = in.readString(); 
		parking = in.readString(); 
		dest_group = in.readString(); 
		dresscode = in.readString(); 
		music = in.readString(); 
		location_type = in.readString(); 
		latitude = in.readDouble(); 
		longitude = in.readDouble(); 
	}

	public String getDescription() {
		return description;
	}


	/**
	 * Returns the stored array itself, so changes the caller makes show up in this object; getTags
	 * behaves the same way.
	 */
	public String[] getPictures() {
		return pictures;
	}

	public double getDistance() {
		return distance;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public int getZip_code() {
		return zip_code;
	}

	public String getPhone() {
		return phone;
	}

	public String getFax() {
		return fax;
	}	

	public String getParking() {
		return parking;
	}

	public String getDest_group() {
		return dest_group;
	}

	public String getDresscode() {
		return dresscode;
	}

	public String getMusic() {
		return music;
	}

	public String getLocation_type() {
		return location_type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String[] getTags() {
		return tags;
	}

	/**
	 * Returns the map itself, which stays null unless a caller assigns it; each value is a list of
	 * string lists.
	 */
	public HashMap<String, ArrayList<ArrayList<String>>> getOpening_hours() {
		return opening_hours;
	}

	public Rating getRating() {
		return rating;
	}

	/**
	 * Replaces the reference. Because rating is not parcelled, an instance rebuilt from a Parcel
	 * has it null again.
	 */
	public void setRating(Rating rating) {
		this.rating = rating;
	}
}
