package de.priderio.app.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Base class of the C2DM receiving service: hands registration results,
 * received messages and errors to the subclass.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	/** Called when a cloud message has been received. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Called on registration or delivery errors. */
	public abstract void onError(Context context, String errorId);

	/** Called when a registration id has been received. */
	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	/** Called when the device has been unregistered. */
	public void onUnregistered(Context context) {
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		if (removed != null) {
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (error != null) {
			C2DMessaging.clearRegistrationId(context);
			Log.e("TUAPP", "C2DM registration error (" + senderId + "): " + error);
			onError(context, error);
		} else if (registrationId != null) {
			C2DMessaging.setRegistrationId(context, registrationId);
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				Log.e("TUAPP", "C2DM registration failed", e);
			}
		}
	}
}
