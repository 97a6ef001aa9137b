/*
 * Holds one member's account flags, profile details and relationship state. They are exposed both
 * as public fields and through bean-style getters and setters, which read or assign those fields
 * with no checks or conversion. Other models such as Article, ForumPost, Guestbook, UserRating and
 * Event hold User references for people. Profile counters and dates carry marker defaults, so a
 * User can exist before its profile is filled in.
 */
package de.priderio.app.models;

import java.util.List;

public class User {
	public int userid; 
	public String username; 
	public String gender;
	public int age; 
	/**
	 * An int rather than a boolean; isSingle and getSingle both return it unchanged, so any stored
	 * value comes back as is.
	 */
	public int single; 
	public boolean mobile; 
	public boolean teammember;
	public boolean vip; 
	public boolean online; 
	public boolean moderator; 
	/**
	 * Read and written through isBuddy and setBuddy, not the field-derived names used for the
	 * other flags.
	 */
	public boolean isBuddy;
	public boolean has_birthday;
	public boolean has_profile_picture; 
	/**
	 * Left null by both constructors; setLikes_location stores the given list itself, so later
	 * changes to that list are seen here.
	 */
	public List<Integer> likes_location;


	// profile details; the defaults mark values that have not been loaded
	public String registered_since = null;
	public String last_profile_edit = null;
	public String last_login = null; 
	/**
	 * A count of -1 stays distinct from a real count of zero, so callers can tell a missing value
	 * apart from an empty one.
	 */
	public int guestbook_entries = -1; 
	public int forum_entries = -1; 
	public int comment_entries = -1;
	public int tu_points = -1; 
	/**
	 * These text fields start empty rather than null, unlike the three date strings above, so
	 * until a setter assigns null they can be used without a null check.
	 */
	public String self_descr = ""; 
	public String hobbies = "";  
	public String likes = ""; 
	public String dislikes = ""; 
	public String motto = ""; 
	public String my_message = ""; 
	public String for_my_buddies = ""; 
	public String profile_visit_timestamp = ""; 
	/**
	 * Starts at 0, not -1, so a value that was never set reads the same as no common buddies.
	 */
	public int commonBuddies = 0;

	public boolean ignored = false;
	public boolean isIgnoringMe = false;
	public boolean deleted = false;

	/**
	 * Leaves userid at 0 and username null; callers fill in the rest through setters or fields.
	 */
	public User()
	{

	}
	/**
	 * Sets only the identity; every profile field keeps the defaults above.
	 */
	public User(int userid,String username)
	{
		this.userid = userid; 
		this.username = username; 
	}

	public boolean isMobile() {
		return mobile;
	}
	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}
	public void setTeammember(boolean teammember) {
		this.teammember = teammember;
	}
	public void setVip(boolean vip) {
		this.vip = vip;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public void setModerator(boolean moderator) {
		this.moderator = moderator;
	}
	public void setHas_birthday(boolean has_birthday) {
		this.has_birthday = has_birthday;
	}
	public void setHas_profile_picture(boolean has_profile_picture) {
		this.has_profile_picture = has_profile_picture;
	}
	public void setLikes_location(List<Integer> likes_location) {
		this.likes_location = likes_location;
	}
	public boolean isBuddy() {
		return isBuddy;
	}
	public void setBuddy(boolean isBuddy) {
		this.isBuddy = isBuddy;
	}

	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int isSingle() {
		return single;
	}
	public void setSingle(int single) {
		this.single = single;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	/**
	 * setId and getId read and write userid, since the class has no separate id field.
	 */
	public void setId(int id) {
		this.userid = id;
	}

	public int getId() {
		return userid;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isTeammember() {
		return teammember;
	}
	public boolean isVip() {
		return vip;
	}
	/**
	 * Named getOnline rather than isOnline, unlike the other boolean getters.
	 */
	public boolean getOnline() {
		return online;
	}
	public boolean isModerator() {
		return moderator;
	}
	public boolean isHas_birthday() {
		return has_birthday;
	}
	public boolean isHas_profile_picture() {
		return has_profile_picture;
	}
	public List<Integer> getLikes_location() {
		return likes_location;
	}
	public String getRegistered_since() {
		return registered_since;
	}
	public void setRegistered_since(String registered_since) {
		this.registered_since = registered_since;
	}
	public String getLast_profile_edit() {
		return last_profile_edit;
	}
	public void setLast_profile_edit(String last_profile_edit) {
		this.last_profile_edit = last_profile_edit;
	}
	public String getLast_login() {
		return last_login;
	}
	public void setLast_login(String last_login) {
		this.last_login = last_login;
	}
	public int getGuestbook_entries() {
		return guestbook_entries;
	}
	public void setGuestbook_entries(int guestbook_entries) {
		this.guestbook_entries = guestbook_entries;
	}
	public int getForum_entries() {
		return forum_entries;
	}
	public void setForum_entries(int forum_entries) {
		this.forum_entries = forum_entries;
	}
	public int getComment_entries() {
		return comment_entries;
	}
	public void setComment_entries(int comment_entries) {
		this.comment_entries = comment_entries;
	}
	public int getTu_points() {
		return tu_points;
	}
	public void setTu_points(int tu_points) {
		this.tu_points = tu_points;
	}
	public String getSelf_descr() {
		return self_descr;
	}
	public void setSelf_descr(String self_descr) {
		this.self_descr = self_descr;
	}
	public String getHobbies() {
		return hobbies;
	}
	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}
	public String getLikes() {
		return likes;
	}
	public void setLikes(String likes) {
		this.likes = likes;
	}
	public String getDislikes() {
		return dislikes;
	}
	public void setDislikes(String dislikes) {
		this.dislikes = dislikes;
	}
	public String getMotto() {
		return motto;
	}
	public void setMotto(String motto) {
		this.motto = motto;
	}
	public String getMy_message() {
		return my_message;
	}
	public void setMy_message(String my_message) {
		this.my_message = my_message;
	}
	public String getFor_my_buddies() {
		return for_my_buddies;
	}
	public void setFor_my_buddies(String for_my_buddies) {
		this.for_my_buddies = for_my_buddies;
	}
	/**
	 * Returns the same field as isSingle.
	 */
	public int getSingle() {
		return single;
	}
	public int getCommonBuddies() {
		return commonBuddies;
	}
	public void setCommonBuddies(int commonBuddies) {
		this.commonBuddies = commonBuddies;
	}
	public boolean isIgnored() {
		return ignored;
	}
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}





}
