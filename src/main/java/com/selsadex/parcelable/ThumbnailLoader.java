/*
 * Loads a thumbnail bitmap by checking three places in turn: the bitmap already held in memory, a
 * cached file found from a subfolder and id, and then the cloud. The cloud lookup uses the class
 * name, file key and last-update key given at construction. A successful decode is kept in
 * _thumbnail, so later load calls return it at once. The listener receives the bitmap, or null
 * when the file read or the cloud fetch fails.
 */
package com.selsadex.parcelable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Deprecated
final class ThumbnailLoader
{
	
	/**
	 * The three keys are passed unchanged to the cloud loader on every cloud fetch.
	 */
	ThumbnailLoader(String className  ,
			String fileKey    ,
			String lastUpdateKey)
	{
		CLASS_NAME = className;
		KEY_FILE = fileKey;
		KEY_LAST_UPDATE = lastUpdateKey;
	}	
	
	private final String CLASS_NAME        ;
	private final String KEY_FILE          ;
	private final String KEY_LAST_UPDATE   ;
	
	/**
	 * BitmapFactory returns null for bytes it cannot decode, so a failed decode leaves this null
	 * and the next load tries again.
	 */
	private Bitmap _thumbnail;
	
	public boolean isThumbnailAvailable()
	{
		return _thumbnail != null;
	}

	public Bitmap getThumbnail()
	{
		return _thumbnail;
	}

	void load(String subFolder , String id, final OnLoadThumbnailListener listener)
	{
		AiLog.d(this , "load()");
		
		// On a memory hit the listener is called synchronously on the caller's thread, before load
		// returns.
		if(isThumbnailAvailable())
		{
			AiLog.d(this , "From memory...");
			listener.onLoaded(_thumbnail);
		}
		else
		{
			final File file = AiApp.getCachedFile(subFolder, id);

			if(file.exists())
			{
				AiLog.d(this , "From local...");
				loadAsync(file , listener);
			}
			else
			{
				AiLog.d(this , "From cloud...");
				CloudServices
				.get()
				.MISC
				.loadThumbnail(
						CLASS_NAME  ,
						KEY_FILE  ,
						KEY_LAST_UPDATE   , 
						subFolder , 
						id ,
						new CloudEventListeners.OnFileLoadedListener() {
							
							@Override
							public void onLoaded(CloudSignals signal, byte[] byteArray)
							{
								// On any signal other than OK, the listener gets null and any
								// bitmap already held is left as it is.
								if(signal == CloudSignals.OK)
								{
									_thumbnail = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
									listener.onLoaded(_thumbnail);
								}
								else
									listener.onLoaded(null);
							}
						});
			}
		}

	}
	
	private void loadAsync(final File file , final OnLoadThumbnailListener listener)
	{
		// Reads and decodes on a background thread. onPostExecute then runs on the main thread, so
		// the listener is called there.
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... arg0) 
			{
				FileInputStream is=null;
				try
				{
					is= new FileInputStream(file);
					// Reads in 4 KB chunks into a buffer that starts at 1 MB and grows if the file
					// is larger.
					byte[] buff = new byte[4*1024];
					ByteArrayOutputStream os=new ByteArrayOutputStream(1024*1024);
					int br;
					while((br=is.read(buff))!=-1)
					{
						os.write(buff, 0, br);
					}
					// The read buffer is reused to hold the whole file's bytes for decoding.
					buff=os.toByteArray();
					_thumbnail = BitmapFactory.decodeByteArray(buff, 0, buff.length);
					return _thumbnail;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// After a read failure the listener receives null.
					return null;
				}
				finally
				{
					// Closing in finally covers both the success path and the failure path.
					if(is!=null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap result)
			{
				super.onPostExecute(result);
				listener.onLoaded(result);
			}
		}.execute();
	}
	
}
