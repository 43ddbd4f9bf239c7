/*
 * Provides a view with play/pause, a seek bar and played/remaining time labels that plays a
 * place's first audio from a local file. If the file is not there yet, it downloads it first.
 * setSource must be called before playback, and the app StateType decides where the file lives:
 * the media directory for DUMP, otherwise the place's audio folder. Clicks drive a small state
 * machine: IDLE starts playback or a download, PLAYING pauses and PAUSED resumes. A shared static
 * handler delivers download completion and repeated timing updates to the player named in each
 * message, and destroy clears those messages.
 */
package com.alnenor.droid.ui;

import static com.alnenor.droid.data.DB.StateType.DOWNLOAD;
import static com.alnenor.droid.data.DB.StateType.DUMP;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.api.Flurry.FlurryEvent;
import com.alnenor.droid.data.BarzAudio;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.rest.DownloadFile;
import com.alnenor.droid.util.A;

import java.io.File;
import java.io.IOException;

/**
 * audio player that can handle playing audios that are stored either locally or
 * remotely
 * 
 */

public class BarzAudioPlayer extends FrameLayout implements OnClickListener {

	private MediaPlayer mPlayer;

	private TextView mPlayed;
	private TextView mRemaining;
	private ImageView mPlay;
	private ProgressBar mProgress;
	private SeekBar mSeeker;

	private BarzPlace mPlace;

	/**
	 * FETCHING_FILE has no click branch, so clicks during a download are ignored.
	 */
	private PlayerState mState = PlayerState.IDLE;
	/**
	 * Cleared by destroy; the IDLE branch starts playback only while this is true.
	 */
	private boolean mCanPlay = true;

	private enum PlayerState {
		IDLE, FETCHING_FILE, PLAYING, PAUSED
	}

	/**
	 * Used as a message code; updateSeeker reschedules itself with its own 300 ms delay.
	 */
	private static final int UPDATE_TIMING = 200;
	private static final int FILE_DOWNLOAD_SUCCESS = 100;
	private boolean mDestroy;

	/**
	 * Static and shared by all players. Each message must carry a HandlerResult whose caller is
	 * the target player, which is cast and then dispatched on.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HandlerResult r = (HandlerResult) msg.obj;
			BarzAudioPlayer bAp = (BarzAudioPlayer) r.caller;

			if (bAp.mDestroy) {
				// don't do anything, remove all callbacks
				this.removeMessages(FILE_DOWNLOAD_SUCCESS);
				this.removeMessages(UPDATE_TIMING);
			} else {
				switch (msg.what) {
				case FILE_DOWNLOAD_SUCCESS:
					bAp.handleFileDownloaded();
					break;
				case UPDATE_TIMING:
					bAp.updateSeeker();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * call this in onStop() or onDestroy()
	 */
	public void destroy() {
		mDestroy = true; // to ignore any further messages
		mCanPlay = false;
		// The handler is shared, so a null token removes pending messages for every player, not
		// just this one.
		mHandler.removeCallbacksAndMessages(null); // remove all messages and
													// callbacks
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void handleFileDownloaded() {
		mState = PlayerState.IDLE;
		mPlay.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);

		// Goes back into the IDLE branch, so playback starts without another click once the
		// downloaded file is found.
		onPlayClicked();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	private void setAudioSource() {
		try {
			// Any earlier player is released first, so only one native player is held.
			release();
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(getAudioFullFilename(mAppState, mPlace));
			mPlayer.prepare();

			// MediaPlayer durations are in milliseconds; dividing by 1000 makes the seek bar units
			// whole seconds.
			setTiming(mPlayer.getDuration() / 1000);
			mSeeker.setProgress(0);
			mSeeker.setMax(mPlayer.getDuration() / 1000);
		} catch (IllegalArgumentException e) {
			// After any of these failures mPlayer is null, and onPlayClicked checks for that
			// before starting.
			e.printStackTrace();
			release();
			mPlayer = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			release();
			mPlayer = null;
		} catch (IOException e) {
			e.printStackTrace();
			release();
			mPlayer = null;
		}
	}

	/**
	 * Takes the remaining seconds. For example, duration 185 and position 65 give 120, shown as
	 * -2:00, and played = 185 - 120 = 65, shown as 1:05.
	 */
	private void setTiming(int seconds) {
		int minutes = seconds / 60;
		int partSeconds = seconds % 60;

		String min = String.valueOf(minutes);
		String sec = partSeconds < 10 ? ("0" + String.valueOf(partSeconds)) : String.valueOf(partSeconds);
		mRemaining.setText(String.format("-%s:%s", min, sec));

		int seeked = mSeeker.getMax() - seconds;
		// At zero seconds played, the seek bar and the played label are left unchanged.
		if (seeked > 0) {
			mSeeker.setProgress(seeked);

			int minutesSeeked = seeked / 60;
			int partialSeeked = seeked % 60;

			String minPlayed = String.valueOf(minutesSeeked);
			String partPlayed = partialSeeked < 10 ? ("0" + String.valueOf(partialSeeked)) : String.valueOf(partialSeeked);

			mPlayed.setText(String.format("%s:%s", minPlayed, partPlayed));
		}
	}

	private void updateSeeker() {
		if (!mDestroy) {
			// do this again and again!
			setTiming((mPlayer.getDuration() / 1000) - (mPlayer.getCurrentPosition() / 1000));
			Message callback = Message.obtain(mHandler, UPDATE_TIMING, HandlerResult.make(this, null));
			// Keeps repeating every 300 ms, also while paused, until mDestroy is set.
			mHandler.sendMessageDelayed(callback, 300);
		}
	}

	public BarzAudioPlayer(Context context) {
		super(context);
		// no controls are inflated when created from code
	}

	public BarzAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);

