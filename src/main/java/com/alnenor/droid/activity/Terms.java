/*
 * Shows a bundled asset file in a title-less dialog with a WebView that has JavaScript disabled,
 * plus accept and decline buttons. Both buttons act only when a listener has been set. Accept
 * dismisses the dialog and then calls onAccepted, while decline only dismisses. An empty asset
 * path makes the dialog dismiss itself during creation.
 */
package com.alnenor.droid.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;

public class Terms extends Dialog {
    public static interface OnAcceptedListener {
        public void onAccepted();
    }

    private OnAcceptedListener mListener;
    private String mAssetPath;
    public WebView mWebView;

    /**
     * Only stores the path; loading happens in onCreate, which runs when the dialog is first
     * shown.
     */
    public Terms(Context context, String assetPath) {
        super(context);
        mAssetPath = assetPath;
    }

    public void setOnAcceptedListener(OnAcceptedListener listener) {
        mListener = listener;
    }

    /**
     * Terms is a Dialog, not an Activity, so it is shown directly rather than through an intent.
     */
    public static void showUrl(Context context, String assetPath) {
        new Terms(context, assetPath).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (DataUtils.notEmpty(mAssetPath)) {
            // The WebView is built on the application context from BarzApp.INSTANCE, not on the
            // dialog's context.
            mWebView = new WebView(BarzApp.INSTANCE);

            // The layout must be set before the A.fromId lookups, since the wrapper and both
            // buttons come from it.
            setContentView(R.layout.___acc_terms);
            
            FrameLayout layout = (FrameLayout) A.fromId(this, R.id.webwrapper);
            
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.loadUrl("file:///android_asset/" + mAssetPath);

            layout.addView(mWebView);

            A.fromId(this, R.id.accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Dismisses before notifying, so the listener runs with the dialog already
                        // closing.
                        Terms.this.dismiss();
                        mListener.onAccepted();
                    }
                }
            });

            A.fromId(this, R.id.decline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Terms.this.dismiss();
                    }
                }
            });
        } else {
            dismiss();
        }
    }
}
