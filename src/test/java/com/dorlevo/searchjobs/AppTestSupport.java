package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevo.searchjobs.constants.Constants;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import jobboard.JobBoardServer;

/**
 * Shared steps of the tests: the job-board stand-in listening, a registration id stored, the
 * services the app started run as the system would run them.
 */
public abstract class AppTestSupport {

	protected String token;

	@BeforeClass
	public static void startJobBoard() throws Exception {
		JobBoardServer.start();
	}

	@Before
	public void storeRegistrationId() {
		token = "token-" + UUID.randomUUID();
		app().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(Constants.PROPERTY_REG_ID, token).commit();
	}

	protected static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every service the app asked to start, in order, and hands their results to the screens;
	 * none may stop itself.
	 */
	@SuppressWarnings("unchecked")
	protected static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			IntentService running = Robolectric.buildIntentService(service, intent).create().handleIntent().get();
			// IntentService stops by start id once its queue is empty; a stop of its own would drop
			// the requests queued behind this one.
			assertFalse(service.getSimpleName(), shadowOf(running).isStoppedBySelf());
			idle();
		}
	}

	/**
	 * The screen the activity started, checked to be of the class, made visible.
	 */
	protected static <T extends Activity> T startedActivity(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static void confirmLatestDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The texts of a list row as its adapter draws it, joined by " / ".
	 */
	protected static String row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		ViewGroup row = (ViewGroup) view;
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			texts.append(i > 0 ? " / " : "").append(((TextView) row.getChildAt(i)).getText());
		}
		return texts.toString();
	}
}
