/*
 * Tests the 500-character limit of the comment writer's content field through its counter view.
 * Typing past the limit cuts the text, the counter shows the count over 500, and it turns red
 * exactly at the limit and black again below it.
 */
package com.selsadex.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selsadex.activities.R;
import com.selsadex.activities.WriteCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** LimitedTextValidator on TextValidator, through the comment writer's field (empty and blank input: CommentActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class LimitedTextValidatorTest {

	@Test
	public void textOverTheLimitIsCutAndTheCounterIsRedAtTheLimit() {
		// The screen is started with a comment type and a question ID in its extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteCommentActivity.class)
				.putExtra(WriteCommentActivity.COMMENT_TYPE, 0).putExtra(WriteCommentActivity.QUESTION_ID, "q1");
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class, intent).setup().get();
		EditText field = (EditText) write.findViewById(R.id.commentContentTextView);
		TextView counter = (TextView) write.findViewById(R.id.limit);
		assertEquals("0/500 characters", counter.getText().toString());

		// 501 characters is one more than the limit, and the counter reads 500/500, which shows
		// the extra character was cut.
		char[] text = new char[501];
		Arrays.fill(text, 'a');
		field.setText(new String(text));
		assertEquals("500/500 characters", counter.getText().toString());
		// At the limit the counter turns opaque red, while the field itself gets no error.
		assertEquals(0xffff0000, counter.getCurrentTextColor());
		assertNull(field.getError());

		// Deleting one character drops the count to 499, and the counter returns to opaque black.
		field.getText().delete(0, 1);
		assertEquals("499/500 characters", counter.getText().toString());
		assertEquals(0xff000000, counter.getCurrentTextColor());
	}
}
