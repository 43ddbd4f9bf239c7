package com.alnenor.droid.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alnenor.droid.R;

/**
 * Plays videoUri in the VideoView R.id.video_view under rootView. onPause remembers the position
 * and onResume continues from it; the end of the video is reported to onCompletion.
 */
public abstract class MovieViewControl {

	private final VideoView mVideoView;
	private int mPosition;

	public MovieViewControl(View rootView, Context context, Uri videoUri) {
		mVideoView = (VideoView) rootView.findViewById(R.id.video_view);
		// rootView must hold R.id.video_view, or this line throws NullPointerException.
		mVideoView.setMediaController(new MediaController(context));
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Called once playback reaches the end of the video.
				MovieViewControl.this.onCompletion();
			}
		});
		mVideoView.setVideoURI(videoUri);
	}

	public abstract void onCompletion();

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	public int getDuration() {
		return mVideoView.getDuration();
	}

	public void onPause() {
		// The position is read before pausing. For example, pausing at 12000 ms makes onResume
		// seek to 12000 ms.
		mPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
	}

	public void onResume() {
		// mPosition starts at 0, so an onResume with no earlier onPause plays from the start.
		mVideoView.seekTo(mPosition);
		mVideoView.start();
	}
}
