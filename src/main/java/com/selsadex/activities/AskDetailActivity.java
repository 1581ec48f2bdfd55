/*
 * Edits a question's detail text with inline images and returns it together with a map from image
 * ids to local image URIs. The text and the map come from the saved state on recreation, otherwise
 * from the intent. Once the EditText has been laid out, ContentSpannableString turns the image
 * tags in the text into spans sized to the field's width. Picking a gallery image inserts a
 * generated tag at the cursor, records its id in the map and rebuilds the spannable;
 * CustomImageSpanWatcher reports deleted spans so their ids leave the map. The complete action
 * checks the validator and the image count before returning with RESULT_OK.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.tools.ClipboardIntercepter;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.CustomImageSpan;
import com.selsadex.tools.CustomImageSpanWatcher;
import com.selsadex.tools.StringUtil;
import com.selsadex.validation.LimitedTextValidator;

import java.util.HashMap;
import java.util.List;

public class AskDetailActivity extends Activity implements CustomImageSpanWatcher.CustomImageSpanWatcherListener {
	
	/*Intent Extra Data*/
	public static final String QUESTION_DETAIL
			= "com.aihu.vst.activities.AskDetailActivity.question_detail";
	
	/**
	 * 存储图片Url及其对应的本地Uri资源
	 */
	public static final String IMAGE_URL_MAP = "com.aihu.vst.activities.AskDetailActivity.imageUrlMap";
	
	/**
	 * 读取图片本地资源请求码
	 */
	private static final int PICK_IMAGE_REQUEST_CODE = 1000;
	
	private EditText _edit_detail;
	private LimitedTextValidator _validator;
	/**
	 * The text from the EditQActivity.QUESTION extra; onBackPressed compares against it to decide
	 * whether to warn.
	 */
	private String _original; //原始数据
	
	/**
	 * 插入图片的按钮
	 */
	private ImageButton btnPickImage;
	
	/**
	 * 当前编辑框中的内容
	 */
	private SpannableString currentContent;
	
	
	/**
	 * 当图片{@link CustomImageSpan}被删除的时候进行监听的监听器
	 */
	private CustomImageSpanWatcher imageSpanWatcher;
	
	/**
	 * 参与本次发帖的图片的ID- URL对
	 */
	private HashMap<String, String> imageUrlMap;
	
	/**
	 * 自定义的剪切板内容获取插件
	 */
	private ClipboardIntercepter clipboardIntercepter;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_detail);
		
		ActionBar bar = getActionBar();
		if (null != bar) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
		
		TextView textLimit = (TextView) findViewById(R.id.limit);
		Resources res = getResources();
		
		_edit_detail = (EditText) findViewById(R.id.question_detail);
		// Checks _edit_detail against the max_q_detail_length resource and reports into the limit
		// TextView; isValid gates the complete action.
		_validator = new LimitedTextValidator(_edit_detail, textLimit,
				res.getInteger(R.integer.max_q_detail_length), true) {
			@Override
			public void onValidate(EditText et) {
				super.onValidate(et);
			}
		};
		_validator.setSuffix(res.getString(R.string.word));
		_validator.init();
		// Reports spans removed from the field back to imageSpansRemoved.
		imageSpanWatcher = new CustomImageSpanWatcher(_edit_detail, this);
		Intent intent = getIntent();
		_original = intent.getStringExtra(EditQActivity.QUESTION);
		// The map is taken from the saved state first, then from the intent, and otherwise starts
		// empty.
		if (savedInstanceState != null) {
			// A recreated screen keeps the images inserted before, which its saved text refers to.
			imageUrlMap = (HashMap<String, String>) savedInstanceState.getSerializable(IMAGE_URL_MAP);
		} else if (intent.hasExtra(AskDetailActivity.IMAGE_URL_MAP)) {
			imageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(AskDetailActivity.IMAGE_URL_MAP);
		} else {
			imageUrlMap = new HashMap<>();
		}
		
		btnPickImage = (ImageButton) findViewById(R.id.btn_pick_image);
		btnPickImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPickImage();
			}
		});
		
		/*剪切板粘贴拦截处理*/
		clipboardIntercepter = new ClipboardIntercepter(this);
		
		/*等待EditText加载完毕后，加载富文本内容*/
		final View editDetail = _edit_detail;
		// Before layout the field's width is zero, and initEditText sizes images from that width.
		// The listener removes itself, using the pre-Jelly Bean name on old versions, so the text
		// is built only once.
		editDetail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					editDetail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					editDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// A recreated screen builds from its saved text, not from the text it was opened with.
				initEditText(savedInstanceState == null ? _original : savedInstanceState.getString(QUESTION_DETAIL, ""));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		clipboardIntercepter.unregister();
	}

	@Override
	public void onResume() {
		super.onResume();
		clipboardIntercepter.register();
	}

	/**
	 * EditText布局完成后，将给定内容（原始内容，或重建时保存的内容）生成富文本并填入EditText
	 */
	private void initEditText(String text) {
		// Images get the field's width minus the padding on both sides, e.g. a 720 px field with
		// 16 px padding gives 688 px.
		ContentSpannableString.createContentSpannableString(text,this.imageUrlMap,
				this._edit_detail.getWidth() - (int) getResources().getDimension(R.dimen.edit_text_default_padding) * 2,
				this.getApplicationContext().getResources(),
				this.getContentResolver(), new ContentSpannableString.ContentSpannableStringCreatedListener() {

					@Override
					public void onCreated(ContentSpannableString contentSpannableString,
					                      HashMap<String, String> imageUrlMap) {

						// The spannable is kept so the image-count check and span removal can work
						// on it.
						currentContent = contentSpannableString.getSpannableString();
						_edit_detail.setText(currentContent);

					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ask_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.action_detail_complete:
				// If the text is invalid, nothing happens and the item still counts as handled.
				if (_validator.isValid()) {
					//检验插入的图片的数量有没有超过限制
					if (null != currentContent) {
						CustomImageSpan[] imageSpans = currentContent.getSpans(0, currentContent.length(), CustomImageSpan.class);
						// More than five image spans show a toast and break out, leaving the
						// screen open; exactly five are accepted.
						if (null != imageSpans && imageSpans.length > 5) {
							Toast.makeText(this, R.string.toast_image_count_exceed_limit, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					//可以执行到这里，图片的数量没有超过限制
					Intent intent = new Intent();
					intent.putExtra(QUESTION_DETAIL, _edit_detail.getText().toString());
					// The whole id-to-URI map goes back with the plain text, whose tags refer to
					// it.
					intent.putExtra(IMAGE_URL_MAP, imageUrlMap);
					setResult(RESULT_OK, intent);
					finish();
				}
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The plain text is saved with the image map that its tags refer to.
		outState.putString(QUESTION_DETAIL, _edit_detail.getText().toString());
		outState.putSerializable(IMAGE_URL_MAP, imageUrlMap);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This sets the plain tagged text right after restore; the layout listener later replaces
		// it with the spannable built from the same saved string.
		_edit_detail.setText(
				savedInstanceState.getString(QUESTION_DETAIL,""));
	}

	@Override
	public void onBackPressed() {
		// The plain text includes the image tags, so inserting an image counts as a change and
		// triggers the warning.
		if (_original.equals(_edit_detail.getText().toString())) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			alertUser();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case PICK_IMAGE_REQUEST_CODE:
				//读取本地图片资源返回
				if (resultCode == Activity.RESULT_OK) {
					// The returned content URI, as a string, becomes the image's entry in the map.
					Uri uri = data.getData();
					insertImageSpanIntoEditText(uri.toString());
				}
				break;

			default:
				break;
		}
	}
	
	//提醒用户已经改动而未保存
	private void alertUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_alert_unsaved);
		builder.setMessage(R.string.dialog_msg_alert_unsaved);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		// Cancel has no listener, so it only dismisses the dialog and the edit continues.
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.show();
	}
	
	/**
	 * 弹出选择本地图片的界面
	 */
	private void startPickImage() {
		// Lets the user choose from any app that handles image picking.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		this.startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
	}
	
	/**
	 * 将添加的新的图片span插入到EditText的当前光标位置。
	 */
	private void insertImageSpanIntoEditText(String imageUrl) {
		
		//1.获取图片的文件大小
		Cursor cursor = getContentResolver().query(Uri.parse(imageUrl), null, null, null, null);
		// The file size is read from the MediaStore SIZE column of the first row of the picked
		// URI.
		int sizeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
		cursor.moveToFirst();
		long imageSize = cursor.getLong(sizeIndex);
		cursor.close();
		
		//如果超过5M，就提醒用户
		if (imageSize > 1024 * 1024 * 5) {
			Toast.makeText(this, R.string.toast_image_file_size_exceed_limit, Toast.LENGTH_SHORT).show();
		}
		//否则可以插入
		else {
			//0.获取原来EditText的富文本
			String originalText = _edit_detail.getText().toString();
			StringBuilder sb = new StringBuilder(originalText);
			//1.创建新的富文本
			String imageId = StringUtil.generateRandomString(11);
			String imgTag = ContentSpannableString.generateImgTag(imageId);
			
			//记录本次发帖使用的图片的id-url对
			imageUrlMap.put(imageId, imageUrl);
			
			//2.插入新的富文本
			sb.insert(_edit_detail.getSelectionStart(), imgTag);
			//3.重新生成ContentSpannableString
			ContentSpannableString.createContentSpannableString(sb.toString(), this.imageUrlMap,
					_edit_detail.getWidth() - (int) getResources().getDimension(R.dimen.edit_text_default_padding) * 2,
					this.getApplicationContext().getResources(),
					this.getContentResolver(), new ContentSpannableString.ContentSpannableStringCreatedListener() {

						@Override
						public void onCreated(ContentSpannableString contentSpannableString,
						                      HashMap<String, String> imageUrlMap) {

							//我们更新imageUrlMap，注意我们之前在进入该界面的时候，
							//就使用了Intent传过来这个imageUrlMap。
							AskDetailActivity.this.imageUrlMap = imageUrlMap;
							AskDetailActivity.this.currentContent = contentSpannableString.getSpannableString();
							_edit_detail.setText(currentContent);

						}
					});
		}
	}
	/**
	 * 当部分之前插入的图片span被删除的时候更新自动删除显示的Map中的那些数据和当前富文本的内容
	 */
	@Override
	public void imageSpansRemoved(List<CustomImageSpan> removedList) {
		// Each removed span's id leaves the map and the span leaves currentContent, so the
		// image-count check no longer counts it.
		for (CustomImageSpan imageSpan : removedList) {
			imageUrlMap.remove(imageSpan.getImageId());
			currentContent.removeSpan(imageSpan);
		}
	}
}
