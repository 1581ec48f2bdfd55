package com.selsadex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.tools.AiLog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

/**
 * Display image with couple of gestures supported.
 */
public class ImageDisplayActivity extends Activity {

    /*
     * CLass fields
     */

    // keys
    private static String LOCAL_PATH =
            "com.selsadex.activities.ImageDisplayActivity.LOCAL_PATH";
    private static String CLOUD_PATH =
            "com.selsadex.activities.ImageDisplayActivity.CLOUD_PATH";

    // image view
    private SubsamplingScaleImageView _imageView;
    // progress
    private ProgressBar _progress;

    // flag of whether we're display a cloud image
    private boolean _fromCloud;
    // path for last image loaded
    private String _path;


    /*
     * Static public methods
     */


    /**
     * Establish a connection between the current activity and this activity
     * and pass a path to this activity such that this activity can know
     * where to find in corresponding folder.
     * @param origin Activity that calls this method
     * @param localPath local path of the image
     * @param cloudPath cloud path of the image
     */
    public static void displayImage(Activity origin, String localPath, String cloudPath){
        Intent intent = new Intent(origin, ImageDisplayActivity.class);
        // At least one path is required; this throws before anything is started.
        if (localPath == null && cloudPath == null)
            throw new IllegalArgumentException(
                    "How the f am I supposed to display image " +
                    "if you don't tell me the path?");
        // A null path is stored as is, and onCreate reads it back as null.
        intent.putExtra(LOCAL_PATH, localPath);
        intent.putExtra(CLOUD_PATH, cloudPath);
        origin.startActivity(intent);
    }


    /*
     * Overriding methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        // get the intent
        Intent intent = getIntent();
        String localPath = intent.getStringExtra(LOCAL_PATH);
        String cloudPath = intent.getStringExtra(CLOUD_PATH);

        // progress
        _progress = (ProgressBar) findViewById(R.id.progress);
        // set image view
        _imageView = (SubsamplingScaleImageView) findViewById(R.id.image);
        // Every outcome, success or error, hides the progress bar.
        _imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                _progress.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoaded() {
                _progress.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                _progress.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                _progress.setVisibility(View.GONE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                _progress.setVisibility(View.GONE);
            }
        });

        // display image
        if (localPath == null){
            // The same check as in displayImage, for intents built without that method.
            if (cloudPath == null)
                throw new IllegalArgumentException(
                        "How the f am I supposed to display image " +
                        "if you don't tell me the path?");
            _fromCloud = true;
            setImage(cloudPath);
        }
        else {
            File file = new File(localPath);
            // A local file is preferred while it exists. Otherwise the cloud path is used, and
            // with neither the activity finishes.
            if (file.exists()){
                _fromCloud = false;
                setImage(localPath);
            }
            else {
                if (cloudPath == null)
                    toastAndFinish();
                else {
                    _fromCloud = true;
                    setImage(cloudPath);
                }
            }
        }
    }

    /*
     * Private methods
     */

    /**
     * Set image to image display activity by its path or url.
     * @param path The path can either be local path or cloud url
     */
    private void setImage(String path){
        _path = path;
        _progress.setVisibility(View.VISIBLE);
        // _fromCloud must be set before this call, since it chooses between Volley and a direct
        // uri load.
        if (_fromCloud){
            // load using volley
            AiApp.getVolley().getImageLoader().get(path, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    AiLog.d(ImageDisplayActivity.this, "Immediate? " + isImmediate);
                    Bitmap bmp = response.getBitmap();
                    // An immediate reply without a bitmap means the image is not cached in memory
                    // yet. The cached entry for the URL is expired so it is fetched again, and a
                    // later call delivers the bitmap.
                    if (isImmediate && bmp == null)
                        AiApp.getVolley().getQueue().getCache().invalidate(
                                response.getRequestUrl(), true);
                    else {
                        _imageView.setImage(ImageSource.bitmap(bmp));
                        _progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    _progress.setVisibility(View.GONE);
                }
            });
        }
        else {
            // The progress bar is hidden here by the image event listener, not by this method.
            _imageView.setImage(ImageSource.uri(path));
        }
    }

    private void toastAndFinish(){
        Toast.makeText(this, R.string.toast_img_not_exist, Toast.LENGTH_SHORT).show();
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_image_display, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        boolean result;
        if (item.getItemId() == R.id.action_refresh){
            // Refresh reloads the last path, using whatever _fromCloud was set last.
            setImage(_path);
            result = true;
        }
        else result = super.onMenuItemSelected(featureId, item);
        return result;
    }
}
