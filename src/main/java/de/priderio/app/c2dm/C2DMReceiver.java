package de.priderio.app.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ConversationFragment;

import java.io.IOException;

/**
 * Class for receiving and handling c2dm messages.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	
	/** Reference to the context. */
	Context context = this;
	
	/** Reference to the application-global data. */
	TUData tudata;
	
	/** Reference to the APICaller. */
	APICaller api;
	
	/**
	 * Default constructor.
	 */
	public C2DMReceiver() {
		// The base receiver is given this sender ID and registers for pushes from it.
		super("YOUR_C2DM_SENDER_ID");
	}

	/**
	 * Method that is called when registration with the C2DM service is completed successfully
	 * and a registration ID is received.
	 * @param context The application context
	 * @param registrationId The received registration ID
	 */
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		// The application object must be a TUData, or this cast throws ClassCastException.
		this.tudata = (TUData)context.getApplicationContext();
		Log.d("TUAPP", "Registration ID arrived: "+registrationId);
		
		// Store registration ID in application preferences
		SharedPreferences.Editor prefsWriter = tudata.getPrefs().edit();
		// The ID is committed to preferences before it is sent to the server, so it stays stored
		// even if sendC2DMData throws IOException.
		prefsWriter.putString("C2DM_registration_id", registrationId);
		prefsWriter.commit();
		
		// Send the registration ID to the server
		api = tudata.getDatabase(context).getApi();
		api.sendC2DMData(registrationId, true);
	}
	
	/**
	 * Method that is called whenever new message data arrives.
	 * @param context The application context
	 * @param intent The message intent
	 */
	@Override
    protected void onMessage(Context context, Intent intent) {
		// Message intent will contain all the needed information
		Bundle extras = intent.getExtras();
	    tudata = ((TUData) getApplicationContext());
	    DBHelper database = tudata.getDatabase(this);
		Log.d("TUAPP", "---> Push received.");
		if (extras != null) {
			//Every value except the type and message text should be nullable.
			Log.d("TUAPP", "---> Message: "+extras.getString("message"));
			// Missing numeric fields default to 0, except status. A present but non-numeric value
			// makes Integer.parseInt throw NumberFormatException and ends message handling.
			int userid = (extras.getString("userid") != null ? Integer.parseInt(extras.getString("userid")) : 0);
			String username = (extras.getString("username") != null ? extras.getString("username") : "Unbekannter User");
			// This replaces the escaped four-character text backslash-r-backslash-n, not real
			// CR/LF characters. For example, "a\r\nb" sent as literal text becomes "a b".
			String message = (extras.getString("message") != null ? extras.getString("message").replace("\\r\\n", " ") : "Unbekannte Nachricht"); 
			String topic = (extras.getString("topic") != null ? extras.getString("topic") : "");
			int messageid = (extras.getString("messageid") != null ? Integer.parseInt(extras.getString("messageid")) : 0);
			int unread_count = (extras.getString("newcount") != null ? Integer.parseInt(extras.getString("newcount")) : 0);
			// A payload without a status is handled as a new message (status 1).
			int status = (extras.getString("status") != null ? Integer.parseInt(extras.getString("status")) : 1);
			
			// Example: topic "Party" with message "Hi" gives "Party: Hi". An empty topic leaves
			// just "Hi".
			String notify_message = (topic.length() > 0 ? (topic+": "+message) : message);
			Log.d("TUAPP", "---> Status: "+status);
			// Status 1: new message
			if (status == 1) {
				Log.d("TUAPP", "Push Message from "+username+" ("+userid+"). Message ID: "+messageid+". Body: "+message);
				//Check if the user is currently in the conversation fragment with this user	
				boolean wasNotified = false;
				if (tudata != null && tudata.getActiveActivity() != null) {
					Log.d("TUAPP", tudata.getActiveActivity().toString());
					if (tudata.getActiveActivity() instanceof MainContainerActivity) {
						//Activity has a possible conversation fragment
						MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
						ConversationFragment chatFrag = (ConversationFragment)act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
						if (chatFrag != null) {
							//Chat frag in foreground
							Log.d("TUAPP","ConversationFragment found with "+chatFrag.getConversationPartner());
							// A payload without userid gives 0, so it only matches a chat whose
							// partner ID is 0.
							if (chatFrag.getConversationPartner() == userid) {
								//User in chat with this guy, dont notify the user, just refresh the chat
								database.getMessage(messageid, true, chatFrag.getAdapter());
								//Well, the message should also be immediately marked as read!
								database.markMessageRead(messageid, true, null);
								Log.d("TUAPP", "ChatFrag, same user. no notification.");
								// Here the message was loaded into the open chat and marked read,
								// so the notification below is skipped.
								wasNotified = true;
							}
						} else {
							Log.d("TUAPP","App active, MainContainerActivty found, but not in chat fragment.");
						}
					} else {
						Log.d("TUAPP","App active, but active activity != MainContainerActivity");
					}
				} else {
					Log.d("TUAPP","No activity found, app not active.");
				}
				if(!wasNotified) {
					//User not in chat fragement chatting with the guy. Show notification and store the message...
					Log.d("TUAPP", "User not in chat fragment. Showing notification...");
					// In every other case the user is notified. The message is still fetched, with
					// no adapter to refresh.
					Utils.showMessageNotification(context, topic, notify_message, username, userid, messageid, unread_count);
					database.getMessage(messageid, true, null);
				}
			// Status 2: outgoing message was read
			} else if (status == 2) {
				// A read receipt is applied only to the open chat with that user. Otherwise it is
				// dropped.
				if (tudata != null && tudata.getActiveActivity() != null && (tudata.getActiveActivity() instanceof MainContainerActivity)) {
					MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
					ConversationFragment chatFrag = (ConversationFragment)act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
					if (chatFrag != null && chatFrag.getConversationPartner() == userid) {
						//user in conversation fragment --> show read
						chatFrag.markOutgoingAsRead(messageid);
					}
				}				
			// Status 3: partner started typing, status 4: partner stopped typing
			} else if (status == 3 || status == 4) {
				// Status 3 turns the typing indicator on and 4 turns it off, only in the open chat
				// with that user. Other status values are ignored.
				if (tudata != null && tudata.getActiveActivity() != null && (tudata.getActiveActivity() instanceof MainContainerActivity)) {
					MainContainerActivity act = (MainContainerActivity) tudata.getActiveActivity();
					ConversationFragment chatFrag = (ConversationFragment)act.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
					if (chatFrag != null && chatFrag.getConversationPartner() == userid) {
						//user in conversation fragment --> toggle typing...
						chatFrag.typingNotification(status == 3 ? true : false);
					}
				}
			}
		}
	}
		
	/**
	 * Method that is called whenever push registration or message delivery fails.
	 * @param context The application context
	 * @param errorId The error code
	 */
	@Override
	public void onError(Context context, String errorId) {
		// The error code is not logged.
		Log.e("TUAPP", "Error while receiving c2dm message");
	}
}
