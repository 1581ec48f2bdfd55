/*
 * Shows one user's profile as a fixed list of rows and lets the viewer follow, message, comment
 * on, report or edit that user. The displayed user lives in a UserManager built from the launching
 * Intent, and getDetail reads it from there. When the activity starts with incomplete data, and on
 * every swipe, CloudServices fetches the full record with this activity as listener. A null reply
 * sends the viewer back to the main page. onRetrieved and the edit-result path store new data with
 * um.setData, hand it to the adapter with setUser, then call notifyDataSetChanged. The inner
 * UserAdapter keeps references to the last bound header views and runs the follow toggle through a
 * status check, a follow or unfollow request, and a rollback on failure.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.chat.ChatRoomActivity;
import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.RoundedImageView;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RefreshCallback;

import java.util.ArrayList;

/**
 * Acts as its own row-click, detail-retrieval and pull-to-refresh listener, so the same object is
 * handed to the ListView, the SwipeRefreshLayout and CloudServices.
 */
public class UserActivity extends Activity implements AdapterView.OnItemClickListener,
        CloudEventListeners.OnDetailRetrievedListener<ParcelableUser>,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the displayed user. It is created in onCreate from the Intent before anything calls
     * getDetail, and it is torn down in onDestroy.
     */
    private UserManager um;
    private UserAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swiper;

    /**
     * Request code for the edit screen. onActivityResult reloads the profile only when a result
     * carries this code together with RESULT_OK.
     */
    private final int EDIT_USER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // getActionBar can return null, for example under a theme without an action bar, so the
        // display flags are set only when one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // The manager must exist before the adapter, because the UserAdapter constructor calls
        // getDetail and compares its id with the signed-in user's.
        um = new UserManager(this, getIntent());
        adapter = new UserAdapter(this, getDetail());
        listView = (ListView) findViewById(R.id.userDetailListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swiper = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swiper.setOnRefreshListener(this);
        // Posting defers the check until the layout is attached, a common way to make the refresh
        // spinner appear on first display. A fetch starts only when the passed user is hollow or
        // lacks details or stats; otherwise the data from the Intent is shown as is.
        swiper.post(new Runnable() {
            @Override
            public void run() {
                if (getDetail().isHollow() || !getDetail().hasDetails() || !getDetail().hasStats()) {
                    swiper.setRefreshing(true);
                    // Same arguments as onRefresh. The answer comes back through onRetrieved on
                    // this activity.
                    CloudServices.get().USER.getDetail(getDetail().getId(), true, true, UserActivity.this);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Unlike onCreate, a swipe always refetches. onRetrieved turns the spinner off again
        // whether or not a user comes back.
        swiper.setRefreshing(true);
        CloudServices.get().USER.getDetail(getDetail().getId(), true, true, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the UserManager that onCreate built, after the framework's own teardown.
        um.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the UserManager with RESULT_UPDATED instead of calling super, so the
        // default finish does not run here.
        um.backToPrevious(LogisticsManager.RESULT_UPDATED);
    }

    /**
     * Every read of the displayed user goes through the manager, so getDetail callers see the new
     * object right after um.setData. The adapter keeps its own reference, which setUser must
     * refresh.
     */
    private ParcelableUser getDetail() {
        return um.getData();
    }

    @Override
    public void onRetrieved(CloudSignals signal, ParcelableUser object) {
        // The spinner is cleared first so it stops on both the missing-user branch and the success
        // branch.
        swiper.setRefreshing(false);
        if (object == null) {
            // A null object is treated as a user that no longer exists.
            showNSUDialog();
        } else {
            um.setData(object);
            // The adapter holds its own user reference, so it must be pointed at the stored object
            // before notifyDataSetChanged rebinds the rows.
            adapter.setUser(getDetail());
            adapter.notifyDataSetChanged();
            listView.setOnItemClickListener(this);
        }
    }

    private void showNSUDialog() {
        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it. The
        // positive button is the only way out.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_no_such_object)
                .setMessage(R.string.dialog_msg_no_such_u)
                .setPositiveButton(R.string.dialog_pos_no_such_object, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(UserActivity.this, MainPageActivity.class);
                        // CLEAR_TOP finishes any activities above an existing MainPageActivity in
                        // the task, so this profile screen leaves the back stack when that page is
                        // already there.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Ordinals double as ListView view types. Adding a constant raises getViewTypeCount
     * automatically, and reordering constants changes the type numbers without changing behaviour.
     */
    enum UserAdapterRowType {
        ROW_USER_DETAIL, ROW_USER_LIKE, ROW_USER_ACTION,
        ROW_TUTORIAL, ROW_NEWFEED, ROW_ANSWERED, ROW_ASKED
    }

    /**
     * Rows are fixed at construction. The view fields below point into whichever detail, like and
     * action rows were bound last, so onClick can recognise its source by identity and the follow
     * callbacks can update the visible button and follower count.
     */
    class UserAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private ParcelableUser user;
        /**
         * Order in this list is display order, and ListView positions index it directly.
         */
        private ArrayList<UserAdapterRowType> rowTypeList;

        private TextView studentTextView;
        private TextView followingTextView;
        private TextView followerTextView;
        private Button userCommentCountButton;

        private View followingCountView;
        private View followerCountView;

        private TextView followingCountTextView;
        private TextView followerCountTextView;

        private RoundedImageView userProfilePicImageView;

        private ToggleButton followButton;
        private ProgressBar followButtonProgress;
        /** True while a failed request's state is put back, which sends no new request. */
        private boolean revertingFollow;

        public UserAdapter(Context context, ParcelableUser user) {
            this.context = context;
            this.user = user;
            rowTypeList = new ArrayList<>();
            rowTypeList.add(UserAdapterRowType.ROW_USER_DETAIL);
            rowTypeList.add(UserAdapterRowType.ROW_USER_LIKE);
            // Requires a signed-in user, since getCurrentUser is dereferenced directly. The action
            // row is skipped on one's own profile. Another user's profile gets six rows: detail,
            // like, action, newsfeed, answered and asked. One's own profile gets five, so position
            // 2 is the newsfeed row there.
            if (!AVUser.getCurrentUser().getObjectId().equals(getDetail().getId())){
                rowTypeList.add(UserAdapterRowType.ROW_USER_ACTION);
            }
            rowTypeList.add(UserAdapterRowType.ROW_NEWFEED);
            rowTypeList.add(UserAdapterRowType.ROW_ANSWERED);
            rowTypeList.add(UserAdapterRowType.ROW_ASKED);
        }

        /**
         * Only swaps the reference. Callers follow it with notifyDataSetChanged so the rows
         * redraw.
         */
        public void setUser(ParcelableUser user) {
            this.user = user;
        }

        @Override
        public int getCount() {
            return rowTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // each row type uses its own layout, so recycled views must not be mixed
        @Override
        public int getViewTypeCount() {
            return UserAdapterRowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal ranges from 0 to 6, which stays below the count of seven returned by
            // getViewTypeCount, as ListView requires.
            return rowTypeList.get(position).ordinal();
        }

        @Override
        public boolean isEnabled(int position) {
            // The three header rows return false, so the ListView neither highlights them nor
            // calls onItemClick for them. Only the list-style rows reach onItemClick.
            boolean enabled = false;
            UserAdapterRowType rowType = rowTypeList.get(position);
            boolean headerRow = rowType == UserAdapterRowType.ROW_USER_DETAIL ||
                    rowType == UserAdapterRowType.ROW_USER_LIKE ||
                    rowType == UserAdapterRowType.ROW_USER_ACTION;
            if (headerRow) {
                enabled = false;
            } else {
                enabled = true;
            }
            return enabled;
        }

        /**
         * Used by onItemClick to map a clicked position back to its row kind.
         */
        public UserAdapterRowType getRowType(int position) {
            return rowTypeList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater;
            View view = convertView;

            UserAdapterRowType rowType = rowTypeList.get(position);

            // Inflation happens only when no recycled view is given. Because each row type reports
            // its own view type, a recycled convertView already has the layout for this position.
            // The four list-style rows share simple_list_item.
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (rowType) {
                    case ROW_USER_DETAIL:
                        view = inflater.inflate(R.layout.row_user_detail, parent, false);
                        break;

                    case ROW_USER_LIKE:
                        view = inflater.inflate(R.layout.row_user_like, parent, false);
                        break;

                    case ROW_USER_ACTION:
                        view = inflater.inflate(R.layout.row_user_action, parent, false);
                        break;

                    case ROW_TUTORIAL:
                        view = inflater.inflate(R.layout.simple_list_item, parent, false);
                        break;

                    case ROW_NEWFEED:
                        view = inflater.inflate(R.layout.simple_list_item, parent, false);
                        break;

                    case ROW_ANSWERED:
                        view = inflater.inflate(R.layout.simple_list_item, parent, false);
                        break;

                    case ROW_ASKED:
                        view = inflater.inflate(R.layout.simple_list_item, parent, false);
                        break;


                    default:
                        break;
                }
            }

            // Binding runs on every call, whether the view is new or recycled, so text, listeners
            // and the adapter's stored view references are always refreshed from the current user.
            switch (rowType) {
                case ROW_USER_DETAIL:
                    view = getUserDetailView(view);
                    break;
                case ROW_USER_LIKE:
                    view = getUserLikeView(view);
                    break;
                case ROW_USER_ACTION:
                    view = getUserActionView(view);
                    break;
                case ROW_TUTORIAL:
                    view = getTutuorialView(view);
                    break;
                case ROW_NEWFEED:
                    view = getNewsfeedView(view);
                    break;
                case ROW_ANSWERED:
                    view = getAnsweredView(view);
                    break;
                case ROW_ASKED:
                    view = getAskedView(view);
                    break;
                default:
                    break;
            }
            return view;
        }

        /**
         * Views are looked up on every bind rather than cached in a holder, and several are stored
         * in adapter fields for onClick and for follow updates. With a null user the views are
         * located but keep their inflated content.
         */
        private View getUserDetailView(View view) {
            TextView nicknameTextView= (TextView) view.findViewById(
                    R.id.nicknameTextView);
            TextView shortDescriptionTextView = (TextView) view.findViewById(
                    R.id.userShortDescriptionTextView);
            studentTextView = (TextView) view.findViewById(
                    R.id.studentTextView);
            followingCountTextView = (TextView) view.findViewById(
                    R.id.followingCountTextView);
            followingTextView = (TextView) view.findViewById(
                    R.id.followingTextView);
            followerCountTextView = (TextView) view.findViewById(
                    R.id.followerCountTextView);
            followerTextView = (TextView) view.findViewById(
                    R.id.followerTextView);
            TextView userDescriptionTextView = (TextView) view.findViewById(
                    R.id.userDescriptionTextView);
            userProfilePicImageView = (RoundedImageView) view.findViewById(R.id.userProfilePicImageView);

            followingCountView = view.findViewById(R.id.followingCountView);
            followerCountView = view.findViewById(R.id.followerCountView);

            if (user != null) {
                nicknameTextView.setText(user.getFullName());
                shortDescriptionTextView.setText(user.getShortDescription());


                // Counts here are printed in full with %d, while the like row abbreviates its
                // counts through NumberAbbreviator.
                followingCountTextView.setText(String.format("%d", user.getFolloweeCount()));
                followerCountTextView.setText(String.format("%d", user.getFollowerCount()));

                userDescriptionTextView.setText(user.getDescription());


                followingCountView.setOnClickListener(this);
                followerCountView.setOnClickListener(this);

                // student text
                studentTextView.setText(
                        replaceGenderInString(getString(R.string.his_students)));
                followingTextView.setText(
                        replaceGenderInString(getString(R.string.his_following)));
                followerTextView.setText(
                        replaceGenderInString(getString(R.string.his_followers)));

                // The default avatar shows while the image loads and when a load fails. The image
                // is fetched through the app's shared Volley ImageLoader.
                userProfilePicImageView.setDefaultImageResId(R.mipmap.default_avatar);
                userProfilePicImageView.setErrorImageResId(R.mipmap.default_avatar);
                userProfilePicImageView.setImageUrl(user.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
                // Tapping the avatar opens a full preview in onClick, but only when a thumbnail
                // URL exists.
                userProfilePicImageView.setOnClickListener(this);
            }

            return view;
        }

        /**
         * Only the comment count is clickable. It is kept in a field so onClick can match it by
         * reference.
         */
        private View getUserLikeView(View view) {
            Button userLikeCountButton = (Button) view.findViewById(
                    R.id.userLikeCountButton);
            userCommentCountButton = (Button) view.findViewById(
                    R.id.userCommentCountButton);
            userCommentCountButton.setOnClickListener(this);

            if (user != null) {
                userLikeCountButton.setText(NumberAbbreviator.format(
                        user.getLikeCount()));
                userCommentCountButton.setText(NumberAbbreviator.format(
                        user.getCommentCount()));
            }
            return view;
        }

        private View getUserActionView(View view) {
            // These are stored in fields because the follow callbacks and onFollowButtonChecked
            // run later and act on these views.
            followButton = (ToggleButton) view.findViewById(R.id.followUserButton);
            followButtonProgress = (ProgressBar) view.findViewById(
                    R.id.followUserButtonProgress);
            Button privateMessageButton = (Button) view.findViewById(
                    R.id.privateMessageButton);

            ToggleButton addFriendButton = (ToggleButton) view.findViewById(
                    R.id.addFriendButton);
            // The message button is hidden when the profile is the signed-in user's own.
            privateMessageButton.setVisibility(user.getId()
                    .equals(AVUser.getCurrentUser().getObjectId()) ?
                    View.GONE : View.VISIBLE);
            if (user != null) {
                privateMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatRoomActivity.chatByUserId(UserActivity.this, user.getId());
                    }
                });

                addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(), "Not implement", Toast.LENGTH_SHORT).show();
                    }
                });

                // check if the current user is following the user
                setFollowButtonLoading(true);
                AVUser currentUser = AVUser.getCurrentUser();


                // This mirrors the constructor's test. On one's own profile the toggle is disabled
                // and made invisible without any network check.
                if (currentUser.getObjectId().equals(user.getId())) {
                    followButton.setEnabled(false);
                    followButton.setVisibility(View.INVISIBLE);
                } else {
                    // The reply decides the toggle's starting state, and it arrives asynchronously
                    // on the listener below.
                    CloudServices.get().USER.checkFollowedUser(user.getId(),
                            new CloudEventListeners.OnActionCompleteListener() {
                                @Override
                                public void onComplete(CloudSignals signal) {
                                    // The toggle is re-enabled whatever the reply. Any signal
                                    // other than YES leaves it unchecked.
                                    setFollowButtonLoading(false);
                                    // The checked state is set before the change listener is
                                    // attached, so this initial setChecked sends no follow or
                                    // unfollow request.
                                    followButton.setChecked(signal == CloudSignals.YES);
                                    followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            // revertingFollow is true only while
                                            // onFollowButtonChecked rolls back a failed request.
                                            // The return stops the rollback's setChecked from
                                            // starting the opposite request.
                                            if (revertingFollow) {
                                                return;
                                            }
                                            // The toggle stays disabled until the request answers,
                                            // so a second tap cannot start an overlapping request.
                                            setFollowButtonLoading(true);
                                            // isChecked is the new state: checked asks to follow
                                            // and unchecked asks to unfollow. Only OK counts as
                                            // success. Any other signal restores the previous
                                            // state and shows a connection-failure toast.
                                            if (isChecked) {
                                                CloudServices.get().USER.followUser(
                                                        user.getId(),
                                                        new CloudEventListeners.OnActionCompleteListener() {
                                                            @Override
                                                            public void onComplete(CloudSignals signal) {
                                                                setFollowButtonLoading(false);
                                                                if (signal == CloudSignals.OK) {
                                                                    // On success the button already shows the new state,
                                                                    // and onFollowButtonChecked adjusts the count and
                                                                    // redraws it.
                                                                    onFollowButtonChecked(true, true);
                                                                } else {
                                                                    // A failed follow puts the toggle back to unchecked
                                                                    // without touching the count.
                                                                    onFollowButtonChecked(false, false);
                                                                    Toast.makeText(UserActivity.this,
                                                                            R.string.conn_failure,
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                            } else {
                                                CloudServices.get().USER.unfollowUser(
                                                        user.getId(),
                                                        new CloudEventListeners.OnActionCompleteListener() {
                                                            @Override
                                                            public void onComplete(CloudSignals signal) {
                                                                setFollowButtonLoading(false);
                                                                if (signal == CloudSignals.OK) {
                                                                    onFollowButtonChecked(false, true);
                                                                } else {
                                                                    // A failed unfollow puts the toggle back to checked
                                                                    // without touching the count.
                                                                    onFollowButtonChecked(true, false);
                                                                    Toast.makeText(UserActivity.this,
                                                                            R.string.conn_failure,
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    });
                                }
                            });
                }
            }
            return view;
        }

        /**
         * checked is the state to show, and change says whether the server accepted it. Example: a
         * successful follow gives (true, true), which calls incrementFollowCount; setChecked(true)
         * then matches the current state, so no listener fires. A failed follow gives (false,
         * false), which leaves the counts alone and sets revertingFollow so that the listener
         * fired by setChecked(false) returns early.
         */
        private void onFollowButtonChecked(boolean checked,
                                           boolean change) {
            if (checked) {
                if (change) {
                    user.incrementFollowCount();
                }
            } else {
                if (change) {
                    user.decrementFollowCount();
                }
            }
            // setChecked runs the change listener synchronously, so the flag must be set just
            // before that call and cleared just after it. Otherwise later taps would send no
            // requests.
            revertingFollow = !change;
            followButton.setChecked(checked);
            revertingFollow = false;
            // The follower text is refreshed from the user object on both paths, so it shows
            // whatever count the increment or decrement left.
            int followerCount = user.getFollowerCount();
            followerCountTextView.setText(String.format("%d", followerCount));
        }



        /**
         * Fills the shared list layout with the tutorial label, passed through
         * replaceGenderInString. This row shows no count.
         */
        private View getTutuorialView(View view) {
            TextView textView1 = (TextView) view.findViewById(R.id.text1);
            textView1.setText(
                    replaceGenderInString(
                            getString(R.string.btn_his_tutorial)));
            return view;
        }

        /**
         * Sets only a label. The newsfeed row puts no count in text2.
         */
        private View getNewsfeedView(View view) {
            TextView textView1 = (TextView) view.findViewById(R.id.text1);
            textView1.setText(
                    getString(R.string.btn_newsfeed));
            return view;
        }

        /**
         * Shows a label plus the user's answer count in text2. The count is filled only when a
         * user is set.
         */
        private View getAnsweredView(View view) {
            TextView textView1 = (TextView) view.findViewById(R.id.text1);
            TextView textView2 = (TextView) view.findViewById(R.id.text2);
            textView1.setText(
                    getString(R.string.btn_answered));
            if (user != null) {
                textView2.setText(String.format("%d", user.getAnswerCount()));
            }
            return view;
        }

        /**
         * Shows a label plus the user's question count in text2. The count is filled only when a
         * user is set.
         */
        private View getAskedView(View view) {
            TextView textView1 = (TextView) view.findViewById(R.id.text1);
            TextView textView2 = (TextView) view.findViewById(R.id.text2);
            textView1.setText(getString(R.string.btn_asked));
            if (user != null) {
                textView2.setText(String.format("%d", user.getQuestionCount()));
            }
            return view;
        }

        /**
         * Disables the toggle while the progress bar is visible, and reverses both afterwards.
         * INVISIBLE rather than GONE keeps the bar's space in the layout, so the row does not
         * shift.
         */
        private void setFollowButtonLoading(boolean loading) {
            if (loading) {
                followButton.setEnabled(false);
                followButtonProgress.setVisibility(View.VISIBLE);
            } else {
                followButtonProgress.setVisibility(View.INVISIBLE);
                followButton.setEnabled(true);
            }
        }

        /**
         * One handler serves the following count, the follower count, the comment button and the
         * avatar. It matches v by reference against the views saved at the latest bind, and does
         * nothing while no user is set.
         */
        @Override
        public void onClick(View v) {
            if (user != null) {
                if (v == followingCountView) {
                    // The following and follower lists both open UserListActivity. Only the title
                    // string and the loader mode, USER_FOLLOWEE or USER_FOLLOWER, differ.
                    Intent intent = new Intent(UserActivity.this, UserListActivity.class);
                    intent.putExtra(UserListActivity.KEY_ID, user.getId());
                    intent.putExtra(UserListActivity.KEY_TITLE,
                            replaceGenderInString(getString(R.string.his_following))
                    );
                    intent.putExtra(UserListActivity.KEY_MODE,
                            UserLoaderWrapper.Mode.USER_FOLLOWEE);
                    startActivity(intent);
                } else if (v == followerCountView) {
                    Intent intent = new Intent(UserActivity.this, UserListActivity.class);
                    intent.putExtra(UserListActivity.KEY_ID, user.getId());
                    intent.putExtra(UserListActivity.KEY_TITLE,
                            replaceGenderInString(getString(R.string.his_followers))
                    );
                    intent.putExtra(UserListActivity.KEY_MODE,
                            UserLoaderWrapper.Mode.USER_FOLLOWER);
                    startActivity(intent);
                } else if (v == userCommentCountButton) {
                    Intent intent = new Intent(UserActivity.this, CommentActivity.class);
                    intent.putExtra(CommentActivity.COMMENT_TYPE, Comment.CommentType.USER_COMMENT.getValue());
                    intent.putExtra(CommentActivity.USER_ID, user.getId());
                    // The current comment count is sent along with the user id and the
                    // USER_COMMENT type value.
                    intent.putExtra(CommentActivity.COMMENT_COUNT, user.getCommentCount());
                    startActivity(intent);
                } else if (v == userProfilePicImageView) {
                    String imageUrl = user.getThumbnailUrl();
                    // With no thumbnail URL, no preview is opened.
                    if (imageUrl != null) {
                        Intent intent = new Intent(UserActivity.this, ImagePreviewActivity.class);
                        intent.putExtra(ImagePreviewActivity.KEY_IMAGE_URL, imageUrl);
                        intent.putExtra(ImagePreviewActivity.KEY_DEFAULT_IMAGE_RES_ID, R.mipmap.default_avatar);
                        intent.putExtra(ImagePreviewActivity.KEY_ERROR_IMAGE_RES_ID, R.mipmap.default_avatar);
                        intent.putExtra(ImagePreviewActivity.KEY_TITLE, user.getFullName());
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * Rewrites the R.string.his text inside a label. On one's own profile it becomes
         * R.string.my; on a female user's profile it becomes R.string.her; otherwise it is kept.
         * String.replace swaps every occurrence. Nothing changes while user is null.
         */
        private String replaceGenderInString(String string) {
            if (user != null) {
                // Ownership is decided from getDetail, the manager's copy, while gender is read
                // from the adapter's user. After setUser these are the same object.
                if (getDetail().getId().equals(
                        AVUser.getCurrentUser().getObjectId())) {
                    string = string.replace(getString(R.string.his),
                            getString(R.string.my));
                } else {
                    // other user detail
                    if (user.getGender() == AiUser.Gender.FEMALE.getValue()) {
                        // Only the FEMALE gender value leads here. Any other value keeps the his
                        // form.
                        string = string.replace(getString(R.string.his),
                                getString(R.string.her));
                    }
                }
            }
            return string;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        // The edit item is visible only when the displayed profile belongs to the signed-in user.
        MenuItem editUserMenuItem = menu.findItem(R.id.action_edit_user);
        editUserMenuItem.setVisible(getDetail().getId()
                .equals(AVUser.getCurrentUser().getObjectId()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Any other item falls through to the framework's handling.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_edit_user) {
            startEditUserActivity();
        } else if (id == R.id.action_report_user) {
            startComplainActivity();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only enabled rows reach this method, so header rows never arrive here.
        UserAdapterRowType rowType = adapter.getRowType(position);

        if (rowType == UserAdapterRowType.ROW_TUTORIAL) {
            Toast.makeText(getApplicationContext(), "Not implement", Toast.LENGTH_SHORT).show();
        } else if (rowType == UserAdapterRowType.ROW_NEWFEED) {
            // Each list row opens its own screen keyed by the profile's id. The answered and asked
            // screens also get a title made of the full name followed by a fixed suffix string.
            Intent intent = new Intent(this,
                    UserNewsfeedActivity.class);
            intent.putExtra(UserNewsfeedActivity.KEY_USER_ID,
                    getDetail().getId());
            startActivity(intent);
        } else if (rowType == UserAdapterRowType.ROW_ANSWERED) {
            // ANSWERED
            Intent intent = new Intent(this,
                    UserAnsweredActivity.class);
            intent.putExtra(UserAnsweredActivity.KEY_USER_ID,
                    getDetail().getId());
            intent.putExtra(UserAnsweredActivity.KEY_TITLE,
                    getDetail().getFullName() + getString(
                            R.string.title_activity_user_answered));
            startActivity(intent);
        } else if (rowType == UserAdapterRowType.ROW_ASKED) {
            // ASKED
            Intent intent = new Intent(this,
                    UserAskedActivity.class);
            intent.putExtra(UserAskedActivity.KEY_USER_ID,
                    getDetail().getId());
            intent.putExtra(UserAskedActivity.KEY_TITLE,
                    getDetail().getFullName() + getString(
                            R.string.title_activity_user_asked));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only a successful return from the edit screen reloads data. The current user is
        // refreshed first, then the details object it points to. A new ParcelableUser is built
        // only after both succeed; if either refresh fails, or there is no details object, the
        // shown profile stays as it was.
        if (requestCode == EDIT_USER_REQUEST_CODE &&
                resultCode == RESULT_OK) {
             AVUser.getCurrentUser().refreshInBackground(
                    new RefreshCallback<AVObject>() {
                        @Override
                        public void done(AVObject o, AVException e) {
                            if (e == null) {
                                AVObject userDetail = AVUser.getCurrentUser()
                                        .getAVObject("details");
                                if (userDetail != null) {
                                    userDetail.refreshInBackground(
                                            new RefreshCallback<AVObject>() {
                                                @Override
                                                public void done(AVObject o, AVException e) {
                                                    if (e == null) {
                                                        // The new data replaces both the manager's copy and
                                                        // the adapter's reference, as in onRetrieved, so the
                                                        // edited fields redraw.
                                                        um.setData(ParcelableUser.fromAVUser(
                                                                AVUser.getCurrentUser(), true, true));
                                                        adapter.setUser(getDetail());
                                                        adapter.notifyDataSetChanged();
                                                        listView.setOnItemClickListener(
                                                                UserActivity.this);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    });


        }
    }

    private void startEditUserActivity() {
        Intent intent = new Intent(this, EditUserActivity.class);
        // Started for a result so onActivityResult can tell a return from the edit screen apart
        // from other results.
        startActivityForResult(intent, EDIT_USER_REQUEST_CODE);
    }

    private void startComplainActivity() {
        // Under the report-user complaint type, the profile's id goes into both OBJECT_ID and
        // REPORTEE, and the full name goes into CONTENT.
        Intent intent = new Intent(UserActivity.this, ComplainActivity.class);
        intent.putExtra(ComplainActivity.COMPLAINT_TYPE,
                ComplainActivity.TYPE_REPORT_USER);
        intent.putExtra(ComplainActivity.OBJECT_ID,
                getDetail().getId());
        intent.putExtra(ComplainActivity.CONTENT,
                getDetail().getFullName());
        intent.putExtra(ComplainActivity.REPORTEE,
                getDetail().getId());
        startActivity(intent);
    }
}
