/*
 * Shows one answer with its question, its author, a vote button, a comment button, a font-size
 * slider and a scroll-linked header and bottom toolbar. onCreate either renders the answer from
 * the launching intent or, when that data is hollow, loads the question and answer pair by answer
 * id through a loader and renders once it arrives. Rendering always runs through refresh, which
 * rebuilds every section from the AnswerManager's current data. fetchImages resolves image ids in
 * the content to URLs first, so refresh can draw inline images. Several cloud callbacks later
 * change the vote state, the comment count and the question text.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.selsadex.AiAPIKeys;
import com.selsadex.AiApp;
import com.selsadex.R;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.QALoaderListener;
import com.selsadex.cloud.loaders.QALoaderWrapper;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.cloud.tasks.VoteTask;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQA;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.CustomImageSpan;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.ProgressControl;
import com.selsadex.tools.RoundedImageView;
import com.selsadex.tools.StringUtil;
import com.selsadex.tools.VoteDialog;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVUser;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnswerDetailActivity extends Activity
    implements
        ObservableScrollViewCallbacks,
        View.OnClickListener,
        VoteDialog.OnDialogDismissedListener,
        SeekBar.OnSeekBarChangeListener,
        LogisticsListeners.OnQuestionUpdatedListener,
        LogisticsListeners.OnUserUpdatedListener,
        QALoaderListener.OnQAPairsRetrievedListener {
  private static final String TAG = "AnswerDetailActivity";
  /**
   * Request code for CommentActivity, matched in onActivityResult to pick up the new comment
   * count.
   */
  private static final int REQUEST_WRITE_COMMENT = 1;
  /**
   * Duration in milliseconds for every header and toolbar slide animation.
   */
  private static final int ANIMATE_DURATION = 100;

  private Button _btn_vote;
  private TextView _text_nickname;
  private TextView _text_desc;
  private RoundedImageView _img_profile;
  private TextView _text_content;
  private TextView _text_date;
  private Button _btn_comment;
  private Drawable _like;
  private Drawable _dislike;
  private Drawable _default;
  private AnswerManager _am;
  private QuestionManager _qm;
  private UserManager _um;
  private ProgressControl _progressControl;
  /**
   * Vote state handed to VoteDialog. It starts as CHECK_VOTED and is replaced by the vote check in
   * configUserInfo or by the dialog's result in onDismissed.
   */
  private int _voteInit = VoteDialog.CHECK_VOTED;
  private SeekBar _seekBar;
  private View _view_fontSize;
  /**
   * Maps image ids found in the answer content to their URLs. fetchImages fills it and
   * updateContentTextView reads it when building image spans.
   */
  private HashMap<String, String> imageUrlMap;
  private ObservableScrollView scrollView;
  private LinearLayout headerLinearLayout;
  private View dummySpaceTop;
  private View dummySpaceBottom;
  private View toolbarBottom;
  private TextView fullQuestionTextView;
  /**
   * Scroll position where the current header drag began. The header offset is measured from here,
   * so a drag that starts mid-page still moves the header from its present place.
   */
  private int headerBaseTranslationY;
  /**
   * Scroll position where the current bottom-toolbar drag began, used the same way as
   * headerBaseTranslationY.
   */
  private int toolbarBaseTranslationY;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_answer_detail);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
    }

    // Views must be cached before the managers are built, because refresh, reached later from
    // here, reads the cached fields.
    _progressControl = new ProgressControl(this);
    imageUrlMap = new HashMap<>();
    Resources res = getResources();
    _like = res.getDrawable(R.drawable.like_checked_38);
    _dislike = res.getDrawable(R.drawable.dislike_checked_38);
    _default = res.getDrawable(R.drawable.like_38);
    cacheViews();

    Intent intent = getIntent();
    _qm = new QuestionManager(this);
    _am = new AnswerManager(this, intent);
    _um = new UserManager(this);
    // A hollow answer is loaded by id. refresh still runs at once to show what the hollow data
    // holds, and the full render follows when onQAPairsRetrieved calls fetchImages. With complete
    // data, only the image lookup is needed before the first refresh.
    if (_am.getData().isHollow()) {
      loadQAPair();
      refresh();
    } else {
      fetchImages();
    }
  }

  /**
   * Restarting rather than initing the loader makes each call fetch again instead of reusing a
   * finished load. The result comes back through onQAPairsRetrieved on this activity.
   */
  private void loadQAPair() {
    QALoaderListener qaLoadListener = new QALoaderListener(
            getApplicationContext(), AnswerDetailActivity.this);
    Bundle bundle = new Bundle();
    bundle.putString("aid", _am.getData().getId());
    getLoaderManager().restartLoader(QALoaderWrapper.Mode.ACCURATE,
            bundle,
            qaLoadListener.createCallbacks());
  }


  /**
   * refresh is reached on every path, with or without images and whether or not the URL lookup
   * succeeds. When the lookup fails, the old map is kept and the content renders without those
   * URLs.
   */
  private void fetchImages() {
    ContentSpannableString.findAllImageIdsInContent(
            _am.getData().getContent(),
            new ContentSpannableString.ImageIdsFoundListener() {
              @Override
              public void onFound(List<String> imageIds) {
                if (imageIds != null && !imageIds.isEmpty()) {
                  // we actually have images
                  CloudServices.get().IMAGE.getUrlsByImageIds(
                          imageIds, new CloudEventListeners.OnMapRetrievedListener<String>() {
                            @Override
                            public void onRetrieved(CloudSignals signal, Map<String, String> result) {
                              if (signal == CloudSignals.OK && result != null) {
                                // The map is cleared before filling so ids from an earlier lookup
                                // do not linger.
                                imageUrlMap.clear();
                                imageUrlMap.putAll(result);
                              }
                              refresh();
                            }
                          }
                  );
                } else {
                  refresh();
                }
              }
            });
  }

  /**
   * Header fields come from the user-info layout and content fields from the scroll view. The rest
   * are looked up on the whole window.
   */
  private void cacheViews() {
    // User Info
    RelativeLayout relativeLayout =
            (RelativeLayout) findViewById(R.id.answerDetailUserInfoRelativeLayout);

    fullQuestionTextView = (TextView) findViewById(R.id.answerDetailFullQuestionTextView);

    _btn_vote = (Button) relativeLayout.findViewById(R.id.answerDetailVoteButton);

    _text_nickname =
            (TextView) relativeLayout.findViewById(R.id.answerDetailUserNicknameTextView);
    _text_desc =
            (TextView) relativeLayout.findViewById(R.id.answerDetailUserDescriptionTextView);
    _img_profile =
            (RoundedImageView) relativeLayout.findViewById(R.id.answerDetailProfilePicImageView);

    _seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
    scrollView = (ObservableScrollView) findViewById(R.id.answerContentScrollView);
    dummySpaceTop = findViewById(R.id.dummySpaceTop);
    dummySpaceBottom = findViewById(R.id.dummySpaceBottom);

    _text_content = (TextView) scrollView.findViewById(R.id.answerContentTextView);
    _text_date = (TextView) scrollView.findViewById(R.id.answerDateTextView);

    // Bottom Menu
    _view_fontSize = findViewById(R.id.fontSizeBottomLayout);
    toolbarBottom = findViewById(R.id.answerDetailBottomToolbar);
    headerLinearLayout = (LinearLayout) findViewById(R.id.headerLinearLayout);

    _btn_comment = (Button) findViewById(R.id.commentButton);
  }

  /**
   * Rebuilds all sections from the manager's current data and may run several times, for example
   * once for hollow data and again after loading. Listeners set here replace earlier ones rather
   * than stacking.
   */
  private void refresh() {
    ParcelableAnswer detail = _am.getData();
    // question info
    if (_am.getDataQ() != null) {
      setTitle(_am.getDataQ().getText());
      fullQuestionTextView.setText(_am.getDataQ().getText());
      // The comment button stays disabled until the anonymous check answers. On FAILURE it remains
      // disabled, while YES or NO sets the stealth mode and any other non-failure signal just
      // re-enables the button.
      if (_am.hasStealth()) {
        // using stealth information, no need to check again
        _btn_comment.setEnabled(true);
      } else {
        // we have to query server to see if the question is anonymous
        _btn_comment.setEnabled(false);
        CloudServices.get().QA.checkAnonymous(
                _am.getData().getQuestionID(),
                new CloudEventListeners.OnActionCompleteListener() {
                  @Override
                  public void onComplete(CloudSignals signal) {
                    if (signal != CloudSignals.FAILURE) {
                      if (signal == CloudSignals.YES) {
                        _am.setStealthMode(AnswerManager.CLOAKED);
                      } else if (signal == CloudSignals.NO) {
                        _am.setStealthMode(AnswerManager.UNCLOAKED);
                      }
                      AiLog.d(this, "Check anonymous returned, button re-enabled");
                      _btn_comment.setEnabled(true);
                    } else {
                      AiLog.e(AnswerDetailActivity.this, "Check anonymous cloud function failed.");
                    }
                  }
                }
        );
      }
    } else {
      // Disabled until the question is loaded, since the comment screen is told its writer.
      _btn_comment.setEnabled(false);
    }
    // When the screen was opened from the question's detail page, tapping the question goes back
    // to that page instead of opening a second copy of it.
    fullQuestionTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        switch (_am.getOriginCode()) {
          case LogisticsManager.ORIGIN_Q_DETAIL_ACTIVITY:
            AiLog.d(AnswerDetailActivity.this, "Back to previous page.");
            _am.backToPrevious(LogisticsManager.RESULT_UPDATED);
            break;
          default:
            AiLog.d(AnswerDetailActivity.this, "Go to question detail.");
            // Until a hollow answer's question is loaded there is none to open.
            if (_am.getDataQ() != null) _qm.onSelected(_am.getDataQ(), AnswerDetailActivity.this);
        }
      }
    });

    // configScrollView must run before configFontSizeSeekBar's text size is applied only in the
    // sense that both touch the content view. The size set last wins for this pass.
    configToolbar();
    configScrollView(detail);
    configUserInfo(detail);
    configFontSizeSeekBar();
  }

  /**
   * Opened from a notification, back goes to the main page. Otherwise it returns to the previous
   * screen, reporting RESULT_UPDATED in both cases.
   */
  @Override
  public void onBackPressed() {
    if (_am.getOriginCode() == LogisticsManager.ORIGIN_NOTIFICATION) {
      AiLog.d(this, "Back to main page.");
      _am.backToMainPage(LogisticsManager.RESULT_UPDATED);
    } else {
      AiLog.d(this, "Back to previous page.");
      _am.backToPrevious(LogisticsManager.RESULT_UPDATED);
    }
  }

  @Override
  protected void onActivityResult(
          int requestCode,
          int resultCode,
          Intent data) {
    // A cancelled comment screen changes nothing. Otherwise the count is updated at once from the
    // returned extra, falling back to the current count, and then corrected by a server recount.
    if (resultCode != Activity.RESULT_CANCELED) {
      if (requestCode == REQUEST_WRITE_COMMENT) {
        // get the updated number of comments
        int commentNumber = data.getIntExtra(
                CommentActivity.COMMENT_COUNT,
                _am.getData().getCommentCount()
        );
        _am.getData().updateCommentCount(commentNumber);
        refreshCommentCount();

        // now we actually fetch the server to see if comment number is updated properly
        CloudServices.get().COMMENT.countCommentsA(
                _am.getData().getId(),
                new CloudEventListeners.OnCountedListener() {
                  @Override
                  public void onCounted(CloudSignals signal, int numberOfComments) {
                    // Only a successful recount overwrites the count. On any other signal the
                    // value from CommentActivity stays shown.
                    if (signal == CloudSignals.OK) {
                      // successfully updated
                      _am.getData().updateCommentCount(numberOfComments);
                      refreshCommentCount();
                    }
                  }
                }
        );
      }
    }
  }

  /**
   * Button text is the comment label followed by the count in parentheses, for example a count of
   * 12 gives the label then " (12)".
   */
  private void refreshCommentCount() {
    _btn_comment.setText(
            getString(R.string.comment) +
                    " (" + _am.getData().getCommentCount() + ")");
  }

  /**
   * Fills the author block and vote button. The local finals alias the cached fields and point at
   * the same views.
   */
  private void configUserInfo(ParcelableAnswer detail) {
    final Button button_vote = _btn_vote;
    final TextView text_nickname = _text_nickname;
    final TextView text_desc = _text_desc;
    final RoundedImageView img_profile = _img_profile;

    // set the placeholder and imageview behaviors
    img_profile.setDefaultImageResId(R.mipmap.default_avatar);
    img_profile.setErrorImageResId(R.mipmap.default_avatar);

    // set listener for the answer writer's user info
    img_profile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Anonymous answers keep the avatar inert, so their author's page is never opened.
        if (!_am.getData().isAnonymous()) {
          // if the answer is not created by anonymous, we allow user to check that user's page
          _um.onSelected(
                  new ParcelableUser(_am.getData().getUserID()),
                  AnswerDetailActivity.this);
        }
      }
    });

    // set user information depending on whether it is an
    // anonymous user
    if (detail.isAnonymous()) {
      text_nickname.setText(this.getString(R.string.anonymous_user));
      text_desc.setText("");
      // A null URL makes the image view fall back to the default avatar set above.
      img_profile.setImageUrl(null, AiApp.getVolley().getImageLoader());
    } else {
      text_nickname.setText(detail.getUserFullName());
      text_desc.setText(detail.getUserShortDescription());
      img_profile.setImageUrl(detail.getUserThumbnailUrl(),
              AiApp.getVolley().getImageLoader());
    }

    int score = detail.getScore();
    // number of votes
    button_vote.setText(NumberAbbreviator.format(score));
    button_vote.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startVote();
      }
    });
    // Voting stays disabled until the current user's vote is known. With no signed-in user or
    // hollow data the check never runs, and the button stays disabled until a later refresh with
    // full data.
    button_vote.setEnabled(false);

    AVUser user = AVUser.getCurrentUser();
    if (user != null && !detail.isHollow()) {
      VoteTask task = new VoteTask();
      VoteTask.Param param =
              task.new Param(
                      user.getObjectId(),
                      detail.getUserID(),
                      detail.getId(),
                      VoteTask.Target.ANSWER,
                      VoteTask.Action.CHECK,
                      detail.getQuestionID(),
                      _am.isStealth(),
                      new CloudEventListeners.OnActionCompleteListener() {
                        @Override
                        public void onComplete(CloudSignals signal) {
                          // Signals other than UP, DOWN and NOT_SET keep the previous _voteInit.
                          // The button is enabled in every case once the check answers.
                          switch (signal) {
                            case UP:
                              _voteInit = VoteDialog.VOTED_UP;
                              break;
                            case DOWN:
                              _voteInit = VoteDialog.VOTED_DOWN;
                              break;
                            case NOT_SET:
                              _voteInit = VoteDialog.NOT_VOTED;
                              break;
                          }
                          _btn_vote.setEnabled(true);
                          configVoteButton(_voteInit);
                        }
                      });
      task.execute(param);
    }

  }

  /**
   * Liked shows the checked like icon in dark text. Disliked and not voted show their icons in the
   * background colour, and other values leave the button as it is.
   */
  private void configVoteButton(int vote) {
    switch (vote) {
      case VoteDialog.VOTED_UP:
        _btn_vote.setCompoundDrawablesWithIntrinsicBounds(_like, null, null, null);
        _btn_vote.setTextColor(this.getResources().getColor(R.color.text_color_dark));
        break;
      case VoteDialog.VOTED_DOWN:
        _btn_vote.setCompoundDrawablesWithIntrinsicBounds(_dislike, null, null, null);
        _btn_vote.setTextColor(this.getResources().getColor(R.color.background_color));
        break;
      case VoteDialog.NOT_VOTED:
        _btn_vote.setCompoundDrawablesWithIntrinsicBounds(_default, null, null, null);
        _btn_vote.setTextColor(this.getResources().getColor(R.color.background_color));
        break;
    }
  }

  /**
   * Called when VoteDialog closes. The score is read again from the answer data that startVote
   * handed to the dialog, so the count reflects the vote just cast.
   */
  @Override
  public void onDismissed(int vote) {
    _voteInit = vote;
    configVoteButton(vote);
    _btn_vote.setText(NumberAbbreviator.format(_am.getData().getScore()));
  }

  /**
   * Reached only from the vote button, which configUserInfo enables only after a signed-in user's
   * vote check. The current _voteInit tells the dialog the starting state.
   */
  private void startVote() {
    ParcelableAnswer detail = _am.getData();
    AVUser user = AVUser.getCurrentUser();
    VoteDialog vd = new VoteDialog(this, user.getObjectId(),
            detail.getUserID(), detail.getId(),
            _voteInit, detail, detail.getQuestionID(),
            _am.isStealth());
    vd.setOnDialogDismissedListener(this);
    vd.show();
  }

  /**
   * Only the comment button is routed here. The question writer is read from getDataQ, which is
   * available because refresh enables this button only when question data exists.
   */
  @Override
  public void onClick(View v) {
    if (v instanceof Button) {
      if (v == _btn_comment) {
        Intent intent = new Intent(this, CommentActivity.class);
          intent.putExtra(
                  CommentActivity.COMMENT_TYPE,
                  Comment.CommentType.ANSWER_COMMENT.getValue());
        ParcelableAnswer detail = _am.getData();
        // data
        intent.putExtra(CommentActivity.QUESTION_ID, detail.getQuestionID());
        intent.putExtra(CommentActivity.ANSWER_ID, detail.getId());
        intent.putExtra(CommentActivity.ANSWER_WRITER_USER_ID, detail.getUserID());
        intent.putExtra(CommentActivity.QUESTION_WRITER_USER_ID, _am.getDataQ().getUserId());
        intent.putExtra(CommentActivity.COMMENT_COUNT, detail.getCommentCount());

        // stealth mode
        intent.putExtra(CommentActivity.CURRENT_USER_ANONYMOUS, _am.isStealth());
        startActivityForResult(intent, REQUEST_WRITE_COMMENT);
      }
    }
  }

  private void configToolbar() {
    refreshCommentCount();
    _btn_comment.setOnClickListener(this);
  }

  /**
   * The spacers are sized to the header and bottom toolbar so that content at the top and bottom
   * of the scroll view is not hidden under them. The listener removes itself on its first call, so
   * the sizes are set once per refresh after layout. The older removal method is used below Jelly
   * Bean, where the newer one is unavailable.
   */
  private void configScrollView(ParcelableAnswer detail) {
    scrollView.setScrollViewCallbacks(this);
    headerLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          headerLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          headerLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        dummySpaceTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerLinearLayout.getHeight()));
        dummySpaceBottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarBottom.getHeight()));
      }
    });

    TextView content = _text_content;
    TextView dateTextView = _text_date;

    updateContentTextView(detail);

    // The timestamp uses a fixed pattern and locale, so it reads the same on every device. For
    // example, a 14:05:09 edit shows as the edited label followed by a date and "14:05:09".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    // Hollow data has no dates, so the date line is left untouched. An answer modified after
    // creation shows the edited time, otherwise the posted time.
    if(!detail.isHollow()) {
      if (detail.getLastModified().after(detail.getCreatedAt())) {
        dateTextView.setText(this.getString(R.string.edited_at) + sdf.format(detail.getLastModified()));
      } else {
        dateTextView.setText(this.getString(R.string.posted_at) + sdf.format(detail.getCreatedAt()));
      }
    }
    // Tapping the content closes the font-size bar.
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideFontSizeSeekBar();
      }
    });
  }

  /**
   * Image spans are sized to the text width minus padding on both sides. The cast binds before the
   * multiplication, so a padding of 16.5 px becomes 16, and a 1080 px view gives 1080 − 32 = 1048
   * px.
   */
  private void updateContentTextView(final ParcelableAnswer detail) {
    final TextView contentTextView = _text_content;
    if (contentTextView.getWidth() == 0) {
      // Not laid out yet: the images are sized to the view's width, so wait for it.
      contentTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
          // Removing itself first keeps the listener from firing again on later layouts and
          // rebuilding the content each time.
          v.removeOnLayoutChangeListener(this);
          updateContentTextView(detail);
        }
      });
      return;
    }

    // LinkMovementMethod is what makes the ClickableSpans added below receive taps.
    contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    ContentSpannableString.createContentSpannableString(
            ContentSpannableString.insertNewlinesAroundImgTags(detail.getContent()),
            imageUrlMap,
            contentTextView.getWidth()
                - (int) getResources().getDimension(R.dimen.answer_detail_padding) * 2,
            getApplicationContext().getResources(),
            getContentResolver(),
            new ContentSpannableString.ContentSpannableStringCreatedListener() {
              @Override
              public void onCreated(ContentSpannableString sp, HashMap<String, String> map) {
                SpannableString spannableString = sp.getSpannableString();
                CustomImageSpan[] imageSpans =
                        spannableString.getSpans(0, spannableString.length(), CustomImageSpan.class);
                // Each image range also gets a ClickableSpan over the same start and end, so
                // tapping an image opens it in the preview with gray placeholder and error images
                // and an empty title.
                if (imageSpans != null) {
                  // make each image tappable to open it in the preview
                  for (CustomImageSpan imageSpan : imageSpans) {
                    final String imageUrl = imageSpan.getImageUrl();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                      @Override
                      public void onClick(View widget) {
                        AiLog.i(AnswerDetailActivity.this,
                                "tap to enlarge image " + imageUrl);
                        Intent intent = new Intent(AnswerDetailActivity.this, ImagePreviewActivity.class);
                        intent.putExtra(
                                ImagePreviewActivity.KEY_IMAGE_URL,
                                imageUrl);
                        intent.putExtra(
                                ImagePreviewActivity.KEY_DEFAULT_IMAGE_RES_ID,
                                R.mipmap.gray);
                        intent.putExtra(
                                ImagePreviewActivity.KEY_ERROR_IMAGE_RES_ID,
                                R.mipmap.gray
                        );
                        intent.putExtra(
                                ImagePreviewActivity.KEY_TITLE,
                                ""
                        );
                        startActivity(intent);
                      }
                    };
                    spannableString.setSpan(clickableSpan,
                            imageSpan.getStart(), imageSpan.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
                }
                // when the images are loaded,
                // the contentTextView must be re-set
                contentTextView.setText(spannableString);
              }
            }
    );

  }

  /**
   * A stored value outside the bar's range is clamped, so a saved 7 with a maximum of 3 becomes 3
   * and a negative value becomes 0. The listener is attached after setProgress, so restoring the
   * value on the first pass does not write it back to preferences.
   */
  private void configFontSizeSeekBar() {
    SeekBar fontSizeSeekBar = _seekBar;

    // restore the previous font size setting of user
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    int fontSizeSetting =
            sharedPref.getInt(
                    getString(R.string.pref_key_font_size),
                    getResources().getInteger(R.integer.pref_default_value_font_size));
    if (fontSizeSetting < 0) {
      fontSizeSetting = 0;
    } else if (fontSizeSetting > fontSizeSeekBar.getMax()) {
      fontSizeSetting = fontSizeSeekBar.getMax();
    }
    fontSizeSeekBar.setProgress(fontSizeSetting);
    fontSizeSeekBar.setOnSeekBarChangeListener(this);

    setAnswerContentTextSize(fontSizeSetting);
  }

  /**
   * Each change, from the user or from code, resizes the text immediately and saves the level with
   * a synchronous commit.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    AiLog.d(this, "seek bar progress " + progress);
    setAnswerContentTextSize(progress);
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefEditor = sharedPref.edit();
    prefEditor.putInt(getString(R.string.pref_key_font_size), progress);
    prefEditor.commit();
  }

  /**
   * Only levels 0 to 3 map to sizes. Any other value leaves the current text size unchanged.
   */
  private void setAnswerContentTextSize(int textSizeNum) {
    TextView content = _text_content;
    switch(textSizeNum) {
      case 0:
        content.setTextSize(this.getResources().getInteger(R.integer.text_size_0));
        break;
      case 1:
        content.setTextSize(this.getResources().getInteger(R.integer.text_size_1));
        break;
      case 2:
        content.setTextSize(this.getResources().getInteger(R.integer.text_size_2));
        break;
      case 3:
        content.setTextSize(this.getResources().getInteger(R.integer.text_size_3));
        break;
    }
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // nothing happens
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // nothing happens
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_answer_detail, menu);
    return true;
  }

  /**
   * Releases the progress dialog and all three managers after the framework's own teardown.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    _progressControl.destroy();
    _um.destroy();
    _qm.destroy();
    _am.destroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    boolean retValue;

    switch (id) {
      // Sharing is ignored for hollow data, which has no content to share yet. The item still
      // counts as handled.
      case R.id.action_share:
        if (!_am.getData().isHollow()) {
          AiLog.d(this, "Share answer.");
          showShare();
        }
        retValue = true;
        break;
      case R.id.action_report:
        AiLog.d(this, "Report answer.");
        startComplainActivity();
        retValue = true;
        break;
      case R.id.action_font_size:
        AiLog.d(this, "Adjust font size.");
        showFontSizeSeekBar();
        retValue = true;
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
    }
    return retValue;
  }

  private void showFontSizeSeekBar() {
    _view_fontSize.setVisibility(View.VISIBLE);
  }

  private void hideFontSizeSeekBar() {
    _view_fontSize.setVisibility(View.GONE);
  }

  private void startComplainActivity() {
    Intent intent = new Intent(this, ComplainActivity.class);
    intent.putExtra(ComplainActivity.COMPLAINT_TYPE, ComplainActivity.TYPE_REPORT_ANSWER);
    ParcelableAnswer detail = _am.getData();
    intent.putExtra(ComplainActivity.OBJECT_ID, detail.getId());
    intent.putExtra(ComplainActivity.CONTENT, detail.getContent());
    intent.putExtra(ComplainActivity.REPORTEE, detail.getUserID());
    startActivity(intent);
  }

  /**
   * Any scroll closes the font-size bar. The header and toolbar follow the finger only while
   * dragging, and ScrollUtils.getFloat clamps each offset to its range.
   */
  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    Log.i(TAG, "onScrollChanged " + Integer.toString(scrollY) + " " + Boolean.toString(firstScroll)+ " " + Boolean.toString(dragging));
    hideFontSizeSeekBar();
    if (dragging) {
      // On the first event of a drag, the base is reset only if the header is not fully hidden.
      // For example, with base 100, scroll 300 and question height 150, −(300 − 100) = −200 is
      // clamped to −150, hiding exactly the question text.
      if (firstScroll) {
        if (-fullQuestionTextView.getHeight() < headerLinearLayout.getTranslationY()) {
          headerBaseTranslationY = scrollY;
        }
      }
      float headerTranslationY = ScrollUtils.getFloat(-(scrollY - headerBaseTranslationY), -fullQuestionTextView.getHeight(), 0);
      Log.i(TAG, "headerTranslationY=" + headerTranslationY + " fullQuestionTextView.height=" + fullQuestionTextView.getHeight());
      headerLinearLayout.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(headerTranslationY);
      if (firstScroll) {
        // The bottom toolbar slides down by up to its own height. With base 100, scroll 180 and
        // toolbar height 120, it moves 80 px; at scroll 300, 200 clamps to 120 and the toolbar is
        // fully hidden.
        if (toolbarBottom.getHeight() > toolbarBottom.getTranslationY()) {
          toolbarBaseTranslationY = scrollY;
        }
      }
      float toolbarTranslationY = ScrollUtils.getFloat(scrollY - toolbarBaseTranslationY, 0, toolbarBottom.getHeight());
      Log.i(TAG, "toolbarTranslationY=" + toolbarTranslationY + " toolbarBottom.height=" + toolbarBottom.getHeight());
      toolbarBottom.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(toolbarTranslationY);
    }
  }

  @Override
  public void onDownMotionEvent() {
    Log.i(TAG, "onDownMotionEvent");
  }

  /**
   * On release, scrolling up past the question's height hides both bars and a shorter scroll
   * brings them back. Scrolling down always shows them.
   */
  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    if (scrollState == ScrollState.UP) {
      Log.i(TAG, "Scroll up");
      if (fullQuestionTextView.getHeight() <= scrollView.getCurrentScrollY()) {
        hideHeaderView();
        hideToolbar();
      } else {
        showHeaderView();
        showToolbar();
      }
    } else if (scrollState == ScrollState.DOWN) {
      Log.i(TAG, "Scroll down");
      showHeaderView();
      showToolbar();
    }
  }

  /**
   * Each show or hide method skips animating when the view already sits at its target offset. The
   * header hides by the question text's height, so the rest of the header stays visible.
   */
  private void showHeaderView() {
    if (headerLinearLayout.getTranslationY() != 0) {
      headerLinearLayout.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(0);
    }
  }

  private void hideHeaderView() {
    if (headerLinearLayout.getTranslationY() != -fullQuestionTextView.getHeight()) {
      headerLinearLayout.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(-fullQuestionTextView.getHeight());
    }
  }

  private void showToolbar() {
    if (toolbarBottom.getTranslationY() != 0) {
      toolbarBottom.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(0);
    }
  }

  private void hideToolbar() {
    if (toolbarBottom.getTranslationY() != toolbarBottom.getHeight()) {
      toolbarBottom.animate()
              .setDuration(ANIMATE_DURATION)
              .translationY(toolbarBottom.getHeight());
    }
  }

  /**
   * An updated question only replaces the displayed question text. Deletion is only logged.
   */
  @Override
  public void onUpdated(boolean deleted, ParcelableQuestion object) {
    if (deleted) {
      AiLog.wtf(this, "WADDAFAQ?!");
    } else {
      // only updated, replace the current question
      fullQuestionTextView.setText(object.getText());
    }
  }

  /**
   * Reports this screen's origin constant through the logistics listener interface.
   */
  @Override
  public int getOrigin() {
    return LogisticsManager.ORIGIN_ANSWER_DETAIL_ACTIVITY;
  }

  @Override
  public void onUpdated(boolean deleted, ParcelableUser object) {
    // nothing happens
  }

  /**
   * Only the first pair in the list is used, and the question is set before the answer.
   * fetchImages then ends in refresh, which draws the full data. NO_SUCH_OBJECT shows the
   * deleted-answer dialog, and any other signal leaves the screen as it is.
   */
  @Override
  public void onQAPairsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableQA> QAs) {
    if (signal == CloudSignals.OK) {
      // question and answer are successfully retrieved
      ParcelableQA qa = QAs.get(0);
      ParcelableQuestion pq = qa.getQ();
      ParcelableAnswer pa = qa.getA();
      _am.setQuestion(pq);
      _am.setData(pa);
      fetchImages();
    } else if (signal == CloudSignals.NO_SUCH_OBJECT) {
      // the answer has been deleted
      alertAnswerDeleted();
    }
  }

  /**
   * The dialog cannot be cancelled, so leaving always goes through its button, which reports
   * RESULT_DELETED. A notification origin goes to the main page and any other origin goes back.
   */
  private void alertAnswerDeleted() {
    new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_no_such_object)
            .setMessage(R.string.dialog_msg_no_such_a)
            .setCancelable(false)
            .setPositiveButton(
                    R.string.dialog_pos_no_such_object,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (_am.getOriginCode() == LogisticsManager.ORIGIN_NOTIFICATION) {
                          _am.backToMainPage(LogisticsManager.RESULT_DELETED);
                        } else {
                          _am.backToPrevious(LogisticsManager.RESULT_DELETED);
                        }
                      }
                    }
            )
            .show();
  }

  /**
   * The progress dialog stays up until the server creates a shareable page for the answer. Its id
   * is appended to the base page URL, and the share sheet is opened only on OK.
   */
  private void showShare() {
    _progressControl.show(
            R.string.dialog_title_preparing,
            R.string.inst_please_wait
    );
    CloudServices.get().QA.createAnswerPage(
            _am.getData().getId(),
            new CloudEventListeners.OnPageCreatedListener() {
              @Override
              public void onCreated(CloudSignals signal, String objectId) {
                _progressControl.dismiss();
                if (signal != CloudSignals.OK) {
                  Toast.makeText(
                          AnswerDetailActivity.this,
                          R.string.toast_internal_server_error,
                          Toast.LENGTH_SHORT
                  ).show();
                } else {
                  String url = AiAPIKeys.AIHU_PAGE_BASE_URL + objectId;
                  ShareSDK.initSDK(AnswerDetailActivity.this);
                  OnekeyShare oks = new OnekeyShare();
                  //关闭sso授权
                  oks.disableSSOWhenAuthorize();
                  oks.setTitle(_am.getDataQ().getText());
                  oks.setTitleUrl(url);
                  // Share text is the question and the answer, each stripped of img tags before
                  // being cut to 30 characters, followed by the URL, all joined by single spaces.
                  // Stripping first means tag markup does not use up the 30-character budget.
                  String text = StringUtil.ellipsizeString(
                          ContentSpannableString.removeAllImgTags(_am.getDataQ().getText()),
                          30
                  ) + " "
                          + StringUtil.ellipsizeString(
                          ContentSpannableString.removeAllImgTags(
                                  _am.getData().getContent()
                          ),
                          30
                  ) + " "
                          + url;
                  oks.setText(text);
                  oks.setUrl(url);
                  oks.setSite(getString(R.string.app_name));
                  oks.setSiteUrl(url);
                  oks.show(AnswerDetailActivity.this);
                }
              }
            }
    );
  }
}
