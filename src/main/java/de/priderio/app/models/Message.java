/*
 * Plain data holder for one message between two users, with public fields and getter/setter pairs;
 * the string setters turn null into an empty string.
 */
package de.priderio.app.models;

public class Message {
	public int id; 
	public int recipient; 
	public int sender; 
	/**
	 * Strings start empty, so a new object never returns null from these getters; assigning the
	 * public fields directly skips the null mapping.
	 */
	public String senttime = ""; 
	public String topic = ""; 
	public String message = ""; 
	public boolean read; 
	public boolean fromMobile; 
	public User sender_object; 
	public User recipient_object; 

	/**
	 * The id stays 0 here and has no setter, so only the other constructor or direct field access
	 * sets it.
	 */
	public Message()
	{

	}
	public Message(int id)
	{
		this.id = id; 
	}

	public int getId() {
		return id;
	}
	public int getRecipient() {
		return recipient;
	}
	public void setRecipient(int recipient) {
		this.recipient = recipient;
	}
	public int getSender() {
		return sender;
	}
	public void setSender(int sender) {
		this.sender = sender;
	}
	public String getSenttime() {
		return senttime;
	}
	public void setSenttime(String senttime) {
		this.senttime = senttime == null ? "" : senttime;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic == null ? "" : topic;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message == null ? "" : message;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isFromMobile() {
		return fromMobile;
	}
	public void setFromMobile(boolean fromMobile) {
		this.fromMobile = fromMobile;
	}
	public User getSender_object() {
		return sender_object;
	}
	public void setSender_object(User sender_object) {
		this.sender_object = sender_object;
	}
	public User getRecipient_object() {
		return recipient_object;
	}
	public void setRecipient_object(User recipient_object) {
		this.recipient_object = recipient_object;
	}
}
