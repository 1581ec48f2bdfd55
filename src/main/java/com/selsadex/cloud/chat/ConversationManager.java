package com.selsadex.cloud.chat;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selsadex.tools.AiLog;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.avoscloud.leanchatlib.model.Room;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The signed-in user's chat rooms, and the handler of conversation events.
 */
public class ConversationManager {

	private static final int ICON_SIZE = 96;

	private static ConversationManager _instance;

	private static final AVIMConversationEventHandler _eventHandler = new AVIMConversationEventHandler() {

		/**
		 * Another user started a conversation with the signed-in user: open lists refresh as
		 * for a message.
		 */
		@Override
		public void onInvited(AVIMClient client, AVIMConversation conversation, String operator) {
			AiLog.d(ConversationManager.class, operator + " started " + conversation.getConversationId());
			EventBus.getDefault().post(new MessageEvent(conversation, null));
		}
	};

	private ConversationManager() {
	}

	public static synchronized ConversationManager getInstance() {
		if (_instance == null) {
			_instance = new ConversationManager();
		}
		return _instance;
	}

	public static AVIMConversationEventHandler getEventHandler() {
		return _eventHandler;
	}

	/**
	 * The rooms, the latest active first, each with its last message and unread count. The other
	 * members are put in CacheService first, so the rows can show them. Blocks: call it off the
	 * main thread.
	 */
	public List<Room> fetchRooms() throws Exception {
		List<Room> rooms = ChatManager.get().findRecentRooms();
		List<String> userIds = new ArrayList<String>();
		for (Room room : rooms) {
			userIds.addAll(room.getConversation().getMembers());
		}
		CacheService.cacheUsers(userIds);
		return rooms;
	}

	/** A plain square in a colour of the conversation's own, for group rooms. */
	public static Bitmap getConversationIcon(AVIMConversation conversation) {
		float[] hsv = {(conversation.getConversationId().hashCode() & 0xffff) % 360, 0.5f, 0.8f};
		Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.HSVToColor(hsv));
		return icon;
	}
}
