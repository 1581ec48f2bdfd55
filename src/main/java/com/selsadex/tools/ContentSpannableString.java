/*
 * Converts text with inline image tags of the form [img id="..."] into three display forms: plain
 * text with the tags stripped plus a length that counts each tag as one, text with newlines forced
 * around tags, and a SpannableString whose tag ranges are drawn as images. All three scanners walk
 * the text the same way. Each finds the prefix from the current offset, then the suffix after it,
 * takes the text between them as the image ID, and resumes after the suffix; a prefix with no
 * suffix stays ordinary text. Image loads report back through a shared status map, and the
 * listeners fire once, after the scan and every pending load have ended.
 */
package com.selsadex.tools;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentSpannableString  {
    // QA may contain at most 5 images
    public static final int QA_IMAGE_MAX_COUNT = 5;
    // each image ID is a 11 char long string
    public static final int IMAGE_ID_LENGTH = 11;

    /**
     * The span text handed out by getSpannableString; image load callbacks may still change its
     * spans after this object is built.
     */
    private SpannableString spannableString = null;
    private String content = null;
    private Map<String, String> imageUrlMap = null;
    /**
     * Every offset in the scanners is derived from the lengths of these two strings, 9 and 2
     * characters, so editing either one shifts all tag positions and IDs.
     */
    private static final String CONTENT_IMG_TAG_PREFIX = "[img id=\"";
    private static final String CONTENT_IMG_TAG_SUFFIX = "\"]";

    /**
     * Stores the three references as given, without parsing; the wrappers built by the loader
     * share one SpannableString.
     */
    public ContentSpannableString(SpannableString spannableString,
                                  String contentWithImgTags,
                                  Map<String, String> imageUrlMap) {
        this.spannableString = spannableString;
        this.content = contentWithImgTags;
        this.imageUrlMap = imageUrlMap;
    }

    public SpannableString getSpannableString() {
        return spannableString;
    }

    /**
     * Builds the tag the scanners recognise, for example ID abc gives [img id="abc"]; the ID is
     * inserted as is, so an ID that contains the suffix would end the tag early.
     */
    public static String generateImgTag(String imageId) {
        return CONTENT_IMG_TAG_PREFIX + imageId + CONTENT_IMG_TAG_SUFFIX;
    }

    /*
        Remove all image ID tags in the original content.
        Call parseContent instead and store the result whenever possible.
     */
    public static String removeAllImgTags(String contentWithImgTags) {
        // Runs a full parse and keeps only the text; content made only of tags returns the fixed
        // placeholder label rather than an empty string, and null or empty input comes back
        // unchanged.
        return (String)parseContent(contentWithImgTags).get("contentWithoutImgTags");
    }

    /*
        Get the length of content.
        Each character is counted as 1 and each image is counted as 1.
     */
    public static int getContentLength(String contentWithImgTags) {
        // For ab[img id="x"]c the result is 4: two characters, one image and one character.
        return (int)parseContent(contentWithImgTags).get("length");
    }

    /*
        Parse original content
        @param contentWithImgTags: original content
        @return a HashMap that contains following key-value pairs:
        "contentWithoutImgTags" -> String
        "length" -> Int
     */
    public static HashMap<String, Object> parseContent(String contentWithImgTags) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Null or empty input is returned as it is with length 0; the placeholder label below is
        // not applied in this case.
        if (StringUtil.isNullOrEmpty(contentWithImgTags)) {
            result.put("contentWithoutImgTags", contentWithImgTags);
            result.put("length", 0);
            return result;
        }

        int normalStringStartIdx = 0;
        int length = 0;

        StringBuilder contentWithOutImgTagsStringBuilder = new StringBuilder();

        do {
            // Trace for ab[img id="x"]c: the prefix is found at 2, so ab is appended and length
            // becomes 2; the suffix is at 12, so the next start is 14 and length is 3; then no
            // prefix remains, c is appended and length ends at 4.
            int imgTagPrefixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_PREFIX, normalStringStartIdx);
            if (imgTagPrefixIdx == -1) {
                // this is not image tag but normal content
                // keep appending until both the prefix and suffix of image tag have been found.
                contentWithOutImgTagsStringBuilder.append(contentWithImgTags.substring(normalStringStartIdx));
                length += contentWithImgTags.length() - normalStringStartIdx;
                break;
            } else {
                // this maybe a image tag but we won't know until we find both prefix and suffix
                contentWithOutImgTagsStringBuilder.append(contentWithImgTags.substring(normalStringStartIdx, imgTagPrefixIdx));
                length += imgTagPrefixIdx - normalStringStartIdx;
            }

            // The search starts past the prefix, so the ID is exactly the characters between the
            // two markers; [img id=""] counts as a tag with an empty ID.
            int imgTagSuffixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_SUFFIX, imgTagPrefixIdx + CONTENT_IMG_TAG_PREFIX.length());
            if (imgTagSuffixIdx == -1) {
                // there is no suffix and this 'image tag' is actual content
                contentWithOutImgTagsStringBuilder.append(contentWithImgTags.substring(imgTagPrefixIdx));
                length += contentWithImgTags.length() - imgTagPrefixIdx;
                break;
            }

            // image tag found, okay to start next substring from here
            normalStringStartIdx = imgTagSuffixIdx + CONTENT_IMG_TAG_SUFFIX.length();
            // A complete tag adds exactly 1 whatever the length of its ID, and its characters are
            // not appended.
            ++length;

        } while (normalStringStartIdx < contentWithImgTags.length());

        String contentWithOutImgTags = contentWithOutImgTagsStringBuilder.toString();
        if (StringUtil.isNullOrEmpty(contentWithOutImgTags)) {
            // When stripping leaves nothing, as for content made only of tags, the fixed
            // placeholder label is used instead; length still counts the tags.
            contentWithOutImgTags = "[图片]";
        }
        result.put("contentWithoutImgTags", contentWithOutImgTags);
        result.put("length", length);
        return result;
    }

    /*
        Add newline character around img tags in raw content if there isn't any.
     */
    public static String insertNewlinesAroundImgTags(String contentWithImgTags) {
        // Null or empty input is returned unchanged.
        if (StringUtil.isNullOrEmpty(contentWithImgTags)) {
            return contentWithImgTags;
        }

        int normalStringStartIdx = 0;
        StringBuilder contentWithNewLineStringBuilder = new StringBuilder();

        do {
            int imgTagPrefixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_PREFIX, normalStringStartIdx);
            if (imgTagPrefixIdx == -1) {
                contentWithNewLineStringBuilder.append(contentWithImgTags.substring(normalStringStartIdx));
                break;
            } else {
                contentWithNewLineStringBuilder.append(contentWithImgTags.substring(normalStringStartIdx, imgTagPrefixIdx));
            }

            // insert new line in the front
            if (imgTagPrefixIdx > 0) {
                String charBeforePrefix = contentWithImgTags.substring(imgTagPrefixIdx - 1, imgTagPrefixIdx);
                // The test reads the original text, not the builder, so between two adjacent tags
                // both the trailing newline of the first tag and this leading one are added,
                // giving two.
                if (!charBeforePrefix.equals("\n")) {
                    contentWithNewLineStringBuilder.append("\n");
                }
            }

            int imgTagSuffixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_SUFFIX, imgTagPrefixIdx + CONTENT_IMG_TAG_PREFIX.length());
            if (imgTagSuffixIdx == -1) {
                contentWithNewLineStringBuilder.append(contentWithImgTags.substring(imgTagPrefixIdx));
                break;
            }

            // insert new line in the back if necessary, e.g.
            // blaaa[img id="180727111248001"]blabla
            normalStringStartIdx = imgTagSuffixIdx + CONTENT_IMG_TAG_SUFFIX.length();
            // The whole tag is copied verbatim; newlines are only ever appended around it.
            contentWithNewLineStringBuilder.append(contentWithImgTags.substring(imgTagPrefixIdx, normalStringStartIdx));
            // A trailing newline is added only when some character follows the tag. A tag at the
            // end gets none.
            if (normalStringStartIdx < contentWithImgTags.length()) {
                String charAfterSuffix = contentWithImgTags.substring(normalStringStartIdx, normalStringStartIdx + 1);
                if (!charAfterSuffix.equals("\n")) {
                    contentWithNewLineStringBuilder.append("\n");
                }
            }
        } while (normalStringStartIdx < contentWithImgTags.length());

        return contentWithNewLineStringBuilder.toString();
    }

    /*
        Scan the the original content and call the listener when found all images.
     */
    public static void findAllImageIdsInContent(final String contentWithImgTags, final ImageIdsFoundListener imageIdsFoundListener) {
        // With an empty URL map every ID is unknown, so all IDs are collected in order of
        // appearance with repeats kept, no span is set and no load starts, and the listener is
        // called before this method returns.
        contentSpannableStringImpl(contentWithImgTags, new HashMap<String, String>(), 0, null, null, true, imageIdsFoundListener, null);
    }

    /*
        Return a ContentSpannableString asynchronously and call
        the ContentSpannableStringCreatedListener when finished
     */
    public static ContentSpannableString createContentSpannableString(
            final String contentWithImgTags,
            final HashMap<String, String> imageUrlMap,
            final int imageDisplayWidth,
            final Resources resources,
            final ContentResolver contentResolver,
            final ContentSpannableStringCreatedListener contentSpannableStringCreatedListener) {
        // Returns at once with gray placeholders over each tag. Loads then swap in images on the
        // same SpannableString, and the listener receives a new wrapper around it once every
        // started load has reported success or failure. Tags whose ID has no URL keep their
        // placeholder.
        return contentSpannableStringImpl(contentWithImgTags, imageUrlMap, imageDisplayWidth,
                resources, contentResolver, false, null, contentSpannableStringCreatedListener);
    }

    final private static ContentSpannableString contentSpannableStringImpl(final String contentWithImgTags,
                                                                           final HashMap<String, String> imageUrlMap,
                                                                           final int imageDisplayWidth,
                                                                           final Resources resources,
                                                                           final ContentResolver contentResolver,
                                                                           final boolean doNotIncludeImageSpan,
                                                                           final ImageIdsFoundListener imageIdsFoundListener,
                                                                           final ContentSpannableStringCreatedListener contentSpannableStringCreatedListener) {
        // Shared by this scan and the load callbacks, which can run after this method returns:
        // imageToLoad holds the pending IDs, loopDone marks the end of the scan, and finished
        // marks that the listeners have been called.
        final HashMap<String, Object> status = new HashMap<String, Object>();
        HashMap<String, String> imageToLoad = new HashMap<String, String>();
        status.put("imageToLoad", imageToLoad);

        if (StringUtil.isNullOrEmpty(contentWithImgTags)) {
            status.put("loopDone", true);
            // Empty input completes at once: the created listener gets an empty SpannableString
            // and the ID listener gets an empty list.
            tryCallbackInMainThread(status, contentWithImgTags, imageUrlMap, new SpannableString(""), new ArrayList<String>(), imageIdsFoundListener, contentSpannableStringCreatedListener);
            return new ContentSpannableString(new SpannableString(""), contentWithImgTags, imageUrlMap);
        }

        final SpannableString spannableString = new SpannableString(contentWithImgTags);

        int normalStringStartIdx = 0;
        final ArrayList<String> imageIds = new ArrayList<String>();

        do {
            int imgTagPrefixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_PREFIX, normalStringStartIdx);
            // No further prefix, so the rest of the text stays plain.
            if (imgTagPrefixIdx == -1) {
                break;
            }

            int imgTagSuffixIdx = contentWithImgTags.indexOf(CONTENT_IMG_TAG_SUFFIX, imgTagPrefixIdx + CONTENT_IMG_TAG_PREFIX.length());
            // An unclosed prefix ends the scan, leaving it and everything after it as plain text.
            if (imgTagSuffixIdx == -1) {
                break;
            }

            // The ID is the raw text between prefix and suffix and is looked up in the map exactly
            // as it appears.
            final String imageId = contentWithImgTags.substring(imgTagPrefixIdx + CONTENT_IMG_TAG_PREFIX.length(), imgTagSuffixIdx);
            final String imageUrl = imageUrlMap.get(imageId);

            final int start = imgTagPrefixIdx;
            final int end = imgTagSuffixIdx + CONTENT_IMG_TAG_SUFFIX.length();

            if (!doNotIncludeImageSpan) {
                // placeholder shown until the image has been loaded
                Drawable d = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.mipmap.gray));
                d.setBounds(0, 0, imageDisplayWidth, imageDisplayWidth / 2);
                ImageSpan placeHolderImageSpan = new ImageSpan(d);
                spannableString.setSpan(placeHolderImageSpan,
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // IDs with no URL are reported to the ID listener in order of appearance, and their
            // placeholder stays.
            if (imageUrl == null) {
                // no url known for this image id
                imageIds.add(imageId);

            } else if (doNotIncludeImageSpan) {
                // only image ids are collected, nothing to load
            } else {
                // The ID is registered before loading starts because the local decode below
                // reports back synchronously; registering it afterwards would leave the ID pending
                // forever. The map is keyed by ID, so a repeated ID counts once.
                imageToLoad.put(imageId, imageId);
                // load the drawable from the uri
                Uri imageUri = Uri.parse(imageUrl);
                if (imageUri.getScheme().equals("http") || imageUri.getScheme().equals("https")) {
                    // The request goes to the URL plus a fixed query suffix, while the span keeps
                    // the plain imageUrl.
                    final String thumbnailImageUrl = imageUrl + "?imageView2/2/w/320";
                    ImageLoader imageLoader = AiApp.getVolley().getImageLoader();
                    imageLoader.get(thumbnailImageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // A response without a bitmap is ignored and the ID stays pending;
                            // Volley's ImageLoader delivers such a response immediately when the
                            // image is not cached, then calls again once it arrives.
                            if (response.getBitmap() != null) {
                                // Removes the placeholder and any earlier image over this tag, so
                                // only the new span is drawn.
                                ImageSpan[] imageSpans = spannableString.getSpans(start, end, ImageSpan.class);
                                if (imageSpans != null && imageSpans.length > 0) {
                                    for (ImageSpan imageSpan : imageSpans) {
                                        spannableString.removeSpan(imageSpan);
                                    }
                                }

                                Drawable d = new BitmapDrawable(resources, response.getBitmap());

                                // Fits the display width and keeps the aspect ratio: a 320x240
                                // bitmap at width 640 gives scale 2.0 and bounds of 640x480; the
                                // int cast truncates the height.
                                float scale = ((float) imageDisplayWidth) / d.getIntrinsicWidth();
                                int desiredWidth = imageDisplayWidth;
                                int desiredHeight = (int) (d.getIntrinsicHeight() * scale);
                                AiLog.i("ContentSpannableString", "Loaded image " + thumbnailImageUrl + " isImmediate:" + Boolean.toString(isImmediate) + " size:" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "->" + desiredWidth + "x" + desiredHeight);
                                d.setBounds(0, 0, desiredWidth, desiredHeight);
                                CustomImageSpan customImageSpan = new CustomImageSpan(d, start, end, imageId, imageUrl);
                                spannableString.setSpan(customImageSpan,
                                        start,
                                        end,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Marks this ID done; completion fires here only if the scan has
                                // ended and no other ID is pending.
                                tryCallbackAndRemoveImageIdsInMainThread(status, imageId, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AiLog.e("ContentSpannableString", "Failed to load image - " + error.toString());
                            // A failure also counts as done, so a failed image does not hold back
                            // the listener; its placeholder stays.
                            tryCallbackAndRemoveImageIdsInMainThread(status, imageId, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);
                        }
                    });
                } else {
                    // Non-http(s) URIs are decoded right here, with the display width passed for
                    // both bounds. This callback therefore runs during the scan, sees loopDone
                    // unset and only clears the pending ID.
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUrl(contentResolver,
                            imageUri,
                            imageDisplayWidth, imageDisplayWidth);
                    if (bitmap != null) {
                        ImageSpan[] imageSpans = spannableString.getSpans(start, end, ImageSpan.class);
                        if (imageSpans != null && imageSpans.length > 0) {
                            for (ImageSpan imageSpan : imageSpans) {
                                spannableString.removeSpan(imageSpan);
                            }
                        }

                        Drawable d = new BitmapDrawable(resources, bitmap);

                        float scale = ((float) imageDisplayWidth) / d.getIntrinsicWidth();
                        int desiredWidth = imageDisplayWidth;
                        int desiredHeight = (int) (d.getIntrinsicHeight() * scale);
                        AiLog.i("ContentSpannableString", "Loaded image " + imageUrl + " size:" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "->" + desiredWidth + "x" + desiredHeight);
                        d.setBounds(0, 0, desiredWidth, desiredHeight);
                        CustomImageSpan customImageSpan = new CustomImageSpan(d, start, end, imageId, imageUrl);
                        spannableString.setSpan(customImageSpan,
                                start,
                                end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tryCallbackAndRemoveImageIdsInMainThread(status, imageId, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);
                    } else {
                        AiLog.e("ContentSpannableString", "Failed to load image - bitmap is null");
                        // A null bitmap is treated like a finished load, so completion is not held
                        // back.
                        tryCallbackAndRemoveImageIdsInMainThread(status, imageId, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);
                    }
                }
            }

            // next loop start
            normalStringStartIdx = imgTagSuffixIdx + CONTENT_IMG_TAG_SUFFIX.length();
        } while (normalStringStartIdx < contentWithImgTags.length());

        // Set only after every tag has been visited, so callbacks that run during the scan cannot
        // fire completion early.
        status.put("loopDone", true);
        // Fires now when no network load is pending; otherwise the last load callback fires it.
        tryCallbackInMainThread(status, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);

        // This wrapper can be returned before network images arrive; it shares its SpannableString
        // with the wrapper later given to the listener.
        return new ContentSpannableString(spannableString, contentWithImgTags, imageUrlMap);
    }

    private static void tryCallbackInMainThread(HashMap<String, Object> status,
                                                String contentWithImgTags,
                                                HashMap<String, String> imageUrlMap,
                                                SpannableString spannableString,
                                                List<String> imageIds,
                                                final ImageIdsFoundListener imageIdsFoundListener,
                                                final ContentSpannableStringCreatedListener contentSpannableStringCreatedListener) {
        // A null ID removes nothing and only re-checks completion.
        tryCallbackAndRemoveImageIdsInMainThread(status, null, contentWithImgTags, imageUrlMap, spannableString, imageIds, imageIdsFoundListener, contentSpannableStringCreatedListener);
    }

    /*
        Check the status of image loading and call the listener when finished.
     */
    private static void tryCallbackAndRemoveImageIdsInMainThread(HashMap<String, Object> status,
                                                                 String imgId,
                                                                 String contentWithImgTags,
                                                                 HashMap<String, String> imageUrlMap,
                                                                 SpannableString spannableString,
                                                                 List<String> imageIds,
                                                                 final ImageIdsFoundListener imageIdsFoundListener,
                                                                 final ContentSpannableStringCreatedListener contentSpannableStringCreatedListener) {
        // The finished flag makes the listeners fire at most once for each call to
        // contentSpannableStringImpl.
        if (status.containsKey("finished") && (boolean)status.get("finished")) {
            return;
        }
        if (imgId != null) {
            HashMap<String, String> imageToLoad = (HashMap<String, String>)status.get("imageToLoad");
            imageToLoad.remove(imgId);
        }
        HashMap<String, String> imageToLoad = (HashMap<String, String>)status.get("imageToLoad");

        // Completion needs both the scan to be over and no IDs to be pending.
        if (status.containsKey("loopDone") && (boolean)status.get("loopDone") && imageToLoad.isEmpty()) {
            status.put("finished", true);

            if (contentSpannableStringCreatedListener != null) {
                ContentSpannableString contentSpannableString = new ContentSpannableString(spannableString, contentWithImgTags, imageUrlMap);
                // The listener gets a fresh wrapper around the shared SpannableString; when both
                // listeners are set, this one is called before the ID listener.
                contentSpannableStringCreatedListener.onCreated(contentSpannableString, imageUrlMap);
            }

            if (imageIdsFoundListener != null) {
                imageIdsFoundListener.onFound(imageIds);
            }
        }
    }

    /**
     * Receives the IDs that had no URL in the map; through findAllImageIdsInContent, that means
     * the ID of every tag.
     */
    public static interface ImageIdsFoundListener {
        void onFound(List<String> imageIds);
    }

    public static interface ContentSpannableStringCreatedListener {
        void onCreated(ContentSpannableString contentSpannableString, HashMap<String, String> imageUrlMap);
    }
}
