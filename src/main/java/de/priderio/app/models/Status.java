/*
 * Data holder for one status post; statusid and userid are fixed at construction and have no
 * setters, and the text setters map null to an empty string.
 */
package de.priderio.app.models;

public class Status {
	public int statusid; 
	public int userid; 
	public String senttime = ""; 
	public String status = ""; 
	/**
	 * Stays 0 until setCommentCount is called.
	 */
	public int commentCount; 

	public Status(int statusid, int userid)
	{
		this.statusid = statusid; 
		this.userid = userid; 
	}

	public int getStatusid() {
		return statusid;
	}
	public int getUserid() {
		return userid;
	}
	public String getSenttime() {
		return senttime;
	}
	public void setSenttime(String senttime) {
		this.senttime = senttime == null ? "" : senttime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status == null ? "" : status;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
