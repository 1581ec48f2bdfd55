package com.selsadex.cloud.chat;

import static com.selsadex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.activities.MainPageActivity;
import com.selsadex.activities.UserActivity;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.objects.AiUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Two users chat: A from B's page, B from the chat list on the main page. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void aMessagesBFromHisPageAndBAnswersFromTheChatList() throws Exception {
		final AiUser b = TestSupport.signUp("Chat", "Bea");
		final AiUser a = TestSupport.signUp("Chat", "Abe");
		signInOnNewPhone(a);

		// A opens B's page and messages him.
		final UserActivity bPage = openPageOf(b);
		final ChatRoomActivity aRoom = tapMessage(bPage);
		waitUntil(() -> "ChatBea".equals(aRoom.getTitle().toString()));
		send(aRoom, "Hello Bea");

		// B, on his own phone, sees the conversation with one unread message on the chat tab.
		signInOnNewPhone(b);
		ActivityController<MainPageActivity> bMainShown = Robolectric.buildActivity(MainPageActivity.class).setup();
		final MainPageActivity bMain = bMainShown.get();
		// Robolectric's TabHost keeps no tab widget: the chat tab is chosen as its click would.
		((FragmentTabHost) bMain.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		waitUntil(() -> bMain.findViewById(R.id.convList) != null);
		final ListView chats = (ListView) bMain.findViewById(R.id.convList);
		final TextView tabCount = (TextView) bMain.findViewById(R.id.unreadIndicatorView);
		waitUntil(() -> chats.getChildCount() == 1 && "1".equals(tabCount.getText().toString()));
		assertEquals("ChatAbe", text(chats, R.id.recent_time_text));
		assertEquals("Hello Bea", text(chats, R.id.recent_msg_text));
		assertEquals("1", text(chats, R.id.recent_unread));

		// B opens it, reads the message and answers.
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		final ChatRoomActivity bRoom = TestSupport.next(bMain, ChatRoomActivity.class);
		final ListView bMessages = (ListView) bRoom.findViewById(R.id.messageListView);
		waitUntil(() -> bMessages.getCount() == 1);
		assertEquals("ChatAbe: Hello Bea", bMessages.getItemAtPosition(0));
		send(bRoom, "Hi Abe");

		// Back on the main page, nothing is unread.
		bMainShown.pause().resume();
		waitUntil(() -> "Hi Abe".equals(text(chats, R.id.recent_msg_text)));
		assertEquals(View.GONE, chats.getChildAt(0).findViewById(R.id.recent_unread).getVisibility());
		assertEquals(View.INVISIBLE, tabCount.getVisibility());

		// B leaves the main page; A, back on his phone, opens the conversation again and sees the answer.
		bMainShown.pause().stop().destroy();
		signInOnNewPhone(a);
		final ChatRoomActivity aAgain = tapMessage(bPage);
		final ListView aMessages = (ListView) aAgain.findViewById(R.id.messageListView);
		waitUntil(() -> aMessages.getCount() == 2);
		assertEquals("ChatBea: Hi Abe", aMessages.getItemAtPosition(1));
	}

	private static UserActivity openPageOf(AiUser user) throws Exception {
		final UserActivity page = TestSupport.openProfile(user.getObjectId());
		waitUntil(() -> page.findViewById(R.id.privateMessageButton) != null);
		return page;
	}

	private static ChatRoomActivity tapMessage(Activity page) {
		page.findViewById(R.id.privateMessageButton).performClick();
		return TestSupport.next(page, ChatRoomActivity.class);
	}

	private static void send(ChatRoomActivity room, String text) throws Exception {
		final ListView messages = (ListView) room.findViewById(R.id.messageListView);
		final int count = messages.getCount();
		((EditText) room.findViewById(R.id.textEdit)).setText(text);
		room.findViewById(R.id.sendBtn).performClick();
		waitUntil(() -> messages.getCount() == count + 1);
	}

	private static String text(ListView list, int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	/** Another phone: the app starts afresh there, with that user signed in. */
	private static void signInOnNewPhone(AiUser user) throws Exception {
		Field instance = CloudServices.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AVUser.logIn(user.getUsername(), TestSupport.PASSWORD, AiUser.class);
	}
}