		setup();
	}

	private void setup() {
		// inflate layout that has the audio controls
		RelativeLayout controls = (RelativeLayout) View.inflate(getContext(), R.layout._audio_player, null);

		mPlayed = (TextView) A.fromId(controls, R.id.played);
		mRemaining = (TextView) A.fromId(controls, R.id.remaining);
		mPlay = (ImageView) A.fromId(controls, R.id.play);
		mProgress = (ProgressBar) A.fromId(controls, R.id.progress);
		mSeeker = (SeekBar) A.fromId(controls, R.id.seeker);

		mPlay.setOnClickListener(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		controls.setLayoutParams(params);
		addView(controls);

		// set up seeker callback so the audio also seeks
		mSeeker.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Seek bar progress is in seconds, so it is scaled to milliseconds for seekTo.
					mPlayer.seekTo(progress * 1000);
				} // else it is probably from code setting it
			}
		});
	}

	private StateType mAppState;

	public void setSource(BarzPlace place, StateType type) {
		mPlace = place;
		mAppState = type;

		// A fresh player exists even without a local file; setAudioSource replaces it when the
		// file is present.
		mPlayer = new MediaPlayer();
		if (hasLocalFile()) {
			setAudioSource();
		}
	}

	/**
	 * For DUMP the result is the media directory followed by audio-<type>-<id>-<url file name>.
	 * Otherwise it is the place's DOWNLOAD audio folder followed by the URL file name.
	 */
	public static String getAudioFullFilename(StateType type, BarzPlace place) {
		String directory = "";
		if (type == DUMP) {
			directory = DataUtils.getMediaDirectory();
		} else {
			directory = DataUtils.getAudiosFolder(DOWNLOAD, place);
		}
		return directory + getAudioFilename(type, place);
	}

	public static String getAudioFilename(StateType type, BarzPlace place) {
		// Only the place's first audio is used, so the place must have at least one audio.
		return type == DUMP ? "audio-" + place.getType() + "-" + place.getId() + "-" + DataUtils.getFileNameFromUrl(((BarzAudio) place.getAudios().get(0)).audioUrl)
				: DataUtils.getFileNameFromUrl(((BarzAudio) place.getAudios().get(0)).audioUrl);
	}

	private boolean hasLocalFile() {

		// either app state is DUMP and therefore local files are in the media
		// folder
		// OR
		// app state is DOWNLOAD and therefore audios will be in a directory for
		// that city
		String directory = "";
		if (mAppState == DUMP) {
			directory = DataUtils.getMediaDirectory();
		} else {
			directory = DataUtils.getAudiosFolder(DOWNLOAD, mPlace);
		}
		File audioFile = new File(directory, getAudioFilename(mAppState, mPlace));
		return audioFile.exists();
	}

	private void onPlayClicked() {
		// depending on state, start or stop, etc
		switch (mState) {
		case IDLE:
			// there is no local file, so we have to fetch it from the network
			if (!hasLocalFile()) {
				mState = PlayerState.FETCHING_FILE;
				mPlay.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				// mHandler handles FILE_DOWNLOAD_SUCCESS by calling handleFileDownloaded, which
				// resets the state to IDLE and plays.
				DownloadFile.download(((BarzAudio) mPlace.getAudios().get(0)).audioUrl, getAudioFullFilename(mAppState, mPlace), mHandler, this);
			} else {
				if (mCanPlay) {
					setAudioSource();
					if (mPlayer == null) {
						// Preparing failed, so the state stays IDLE and a later click tries again.
						break;
					}

					mPlayer.start();
					mState = PlayerState.PLAYING;
					mPlay.setImageResource(R.drawable._pause);
					updateSeeker();

					// The logged filename keeps the leading separator, so a path ending in
					// /audio-x.mp3 logs /audio-x.mp3.
					Flurry.INSTANCE
							.newEvent(FlurryEvent.barz_audio_play)
							.setParam(
									"filename",
									getAudioFullFilename(mAppState, mPlace).substring(
											getAudioFullFilename(mAppState, mPlace).lastIndexOf(File.separatorChar))).fire();
				}
			}
			break;
		case PLAYING:
			mPlayer.pause();
			mState = PlayerState.PAUSED;
			mPlay.setImageResource(R.drawable.play_button);
			break;
		case PAUSED:
			mPlayer.start();
			mState = PlayerState.PLAYING;
			mPlay.setImageResource(R.drawable._pause);
			break;
		default:
			break;
		}
	}

	public void pause() {
		// Reuses the click toggle, which moves PLAYING to PAUSED; in any other state nothing
		// happens.
		if (mPlayer != null && mState == PlayerState.PLAYING && mPlayer.isPlaying()) {
			onPlayClicked();
		}
	}

	public void onClick(View v) {
		final int vId = v.getId();
		if (R.id.play == vId) {
			onPlayClicked();
		}
	}

	public void stop() {
		if (mPlayer != null && mState == PlayerState.PLAYING && mPlayer.isPlaying()) {
			// Stops and returns to IDLE, so a later click prepares the source again.
			mPlayer.stop();
			mState = PlayerState.IDLE;
			mPlay.setImageResource(R.drawable.play_button);
		}
	}
}
