/*
 * Uploads, reads, deletes and refreshes the user's avatar through the grid's avatar channel, and
 * reports each result to listeners. An upload takes two steps: the channel first supplies an
 * upload link, then the file is sent to that link as a multipart POST through OkHttp. The readable
 * link is built from the channel's cached avatar and a value from the settings channel. Joining
 * the channel (onJoin) triggers a fetch that replaces the locally stored avatar. Results go to
 * both subscriber sets, except the fetch's error paths, which notify only the internal set.
 */
package com.galvevik.vera.grid;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galvevik.vera.grid.avatar.Avatar;
import com.galvevik.vera.grid.avatar.AvatarMapper;
import com.galvevik.vera.grid.avatar.AvatarProvider;
import com.galvevik.vera.grid.avatar.AvatarProviderCallback;
import com.galvevik.vera.grid.avatar.AvatarUpdateListener;
import com.galvevik.vera.grid.avatar.IAvatarManager;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.channel.AvatarEvent;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.channel.impl.AvatarChannel;
import com.galvevik.vera.grid.channel.impl.SettingsChannel;
import com.galvevik.vera.grid.configuration.Configuration;
import com.galvevik.vera.grid.configuration.Endpoint;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.OkHttpClientProvider;
import com.galvevik.vera.grid.settings.SettingsState;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AvatarManager extends GridConnectedManager<AvatarUpdateListener, AvatarEvent> implements IAvatarManager, ChannelStackListener {

  /**
   * Form-data field name under which uploadAvatarImage posts the image file.
   */
  private static final String AVATAR = "avatar";
  private final String tag = "AvatarManager";

  @Override
  public void uploadAvatar(final File avatarFile) {
    Log.d(tag, "uploadAvatar() called");

    // A null file is reported as an error to both subscriber sets before the channel is contacted.
    if (avatarFile == null) {
      notifyObservers(AvatarEvent.AVATAR_ERROR);
      notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
      return;
    }

    AvatarChannel avatarChannel = grid.getAvatarChannelInternal();
    // The channel's Avatar supplies only the target URL; the file itself is sent later by
    // uploadAvatarImage.
    avatarChannel.getUploadAvatar(new AvatarProviderCallback() {
      @Override
      public void onSuccess(Avatar avatar) {
        uploadAvatarImage(avatarFile, avatar.getUploadLink());
      }

      @Override
      public void onError() {
        notifyObservers(AvatarEvent.AVATAR_ERROR);
        notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
      }
    });
  }

  @Override
  public String getPersonalAvatarLink() {
    Log.d(tag, "getPersonalAvatarLink() called");

    AvatarChannel avatarChannel = grid.getAvatarChannelInternal();
    if (avatarChannel == null) {
      return null;
    }

    Avatar avatar = avatarChannel.getAvatar();
    if (avatar == null) {
      return null;
    }

    String downloadLink = avatar.getDownloadLink();
    if (TextUtils.isEmpty(downloadLink)) {
      return null;
    }

    SettingsChannel settingsChannel = grid.getSettingsChannelInternal();
    if (settingsChannel == null) {
      return null;
    }

    SettingsState settingsState = settingsChannel.getSettingsState();
    if (settingsState == null) {
      return null;
    }

    String value = settingsState.getValue(SettingsState.AVATAR);
    if (!TextUtils.isEmpty(value)) {
      // Plain concatenation with no separator added, e.g. download link "D/" and setting value
      // "v1" give "D/v1".
      String avatarLink = downloadLink + value;
      Log.d(tag, "Avatar link value:" + avatarLink);
      return avatarLink;
    } else {
      return null;
    }
  }

  @Override
  public void deleteAvatar() {
    Log.d(tag, "deleteAvatar() called");

    AvatarChannel avatarChannel = grid.getAvatarChannelInternal();
    // Success is reported as AVATAR_DELETE and failure as AVATAR_ERROR, each to both subscriber
    // sets.
    avatarChannel.deleteAvatar(new Callback() {
      @Override
      public void onSuccess() {
        notifyObservers(AvatarEvent.AVATAR_DELETE);
        notifyInternalObservers(AvatarEvent.AVATAR_DELETE);
      }

      @Override
      public void onError() {
        notifyObservers(AvatarEvent.AVATAR_ERROR);
        notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
      }
    });
  }

  private void uploadAvatarImage(File file, String url) {
    Log.d(tag, "uploadAvatarImage() called with: file = [" + file + "], url = [" + url + "]");

    // The configuration maps the upload URL to an Endpoint; without it the upload stops with an
    // error before any request is built.
    Configuration configuration = GridProvider.INSTANCE.getConfiguration();
    Endpoint endpoint = null;
    if (configuration == null) {
      Log.e(tag, "No Grid configuration available");
      notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
      notifyObservers(AvatarEvent.AVATAR_ERROR);
      return;
    } else {
      endpoint = configuration.getEndpoint(url);
    }

    // The client is obtained for the endpoint matched to this URL, so the upload uses that
    // endpoint's client rather than a shared default.
    OkHttpClient client = OkHttpClientProvider.INSTANCE.obtain(endpoint);

    // The MIME type comes from the file's extension; when none is known, the media type stays null
    // and the part is created with no content type.
    String type = getMimeType(Uri.fromFile(file).toString());
    MediaType mediaType = type == null ? null : MediaType.parse(type);

    RequestBody requestBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(AVATAR, file.getName(), RequestBody.create(mediaType, file))
        .build();

    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();
    Call call = client.newCall(request);

    // The request runs asynchronously, so these callbacks and the listener notifications they
    // trigger run on OkHttp's background thread, not the caller's.
    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.d(tag, "uploadAvatarImage exception thrown: ", e);
        notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
        notifyObservers(AvatarEvent.AVATAR_ERROR);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Any non-2xx status counts as a rejected upload and is reported as AVATAR_ERROR.
        if (response.isSuccessful()) {
          Log.d(tag, "successful upload, response = [" + response + "]");
          notifyInternalObservers(AvatarEvent.AVATAR_UPLOAD);
          notifyObservers(AvatarEvent.AVATAR_UPLOAD);
        } else {
          Log.e(tag, "upload rejected, response = [" + response + "]");
          notifyInternalObservers(AvatarEvent.AVATAR_ERROR);
          notifyObservers(AvatarEvent.AVATAR_ERROR);
        }

        // The body is never read, but it is closed so the connection is released.
        if (response.body() != null) {
          response.body().close();
        }
      }
    });
  }

  @Override
  protected void notifyObservers(AvatarEvent event, Object... data) {
    for (AvatarUpdateListener listener : mSubscriberList) {
      if (event.getEvent() == AvatarEvent.AVATAR_UPLOAD.getEvent()) {
        listener.onAvatarUploaded();
      } else if (event.getEvent() == AvatarEvent.AVATAR_DOWNLOAD.getEvent()) {
        listener.onAvatarDownloaded();
      } else if (event.getEvent() == AvatarEvent.AVATAR_DELETE.getEvent()) {
        listener.onAvatarDeleted();
      } else {
        listener.onError();
      }
    }
  }

  @Override
  protected void notifyInternalObservers(AvatarEvent event, Object... data) {
    for (AvatarUpdateListener listener : mSubscriberInternalList) {
      if (event.getEvent() == AvatarEvent.AVATAR_UPLOAD.getEvent()) {
        listener.onAvatarUploaded();
      } else if (event.getEvent() == AvatarEvent.AVATAR_DOWNLOAD.getEvent()) {
        listener.onAvatarDownloaded();
      } else if (event.getEvent() == AvatarEvent.AVATAR_DELETE.getEvent()) {
        listener.onAvatarDeleted();
      } else {
        listener.onError();
      }
    }
  }

  /**
   * Works from the file URI's extension, e.g. a file named photo.jpg gives "jpg" and then
   * "image/jpeg". A name without a recognised extension yields null.
   */
  private String getMimeType(String url) {
    String type = null;

    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    return type;
  }


  /**
   * On success, the avatar provider's stored avatar is deleted first and then replaced by one
   * mapped from the reply payload, so the provider holds only the latest avatar. The DOWNLOAD
   * event goes to both sets only after the insert succeeds.
   */
  private void fetchAvatar() {
    grid.getAvatarChannelInternal().push("get_avatar_download_link", AvatarMapper.mapAvatarDownloadLink(), new EnvelopeCallback() {
      @Override
      public void onSuccess(final Envelope envelope) {
        AvatarProvider.INSTANCE.deleteAvatar(new AvatarProviderCallback() {
          @Override
          public void onSuccess(Avatar avatar) {
            // Built from the envelope payload captured above; the Avatar passed to the delete
            // callback is ignored.
            Avatar updateAvatar = AvatarMapper.mapDownloadEnvelopeToAvatar(null, envelope.getPayload());

            AvatarProvider.INSTANCE.insertAvatar(updateAvatar, new AvatarProviderCallback() {
              @Override
              public void onSuccess(Avatar avatar) {
                notifyInternalObservers(AvatarEvent.AVATAR_DOWNLOAD);
                notifyObservers(AvatarEvent.AVATAR_DOWNLOAD);
              }

              @Override
              public void onError() {
                // The insert failure goes only to internal listeners, with a client-error
                // GridError as data, and is also logged as a non-fatal.
                notifyInternalObservers(AvatarEvent.AVATAR_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11002"));
                LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar", new IllegalStateException("Avatar download failed."));
              }
            });
          }

          @Override
          public void onError() {
            Log.e(tag, "onError: check, should never error");
            // A failed delete stops the refresh, so nothing is inserted and the previously stored
            // state is left as the provider has it.
            notifyInternalObservers(AvatarEvent.AVATAR_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11002"));
          }
        });
      }

      @Override
      public void onError(GridError error) {
        Log.e(tag, "onError: " + error);
        // A transport or grid failure is tagged as a server error and also logged as a non-fatal.
        notifyInternalObservers(AvatarEvent.AVATAR_ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "11002"));
        LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar", new IllegalStateException("Avatar download failed."));
      }

      @Override
      public void onError(Envelope envelope) {
        // When the server replies with an error envelope, that envelope is turned into the error
        // data passed to internal listeners.
        notifyInternalObservers(AvatarEvent.AVATAR_ERROR, ErrorBuilder.transform(envelope));
        LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar", new IllegalStateException("Avatar download failed."));
      }
    });
  }

  @Override
  public void onError(GridError error) {

  }

  @Override
  public void onJoin(Envelope envelope) {
    fetchAvatar();
  }
}
