/*
 * Opens one chat conversation, found either by its id or by the other user's id, shows its latest
 * messages as "name: outline" lines, and sends typed text to it. onCreate builds the list and the
 * send button, then calls open. open logs the IM client in, resolves the conversation and hands it
 * to show. show caches the members on a background thread, then titles the screen and calls load
 * on the main thread. _conversation stays null until show runs, so sending and incoming events do
 * nothing before then. A failed login, or a failed lookup by user id, offers a retry that runs
 * open again.
 */
package com.selsadex.cloud.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ConversationHelper;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.RetryHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The chat screen of one conversation: its messages, and a box whose text is sent to it. The chat
 * list opens it on a conversation, a user's page on the conversation with that user.
 */
public class ChatRoomActivity extends Activity {

	/**
	 * Each starter helper sets one of these extras. open checks USER_ID first and falls back to
	 * CONVERSATION_ID.
	 */
	private static final String USER_ID = "com.selsadex.cloud.chat.ChatRoomActivity.USER_ID";
	private static final String CONVERSATION_ID = "com.selsadex.cloud.chat.ChatRoomActivity.CONVERSATION_ID";

	/**
	 * The most messages load asks for; older ones are not shown.
	 */
	private static final int MESSAGE_LIMIT = 100;

	/**
	 * Set by show and read by send, load and onEvent; send and onEvent check it for null.
	 */
	private AVIMConversation _conversation;
	/**
	 * Holds one formatted line per message; load clears and refills it on every call.
	 */
	private ArrayAdapter<String> _messages;
	private EditText _textEdit;

	public static void chatByUserId(Context ctx, String userId) {
		ctx.startActivity(new Intent(ctx, ChatRoomActivity.class).putExtra(USER_ID, userId));
	}

	/**
	 * Only the id travels in the intent. open finds the conversation again among the logged-in
	 * client's conversations.
	 */
	public static void chatByConversation(Context ctx, AVIMConversation conversation) {
		ctx.startActivity(new Intent(ctx, ChatRoomActivity.class)
				.putExtra(CONVERSATION_ID, conversation.getConversationId()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		_messages = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.messageListView)).setAdapter(_messages);
		_textEdit = (EditText) findViewById(R.id.textEdit);
		findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		open();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here and unregistration in onPause stay paired, so onEvent runs only while
		// the screen is in front.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	// The IM client is logged in first, since a user's page may open this screen before the chat
	// list has done so.
	private void open() {
		CloudServices.get().IM.login(getApplicationContext(), new CloudEventListeners.OnActionCompleteListener() {
			@Override
			public void onComplete(CloudSignals signal) {
				// IM_ALREADY_LOGGED_IN counts as success, because the chat list may have logged
				// the client in already.
				if (signal != CloudSignals.OK && signal != CloudSignals.IM_ALREADY_LOGGED_IN) {
					retry();
				} else if (getIntent().hasExtra(USER_ID)) {
					ChatManager.get().fetchConversationWithUserId(getIntent().getStringExtra(USER_ID),
							new AVIMConversationCreatedCallback() {
								@Override
								public void done(AVIMConversation conversation, AVIMException e) {
									if (e == null) {
										show(conversation);
									} else {
										retry();
									}
								}
							});
				} else {
					// show runs for each conversation whose id matches the extra. If none matches,
					// nothing is shown and no retry is offered.
					for (AVIMConversation conversation : AVIMClient.getInstance(ChatManager.get().getSelfId()).getConversations()) {
						if (conversation.getConversationId().equals(getIntent().getStringExtra(CONVERSATION_ID))) {
							show(conversation);
						}
					}
				}
			}
		});
	}

	private void retry() {
		// The retry calls open, so the whole sequence starts over, including the login.
		RetryHelper.show(this, false, new RetryHelper.RetryListener() {
			@Override
			public void retry() {
				open();
			}
		});
	}

	// The members are put in CacheService first, so that their names show.
	private void show(final AVIMConversation conversation) {
		_conversation = conversation;
		// cacheUsers blocks on the network, so it runs off the main thread. If it fails, the
		// failure is only logged and loading goes on; ChatAdapter then shows the raw id for any
		// member that is not cached.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CacheService.cacheUsers(conversation.getMembers());
				} catch (AVException e) {
					AiLog.e(ChatRoomActivity.this, "Fetching the members failed: " + e.getLocalizedMessage());
				}
				// The title and the message list are views, so this part goes back to the main
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTitle(ConversationHelper.nameOfConversation(conversation));
						load();
					}
				});
			}
		}).start();
	}

	// Shows the last messages, which reads them.
	private void load() {
		_conversation.queryMessages(MESSAGE_LIMIT, new AVIMMessagesQueryCallback() {
			@Override
			public void done(List<AVIMMessage> messages, AVIMException e) {
				_messages.clear();
				for (AVIMMessage message : messages) {
					// ChatAdapter turns the sender id into a name, or gives back the id itself for
					// an uncached user. A text message from a user named Li then shows as "Li: "
					// followed by MessageHelper's outline.
					_messages.add(ChatManager.get().getChatManagerAdapter().getUserName(message.getFrom())
							+ ": " + MessageHelper.outlineOfMsg(message));
				}
			}
		});
	}

	// Messages that arrive in this conversation are shown at once, and so are read.
	public void onEvent(MessageEvent event) {
		// Events for other conversations are ignored. ConversationManager's onInvited posts an
		// event with a null message, and that also reloads the list when its conversation is this
		// one.
		if (_conversation != null && _conversation.getConversationId().equals(event.getConversation().getConversationId())) {
			load();
		}
	}

	private void send() {
		// The text is trimmed, so text made only of spaces is never sent.
		String text = _textEdit.getText().toString().trim();
		if (_conversation == null || text.isEmpty()) {
			return;
		}
		AVIMTextMessage message = new AVIMTextMessage();
		message.setText(text);
		_conversation.sendMessage(message, new AVIMConversationCallback() {
			@Override
			public void done(AVIMException e) {
				if (e == null) {
					// The box is cleared only after a successful send, so after a failure the text
					// stays for another try.
					_textEdit.setText("");
					load();
				} else {
					Toast.makeText(ChatRoomActivity.this, R.string.chat_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
