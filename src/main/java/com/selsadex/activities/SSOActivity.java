/*
 * Signs a user in through QQ or Sina Weibo, chosen by the SNSType constant name passed under
 * KEY_TYPE, then logs that platform identity into the cloud user store. onCreate configures the
 * platform with per-type app id, secret and callback URL, and starts the platform login.
 * onActivityResult hands results back to SNS so the login flow can finish. On a successful cloud
 * login it sets RESULT_OK, finishes, and starts GetAndSaveUserInfoTask. That task fetches the
 * profile from the chosen platform and saves name, gender and avatar to the current user only when
 * no first or last name is stored yet.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.selsadex.AiAPIKeys;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.DateConverter;
import com.selsadex.tools.FileUtil;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.sns.SNS;
import com.avos.sns.SNSBase;
import com.avos.sns.SNSCallback;
import com.avos.sns.SNSException;
import com.avos.sns.SNSType;
import com.qq.open.OpenApiV3;
import com.qq.open.OpensnsException;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivity extends Activity
{
	public static final int REQUEST_CODE = 1;
	public static String KEY_TYPE = "SSOActivity.KEY_TYPE";

	private SNSType				type;
	private UsersAPI	usersAPI;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
		String typeString = getIntent().getStringExtra(KEY_TYPE);
		// Precondition: the caller must put an exact SNSType constant name under KEY_TYPE, because
		// Enum.valueOf throws on null or on any other string. getAppId, getAppSecret,
		// getCallbackUrl and the background task all read this field.
		type = SNSType.valueOf(typeString);
		try
		{
			SNS.setupPlatform(this, type, getAppId(), getAppSecret(), getCallbackUrl());
			SNS.loginWithCallback(this, type, new SNSCallback()
			{
				@Override
				public void done(SNSBase base, SNSException e)
				{
					if (e == null)
					{
						// The platform's user info is copied into a final local map so the nested
						// cloud-login callback can still read userId, access_token and expires_at.
						final HashMap<String, Object> userInfo = new HashMap<String, Object>();
						userInfo.putAll(base.userInfo());

						base.authorizedData();
						SNS.loginWithAuthData(userInfo, new LogInCallback<AVUser>()
						{
							@Override
							public void done(AVUser user, AVException e)
							{
								if (e == null)
								{
									Toast.makeText(SSOActivity.this, R.string.dialog_title_login_success, Toast.LENGTH_SHORT).show();
									// The profile fetch starts before finish() runs. The platform
									// expiry string is turned into a millisecond value for the
									// Weibo token.
									new GetAndSaveUserInfoTask((String) userInfo.get("userId"), 
																(String) userInfo.get("access_token"), 
																DateConverter.convert((String) userInfo.get("expires_at")).getTime())
											.execute();
									setResult(RESULT_OK);
								}
								else
								{
									Toast.makeText(SSOActivity.this, R.string.dialog_title_login_failure, Toast.LENGTH_SHORT).show();
								}
								// Reached on both cloud-login outcomes. Failure leaves the default
								// RESULT_CANCELED, so the caller only has to test for RESULT_OK.
								finish();
							}
						});
					}
					else
					{
						finish();
					}
				}
			});
		}
		catch (AVException e)
		{
			// Setup or login errors are logged, and the activity finishes with the default
			// RESULT_CANCELED, as a failed platform login does.
			AiLog.e(this, e.getMessage());
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is needed because the platform login runs through a started activity; it
		// relies on type having been set in onCreate.
		SNS.onActivityResult(requestCode, resultCode, data, type);
	}

	/**
	 * Each of these three lookups returns null for any SNSType other than QQ and Sina Weibo.
	 */
	private String getAppId()
	{
		String appId = null;
		switch (type)
		{
			case AVOSCloudSNSQQ: appId = AiAPIKeys.QQ_APP_ID; break;
			case AVOSCloudSNSSinaWeibo: appId = AiAPIKeys.WEIBO_APP_ID; break;
		}
		return appId;
	}

	private String getAppSecret()
	{
		String appSecret = null;
		switch (type)
		{
			case AVOSCloudSNSQQ: appSecret = AiAPIKeys.QQ_APP_SECRET; break;
			case AVOSCloudSNSSinaWeibo: appSecret = AiAPIKeys.WEIBO_APP_SECRET; break;
		}
		return appSecret;
	}

	private String getCallbackUrl()
	{
		String callbackUrl = null;
		switch (type)
		{
			case AVOSCloudSNSQQ: callbackUrl = AiAPIKeys.QQ_CALLBACK_URL; break;
			case AVOSCloudSNSSinaWeibo: callbackUrl = AiAPIKeys.WEIBO_CALLBACK_URL; break;
		}
		return callbackUrl;
	}

	/**
	 * The task reads the activity's type field to pick the platform; each platform branch ends by
	 * calling saveCurrentUserWithAvatarUrl.
	 */
	public final class GetAndSaveUserInfoTask extends AsyncTask<Void, Void, Void>
	{
		private String userId, accessToken;
		private long expiresAt;

		public GetAndSaveUserInfoTask(String userId, String accessToken, long expiresAt)
		{
			this.userId = userId;
			this.accessToken = accessToken;
			this.expiresAt = expiresAt;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Weibo: the stored uid, token and expiry are rebuilt into an OAuth token for
			// UsersAPI. show() reports back through the listener rather than a return value.
			if (type == SNSType.AVOSCloudSNSSinaWeibo)
			{
				Oauth2AccessToken sina_token = new Oauth2AccessToken();
				sina_token.setUid(userId);
				sina_token.setToken(accessToken);
				sina_token.setExpiresTime(expiresAt);
				
				usersAPI = new UsersAPI(SSOActivity.this, AiAPIKeys.WEIBO_APP_ID, sina_token);
				
				// Precondition: the Weibo uid must be numeric, or Long.parseLong throws
				// NumberFormatException.
				long uid = Long.parseLong(sina_token.getUid());
				usersAPI.show(uid, new RequestListener()
				{
					@Override
					public void onComplete(String response)
					{
						if (!TextUtils.isEmpty(response))
						{
							User user = User.parse(response);
							if (user != null)
							{
								AiLog.d(SSOActivity.this, user.screen_name + " " + user.gender + " " + user.avatar_large);
								
								// Gender defaults to MALE and becomes FEMALE only for "f" in
								// either case, so "m" or any other value stays MALE.
								AiUser.Gender gender = AiUser.Gender.MALE;
								if (user.gender.equalsIgnoreCase("f")) { gender = AiUser.Gender.FEMALE; }
								
								saveCurrentUserWithAvatarUrl(user.screen_name, gender, user.avatar_large);
								
							}
							else
							{
								AiLog.e(SSOActivity.this, "UsersAPI.show() failed to parse User");
							}
						}
						else
						{
							AiLog.e(SSOActivity.this, "UsersAPI.show() response is empty");
						}
					}

					@Override
					public void onWeiboException(WeiboException e)
					{
						AiLog.e(SSOActivity.this, e.getMessage());
					}
				});
			}
			else if (type == SNSType.AVOSCloudSNSQQ)
			{
				// Query the QQ open API for the user's profile
				String serverName = "openapi.tencentyun.com";
				// QQ: the request is synchronous, which is why it runs in doInBackground. It sends
				// openid = userId and openkey = accessToken, with pf "qzone", to the get_info
				// script over https.
				String pf = "qzone";
				String scriptName = "/v3/user/get_info";
				String protocol = "https";
				OpenApiV3 sdk = new OpenApiV3(AiAPIKeys.QQ_APP_ID, AiAPIKeys.QQ_APP_SECRET);
				sdk.setServerName(serverName);
				
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("openid", userId);
				apiParams.put("openkey", accessToken);
				apiParams.put("pf", pf);
				
				try
				{
					
					String resp = sdk.api(scriptName, apiParams, protocol);
					AiLog.i(SSOActivity.this, resp);
					JSONObject jsonObj = new JSONObject(resp);
					
					AiUser.Gender gender = AiUser.Gender.MALE;
					String genderStr=jsonObj.get("gender").toString();
					// The reply's gender is matched against the localized female string. Any other
					// value, including an empty one, gives MALE.
					if (genderStr.equalsIgnoreCase(getString(R.string.user_gender_female))) { gender = AiUser.Gender.FEMALE; }
					String name=jsonObj.get("nickname").toString();
					String figureurl=jsonObj.get("figureurl").toString();
					AiLog.d(SSOActivity.this, name+" "+gender+" "+ figureurl);
					
					saveCurrentUserWithAvatarUrl(name, gender, figureurl);
					
				}
				catch (OpensnsException e)
				{
					AiLog.e(SSOActivity.this, String.format("Request Failed. code:%d, msg:%s\n",e.getErrorCode(),e.getMessage()));
				}
				catch (JSONException e)
				{
					AiLog.e(SSOActivity.this, String.format("JSON parse failed. msg:%s\n",e.getMessage()));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
		
		private void saveCurrentUserWithAvatarUrl(final String name, final AiUser.Gender gender, String avatarUrl)
		{
			
			// Profile data is written only when both firstName and lastName are null, so a user
			// who already has either name keeps it and no avatar is downloaded.
			AVUser currentUser = AVUser.getCurrentUser();
			if (currentUser.get("firstName") == null &&
			    currentUser.get("lastName") == null)
			{
				// The fixed cache file name means each download overwrites the previous one.
				final String tempFilePath = new File(getExternalCacheDir(), "profilePic").getAbsolutePath();
				ThinDownloadManager downloadManager = new ThinDownloadManager();
        DownloadRequest avatarDownloadRequest=new DownloadRequest(Uri.parse(avatarUrl))
		        .setDestinationURI(Uri.parse(tempFilePath)).setDownloadListener(new DownloadStatusListener()
                {
			        @Override
			        public void onDownloadComplete(int id) {
			        	byte[] avatarData = FileUtil.readFileToBytes(new File(tempFilePath));
			        	saveCurrentUserWithAvatarData(name, gender, avatarData);
			        }
			        
			        @Override
			        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
			        	AiLog.e(SSOActivity.this, errorMessage);
			        	// A failed download still saves the name and gender, just with null avatar
			        	// data.
			        	saveCurrentUserWithAvatarData(name, gender, null);
			        }
			        
			        @Override
			        public void onProgress(int id, long totalBytes, int progress) {}
		        });
				downloadManager.add(avatarDownloadRequest);
			}
		}
		
		private void saveCurrentUserWithAvatarData(String name, AiUser.Gender gender, byte[] avatarData)
		{
			String firstName, lastName;
      // Name split, for example: "Ab Cd" becomes last "Ab", first "Cd". A name of two or more
      // characters whose first character isn't an ASCII letter loses that first character to the
      // last name. A single character, or a Latin name without a space such as "bob", gives last
      // "im" and first the whole name.
      String nameSplit[]=name.split(" ", 2);
      if(nameSplit.length>1){
        lastName = nameSplit[0];
        firstName = nameSplit[1];
      }else if(name.length()>1 && !isEnglishLetter(name.charAt(0))){
        lastName = name.substring(0,1);
        firstName = name.substring(1);
      }else{
        lastName = "im";
        firstName = name;
      }
      
			// A save failure is only logged; the login result has already been delivered and
			// nothing retries.
			CloudServices.get().USER.saveCurrentUser(lastName, firstName, gender.getValue(), "", "", avatarData
        , new CloudEventListeners.OnActionCompleteListener()
			{
				@Override
				public void onComplete(CloudSignals signal)
				{
					if (signal != CloudSignals.OK)
					{
						AiLog.e(SSOActivity.this, "Failed to save user");
					}
				}
			});
		}
		
		private boolean isEnglishLetter(char c) {
			// Only ASCII A–Z and a–z count, so accented Latin letters take the non-English branch
			// in the name split.
			return (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z'));
		}
	}
}
