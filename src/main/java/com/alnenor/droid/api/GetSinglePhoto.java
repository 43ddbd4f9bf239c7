/*
 * Downloads one image on a background thread, decodes it, and hands the result to the thread that
 * built the object through a Handler. That handler shows the bitmap in the given ImageView and
 * runs the optional success or failure callback. When persistence is on, a successful bitmap is
 * also stored on the application object, and a failure clears the view. If a save path is set, the
 * decoded image is also written as a JPEG after success has been posted.
 */
package com.alnenor.droid.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetSinglePhoto extends Thread {

  private static final int MSG_SUCCESS = 100;
  private static final int MSG_FAIL = 101;
  private final Runnable mOnSuccess;
  private final Runnable mOnFail;
  private final ImageView mImageView;
  private final String mUrl;
  private final Handler mHandler;
  /**
   * Every constructor overwrites this initial value; Builder passes false unless setPersists is
   * called.
   */
  private boolean mPersistImg = true;
  private final String mSaveAs;

  /**
   * Fields left unset become null or false, so no callbacks, no persistence and no file save.
   */
  public static class Builder {

    ImageView imageView;
    String url;
    Runnable onSuccess;
    Runnable onFail;
    boolean persist;
    String saveAs;

    public Builder(ImageView imageView, String url) {
      this.imageView = imageView;
      this.url = url;
    }

    public Builder setOnSuccess(Runnable onSuccess) {
      this.onSuccess = onSuccess;
      return this;
    }

    public Builder setOnFail(Runnable onFail) {
      this.onFail = onFail;
      return this;
    }

    public Builder setPersists(boolean persists) {
      this.persist = persists;
      return this;
    }

    public Builder setSaveAs(String saveAs) {
      this.saveAs = saveAs;
      return this;
    }

    public GetSinglePhoto build() {
      return new GetSinglePhoto(
          imageView, url, onSuccess, onFail,
          persist, saveAs
      );
    }
  }

  public GetSinglePhoto(ImageView pImageView, String pUrl, Runnable onSuccess,
      Runnable onFail, boolean persistImg) {
    this(pImageView, pUrl, onSuccess, onFail, persistImg, null);
  }

  public GetSinglePhoto(ImageView pImageView, String pUrl, Runnable onSuccess,
      Runnable onFail) {
    this(pImageView, pUrl, onSuccess, onFail, false, null);
  }

  public GetSinglePhoto(
      ImageView pImageView, String pUrl, Runnable onSuccess, Runnable onFail,
      boolean persists, String saveAs) {

    mImageView = pImageView;
    mUrl = pUrl;
    mOnSuccess = onSuccess;
    mOnFail = onFail;
    mPersistImg = persists;
    mSaveAs = saveAs;
    // A Handler built with no Looper binds to the constructing thread's Looper, so construct on a
    // thread that has one, normally the UI thread; handleMessage then runs there and may touch the
    // view.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_SUCCESS:
            // With persistence on, the bitmap is also kept on the application object for later
            // screens.
            if (mPersistImg) {
              BarzApp.INSTANCE.setPoiPictureBitmap((Bitmap) msg.obj);
            }
            mImageView.setImageBitmap((Bitmap) msg.obj);
            if (mOnSuccess != null) {
              mOnSuccess.run();
            }
            break;
          case MSG_FAIL:
            // Only persisted images clear the view on failure; otherwise any previous image stays.
            if (mPersistImg) {
              mImageView.setImageBitmap(null);
            }
            if (mOnFail != null) {
              mOnFail.run();
            }
            break;
          default:
            break;
        }
      }
    };
  }

  public void run() {
    HttpGet request;
    boolean mSuccess = false;
    Bitmap bitmap = null;
    HttpEntity entity = null;
    try {
      request = new HttpGet(mUrl);
      HttpClient httpClient = new DefaultHttpClient();
      HttpParams httpParameters = httpClient.getParams();
      // Both the connect and read timeouts are 10 seconds, in milliseconds.
      int timeoutConexion = 10000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConexion);
      int timeoutSocket = 10000;
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
      HttpResponse response = httpClient.execute(request);
      // Buffering reads the whole body into memory before decoding.
      entity = new BufferedHttpEntity(response.getEntity());
      // decodeStream returns null for data that is not an image, which falls through to the
      // failure message in finally.
      bitmap = BitmapFactory.decodeStream(entity.getContent());
      if (bitmap != null) {
        // Success is posted before the optional save, so a save that throws still leaves mSuccess
        // true and no failure message is sent.
        Message.obtain(mHandler, MSG_SUCCESS, bitmap).sendToTarget();
        mSuccess = true;
        if (DataUtils.notEmpty(mSaveAs)) {
          L.p("Saving as.... " + mSaveAs);
          FileOutputStream mFileOut = new FileOutputStream(mSaveAs);
          // Quality 80 on a 0 to 100 scale.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 80, mFileOut);
          mFileOut.close();
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } finally {
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Any other outcome, including exceptions not caught above, posts failure, so exactly one
      // message reaches the handler per run.
      if (!mSuccess) {
        Message.obtain(mHandler, MSG_FAIL).sendToTarget();
      }
    }
  }
}
