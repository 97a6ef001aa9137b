package de.priderio.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.priderio.app.DBHelper;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ConversationFragment;

/**
 * GCMIntentService wird gestartet, wenn der BroadcastReiever com.google.android.c2dm.intent.RECEIVE Message verarbeitet hat und diese an den IntentService weitersendet.
 */
public class GCMIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;
	private TUData tudata;
	
	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Wird als Arbeitsthread gestartet, nicht UI-Thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The message type is only logged. Every type still goes on to the payload handling below.
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			Log.d("TUAPP", messageType);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			Log.d("TUAPP", messageType);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // this comes from GCM
			Log.d("TUAPP", messageType);
		}
		
		tudata = (TUData) getApplicationContext();
		DBHelper database = tudata.getDatabase(this);		
		// With empty extras nothing is shown or updated; only the wake lock is released.
		if (!extras.isEmpty()) {
			Log.d("TUAPP", "Push Content: " + extras.toString());
			
			// Extract intent data.
			int userid = 0;
			// All payload values arrive as strings and the numeric ones are parsed here. A missing
			// key keeps its default: 0 for the ids and the count, 1 for status.
			if (extras.getString("userid") != null) {
				userid = Integer.parseInt(extras.getString("userid"));
			}
			String username = "Unbekannter User";	
			if (extras.getString("username") != null) {
				username = extras.getString("username");
			}
			String message = "Unbekannte Nachricht";
			if (extras.getString("message") != null) {
				// These are literal backslash sequences, not real line breaks. For example, the
				// text Hi\r\nthere becomes "Hi there", and a bare \n is removed.
				message = extras.getString("message").replace("\\r\\n", " ").replace("\\n", "");
			}
			String topic  = ""; // default null topic is empty string
			if (extras.getString("topic") != null) {
				topic  = extras.getString("topic");
			}
			int messageid = 0;
			if (extras.getString("messageid") != null) {
				messageid = Integer.parseInt(extras.getString("messageid"));
			}
			int unread_count = 0;
			if (extras.getString("newcount") != null) {
				unread_count = Integer.parseInt(extras.getString("newcount"));
			}
			int status = 1; // default is new message
			if (extras.getString("status") != null) {
				status = Integer.parseInt(extras.getString("status"));
			}
			
			// prefix the notification text with the topic, if there is one
			String notify_message = message;
			// For example, topic "Mensa" and message "Hi" give "Mensa: Hi". An empty topic leaves
			// the message unchanged.
			if (topic.length() > 0){
				notify_message = topic  + ": " + message;
			}
				
			if (status == 1) {				
				// new message
				Log.d("TUAPP", "Push Message from " + username + " (" + userid + "). Message ID: " + messageid + ". Body: " + message);
				
				/* status
				 * 1 - new message
				 * 2 - message is already read message --> update chatview
				 * 3 - Typing Started Push Notification, i.e. "I'm typing"
				 * 4 - Typing Stopped Push Notification, i.e. "I'm not typing"
				 */
				

				//initialize user bool that will be used to decide if a notification is shown
				boolean wasNotified = false;


				//checks if app is running
				if(tudata != null && tudata.getActiveActivity() != null){
					Log.d("TUAPP", tudata.getActiveActivity().toString());
					//checks if active Activity is the main container
					if (tudata.getActiveActivity() instanceof MainContainerActivity && TUData.isActivityVisible()){
						MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
						final ConversationFragment chatFrag = (ConversationFragment) act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
						//if chatfragment is in foreground
						if (chatFrag != null){    
							Log.d("TUAPP", "ConversationFragment found with " + chatFrag.getConversationPartner());

							//check if it's the same user as the app runs right now
							if (chatFrag.getConversationPartner() == userid){
								//update chat online status
								chatFrag.uiHandler.post(new Runnable() {
									// onHandleIntent runs on a worker thread, so view changes are
									// posted to the fragment's uiHandler.
									@Override
									public void run() {
										chatFrag.setOnlineStatus(true, true);	
									}
								});

								// show message
								database.getMessage(messageid, true, chatFrag.getAdapter());
								// The message is loaded into the open chat's adapter and marked
								// read at once, because the user is looking at it.
								database.markMessageRead(messageid, true, null);
								// do not show a push notification, as we're already in this chat
								wasNotified = true;
								Log.d("TUAPP", "ChatFrag, same user. no notification.");
							}

						} else {
							// app running, but in foreground is no chat fragment
							Log.d("TUAPP", "App active, MainContainerActivty found, but not in chat fragment.");
						}
					} else {
						//active activity is running but it's not the MainContainerActivity
						Log.d("TUAPP", "App active, but active activity != MainContainerActivity");
					}		
				} else {
					//no active activity at all
					Log.d("TUAPP", "No activity found, app not active.");
				}

				//if user is not in chatfragment, showing notification and updating the database is performend here
				if(!wasNotified){
					Log.d("TUAPP", "User not in chat fragment. Showing notification...");
					// In every other case a notification is shown and the message is fetched with
					// no adapter to update.
					Utils.showMessageNotification(this, topic, notify_message, username, userid, messageid, unread_count);
					database.getMessage(messageid, true, null);
				}
			} else if(status == 2 ){
				// update of a read message
				//checks if app is running
				if(tudata != null && tudata.getActiveActivity() != null){
					//checks if active activity is the MainContainerActivty
					if (tudata.getActiveActivity() instanceof MainContainerActivity){
						// Unlike status 1, this branch and the typing branch do not check
						// TUData.isActivityVisible().
						MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
						final ConversationFragment chatFrag = (ConversationFragment) act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
						//check if it's the ChatFragment, if yes, mark the message as read
						if (chatFrag != null){    
							if (chatFrag.getConversationPartner() == userid){
								// messageid is reassigned above, so the anonymous Runnable needs
								// this final copy.
								final int readMessageid = messageid;
								chatFrag.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										chatFrag.markOutgoingAsRead(readMessageid);
									}
								});
							}
						}
					}
				}
			} else if (status == 3 || status == 4){	
				// typing notification
				// checks if app is running and if it's in the chat fragment
				if(tudata != null && tudata.getActiveActivity() != null){
					if (tudata.getActiveActivity() instanceof MainContainerActivity){
						MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
						final ConversationFragment chatFrag = (ConversationFragment) act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
						if (chatFrag != null){
							if (chatFrag.getConversationPartner() == userid){
								// Status 3 means typing started (true) and status 4 means it
								// stopped (false).
								final boolean typing = (status == 3);
								chatFrag.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										chatFrag.typingNotification(typing);
									}
								});
							}
						}
					}
				}
			}
		}
		
		// Releases the wake lock taken by startWakefulService in GCMBroadcastReceiver. Every path
		// through this method has to reach this call.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
		
	}


}
