/*
 * Exercises the push path. At login, the client id issued by the push service is uploaded and IM
 * connects. A pushed payload raises tab badges and posts a system notification only when another
 * app's task is on top. PushMessagesManager's stored id list must match whole ids. setUp gives
 * every test a fresh server with one user. The push helper builds the intent MyPushReceiver reads
 * and idles the main looper so the posted UI work runs before the assertions.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torvarex.genredohouse.MyPushReceiver;
import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.im.IMHelper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * This is the id returned by newUser; it is used to look up the stored pushId and as the id in
	 * the first payload.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		user = TestSupport.newUser("13300000001", "secret1", "阿青");
	}

	@Test
	public void loggingInUploadsTheClientIdAndConnectsIm() {
		// The main looper is idled first so the push service's client id is ready before it is
		// read.
		ShadowLooper.idleMainLooper();
		String cid = MyPushReceiver.clientid.toString();
		assertTrue("the push service gave a client id", cid.length() > 0);
		TestSupport.login("13300000001", "secret1");
		waitFor("the client id upload", () -> cid.equals(Store.user(user).pushId));
		waitFor("the IM connection", () -> IMHelper.share().isRunning);
	}

	@Test
	public void aPushedPayloadRaisesTheTodoBadgeAndNotifiesOnlyInTheBackground() {
		TestSupport.login("13300000001", "secret1");
		MainContentActivity main = SocialSteps.openMain().get();
		NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tab4_mark).getVisibility());

		// With the app's own task in front, type 1 raises the tab 4 badge but must post no
		// notification.
		push(main, "1|||" + user);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab4_mark).getVisibility());
		assertEquals(0, shadowOf(notices).size());

		// Replacing the shadow's task list with one whose top activity is another package makes
		// the app count as being in the background for the next push.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		push(main, "99|||0");
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab3_mark).getVisibility());
		// get(0) is the only notification here, because the foreground push posted none.
		Notification shown = shadowOf(notices).getAllNotifications().get(0);
		assertEquals(R.layout.notification_view, shown.contentView.getLayoutId());
		assertEquals(R.drawable.push, shown.icon);
		assertEquals("您有新的系统消息", shown.tickerText.toString());
	}

	@Test
	public void storedApplicationIdsMatchWholeIds() {
		PushMessagesManager push = PushMessagesManager.getInstance();
		String key = PushMessagesManager.KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE;
		// The stored list is reset to empty so saveMessage starts from nothing.
		LocalHelper.share().updateStringPushMsg(key, "");
		push.saveMessage("2", "123");
		push.saveMessage("2", "12");
		// Ids are appended in call order, comma-separated: "123" then "12" gives "123,12".
		assertEquals("123,12", LocalHelper.share().getStringPushMsg(key));
		// "23" occurs inside "123" but is not a whole id, so it must not be found.
		assertFalse(push.haveStringMessage("2", "23"));
		LocalHelper.share().updateStringPushMsg(key, "12,123");
		push.clearStringMessage("2", "12");
		// Clearing "12" from "12,123" must leave "123", not a fragment such as "3".
		assertEquals("123", LocalHelper.share().getStringPushMsg(key));
		push.clearStringMessage("2", "123");
		assertEquals("", LocalHelper.share().getStringPushMsg(key));
	}

	/** A message from the push service: action 10001 with its payload "type|||id". */
	private static void push(Context app, String payload) {
		Intent intent = new Intent("com.igexin.sdk.action." + app.getPackageName())
				.putExtra("action", 10001).putExtra("payload", payload.getBytes());
		new MyPushReceiver().onReceive(app, intent);
		// The receiver's effects are posted to the main looper, so idling it lets the badges and
		// notifications appear before the caller asserts.
		ShadowLooper.idleMainLooper();
	}
}
