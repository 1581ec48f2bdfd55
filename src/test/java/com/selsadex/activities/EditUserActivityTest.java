/*
 * Tests the profile edit screen, opened from the user's own profile menu. Fields are typed, the
 * avatar comes from the camera or the gallery through the crop screen, and the complete menu saves
 * to the current AVUser, whose stored values are then read back. Result codes and the profile list
 * show what the edit screen hands back. The second test checks the empty and length rules, the
 * gender check and that Back asks before cancelling.
 */
package com.selsadex.activities;

import static com.selsadex.TestSupport.next;
import static com.selsadex.TestSupport.returnTo;
import static com.selsadex.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.AiUser;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** J30: editing one's own profile, with its field rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditUserActivityTest {

	/** Opens my profile and, from its menu, the edit screen. */
	static EditUserActivity openEditor(UserActivity profile) {
		shadowOf(profile).clickMenuItem(R.id.action_edit_user);
		return next(profile, EditUserActivity.class);
	}

	@Test
	public void editNamesGenderDescriptionsAndAvatar() throws Exception {
		AiUser me = TestSupport.signUp("Wang", "Fang");
		UserActivity profile = TestSupport.openProfile(me.getObjectId());
		// A new photo from the camera, with no external storage: it is written through InternalImageProvider.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		EditUserActivity edit = openEditor(profile);
		assertEquals("Wang", ((TextView) edit.findViewById(R.id.editUserLastName)).getText().toString());
		type(edit, R.id.editUserLastName, "Zhao");
		type(edit, R.id.editUserFirstName, "Min");
		((RadioGroup) edit.findViewById(R.id.editUserRgroupGender)).check(R.id.editUserRadioFemale);
		type(edit, R.id.userShortDescriptionEditText, "Gardener");
		type(edit, R.id.userDescriptionEditText, "Grows tea in the hills.");
		edit.findViewById(R.id.editUserProfilePic).performClick();
		// Item 1 of the avatar dialog is the camera; the gallery test uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The photo is written to the EXTRA_OUTPUT Uri that the screen passed, as a camera would.
		// The result intent is therefore null, since the photo already sits at that Uri.
		try (OutputStream out = edit.getContentResolver().openOutputStream(
				(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// The camera result starts the crop screen; returnTo hands the crop's result back before
		// saving.
		returnTo(edit, next(edit, CropImage.class));

		shadowOf(edit).clickMenuItem(R.id.action_complete);
		TestSupport.waitUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		returnTo(profile, edit);
		// Profile row 0 shows the nickname as last name joined to first name, "Zhao" + "Min".
		TestSupport.waitUntil(() -> "ZhaoMin".equals(((TextView) UserActivityTest.row(profile, 0)
				.findViewById(R.id.nicknameTextView)).getText().toString()));
		TextView description = (TextView) UserActivityTest.row(profile, 0).findViewById(R.id.userDescriptionTextView);
		assertEquals("Grows tea in the hills.", description.getText().toString());

		AiUser saved = AVUser.getCurrentUser(AiUser.class);
		// Gender is stored as the enum's int value.
		assertEquals(AiUser.Gender.FEMALE.getValue(), saved.getInt("gender"));
		assertEquals("Gardener", saved.getString("shortDescription"));
		AVFile pic = saved.getAVFile("profilePic");
		Bitmap avatar = BitmapFactory.decodeByteArray(pic.getData(), 0, pic.getData().length);
		// The 400×200 photo comes back square, with each side equal to profile_pic_max_width.
		int side = edit.getResources().getDimensionPixelSize(R.dimen.profile_pic_max_width);
		assertEquals(side, avatar.getWidth());
		assertEquals(side, avatar.getHeight());
	}

	static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	@Test
	public void fieldRulesShowEveryErrorAtOnceAndBackAsksFirst() throws Exception {
		AiUser me = TestSupport.signUp("Wang", "Fang");
		// A stored gender that is neither value checks no gender button.
		me.put("gender", 2);
		me.save();
		UserActivity profile = TestSupport.openProfile(me.getObjectId());
		EditUserActivity edit = openEditor(profile);
		String empty = edit.getString(R.string.error_cannot_be_empty);
		String tooLong = edit.getString(R.string.error_too_long);
		type(edit, R.id.editUserLastName, "   ");
		// 21 characters, one over the first-name limit of 20 that passes below; the two
		// descriptions likewise go one over 30 and 500.
		type(edit, R.id.editUserFirstName, new String(new char[21]).replace('\0', 'a'));
		type(edit, R.id.userShortDescriptionEditText, new String(new char[31]).replace('\0', 'b'));
		type(edit, R.id.userDescriptionEditText, new String(new char[501]).replace('\0', 'c'));
		// One complete tap sets errors on all four fields at once, and the screen stays open.
		shadowOf(edit).clickMenuItem(R.id.action_complete);
		assertEquals(empty, error(edit, R.id.editUserLastName).toString());
		assertEquals(tooLong, error(edit, R.id.editUserFirstName).toString());
		assertEquals(tooLong, error(edit, R.id.userShortDescriptionEditText).toString());
		assertEquals(tooLong, error(edit, R.id.userDescriptionEditText).toString());
		assertTrue(!edit.isFinishing());

		// At the limits, and with empty descriptions, every field passes.
		type(edit, R.id.editUserLastName, "");
		// Errors are set as the text changes, not only on complete: emptying the field shows one
		// at once, and valid text clears them before any tap.
		assertEquals(empty, error(edit, R.id.editUserLastName).toString());
		type(edit, R.id.editUserLastName, "Z");
		type(edit, R.id.editUserFirstName, new String(new char[20]).replace('\0', 'a'));
		type(edit, R.id.userShortDescriptionEditText, "");
		type(edit, R.id.userDescriptionEditText, new String(new char[500]).replace('\0', 'c'));
		assertNull(error(edit, R.id.editUserLastName));
		assertNull(error(edit, R.id.editUserFirstName));
		assertNull(error(edit, R.id.userShortDescriptionEditText));
		assertNull(error(edit, R.id.userDescriptionEditText));
		shadowOf(edit).clickMenuItem(R.id.action_complete);
		// With the fields valid, the unchecked gender still blocks saving with a dialog.
		assertEquals(edit.getString(com.selsadex.aihu.R.string.error_choose_gender),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!edit.isFinishing());

		edit.onBackPressed();
		// Back only asks; the positive button confirms, and the screen then finishes with
		// RESULT_CANCELED and saves nothing, so the last name stays "Wang".
		assertTrue(!edit.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertEquals("Wang", AVUser.getCurrentUser().getString("lastName"));
	}

	@Test
	public void avatarPickedFromTheGalleryIsCroppedSquare() throws Exception {
		AiUser me = TestSupport.signUp("Wang", "Fang");
		EditUserActivity edit = openEditor(TestSupport.openProfile(me.getObjectId()));
		edit.findViewById(R.id.editUserProfilePic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(edit.getCacheDir(), "picked.png");
		// A 100×300 picture, three times taller than wide, so a square avatar shows the crop made
		// it square.
		Files.write(picked.toPath(), TestSupport.png(100, 300, Color.TRANSPARENT));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		returnTo(edit, next(edit, CropImage.class));
		shadowOf(edit).clickMenuItem(R.id.action_complete);
		TestSupport.waitUntil(edit::isFinishing);
		AVFile pic = AVUser.getCurrentUser().getAVFile("profilePic");
		Bitmap avatar = BitmapFactory.decodeByteArray(pic.getData(), 0, pic.getData().length);
		assertEquals(avatar.getWidth(), avatar.getHeight());
	}
}
