/*
 * Turns both framework and support-library loader callbacks into one
 * OnSystemMessagesRetrievedListener call. createCallbacks, createSupportCallbacks and
 * createWrapper supply the callback objects and a SystemMessageLoaderWrapper. When a load
 * finishes, either callback variant casts the loader to its concrete type to read the signal. It
 * then routes the result through onLoadFinished, which adds the parameters from
 * getRetrieveParam().
 */
package com.selsadex.cloud.loaders;

import android.content.Context;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.avos.avoscloud.AVObject;

import java.util.List;

// This class implements LoaderCallbacks. In order to easily support V4,
// this class provides two interfaces. Clients can use either one to
// retrieve system message data asynchronously.
public class SystemMessageLoaderListener extends BaseLoaderListener<
  SystemMessageLoaderWrapper
  , List<ParcelableSystemMessage>
  , AVObject
  , SystemMessageLoader
  , SupportSystemMessageLoader> {
  public interface OnSystemMessagesRetrievedListener {
    void onSystemMessagesRetrieved(RetrieveParam parameterUsed, CloudSignals signal, List<ParcelableSystemMessage> systemMessages);
  }

  public SystemMessageLoaderListener(Context appContext, OnSystemMessagesRetrievedListener listener) {
    super(appContext);
    _listener = listener;
  }

  @Override
  public Callbacks createCallbacks() {
    return new _Callbacks();
  }

  @Override
  public SupportCallbacks createSupportCallbacks() {
    return new _SupportCallbacks();
  }

  @Override
  protected AVLoaderWrapperBase<List<ParcelableSystemMessage>, AVObject, SystemMessageLoader, SupportSystemMessageLoader> createWrapper() {
    return new SystemMessageLoaderWrapper(CONTEXT);
  }

  @Override
  protected void onLoadFinished(CloudSignals signal, List<ParcelableSystemMessage> data) {
    // Every finished load reaches the client here, whether it succeeded or failed. Data can be
    // null after a failure, so the signal is what tells a failure apart from an empty result.
    _listener.onSystemMessagesRetrieved(getRetrieveParam(), signal, data);
  }

  private OnSystemMessagesRetrievedListener _listener;

  private final class _Callbacks extends Callbacks {
    @Override
    public void onLoadFinished(android.content.Loader<List<ParcelableSystemMessage>> loader, List<ParcelableSystemMessage> data) {
      // The cast is needed because the signal is read from the concrete loader, not from
      // android.content.Loader.
      SystemMessageLoaderListener.this.onLoadFinished(((SystemMessageLoader) loader).getSignal(), data);
    }
  }

  private final class _SupportCallbacks extends SupportCallbacks {
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<ParcelableSystemMessage>> loader, List<ParcelableSystemMessage> data) {
      SystemMessageLoaderListener.this.onLoadFinished(((SupportSystemMessageLoader) loader).getSignal(), data);
    }
  }
}
