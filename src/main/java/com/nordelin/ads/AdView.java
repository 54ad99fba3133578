/*
 * Plays one VAST video ad in a FrameLayout, with an end-credit image or text panel and close,
 * replay and sound buttons layered over a VideoView. A listener supplies the configuration,
 * background color and control size, and hears about playing, clicks, mute changes, completion,
 * close and failure. startAd sets the media URL; the VideoView then calls onPrepared, which
 * applies sound, seeks, fills the credits and starts a loop that posts a tick every 100 ms to the
 * Handler's thread. Each tick checks on-screen position to pause or resume and sends VAST progress
 * events. reset stops the loop and clears the configuration, so startAd must load a new one before
 * the playback methods that read it.
 */
package com.nordelin.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetImageViewBitmapTask;
import com.nordelin.common.Log;
import com.nordelin.common.VideoView;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Strings;
import com.nordelin.common.util.Views;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

@TargetApi(14)
public class AdView extends FrameLayout implements VideoView.VideoViewListener {
	/**
	 * Tick loop shared by every play of this view: onPrepared starts it and reset stops it.
	 */
	final private Runner videoLoop = new Runner(this);
	private Context mContext;
	private AdViewListener mAdManager;

	/**
	 * The viewability seen by the last tick; only a change from this value triggers onInView or
	 * onOutView.
	 */
	private boolean mIsViewable;
	/**
	 * Set once playback passes the skip offset, so the close button and click listeners are
	 * installed only once per play; reset clears it.
	 */
	private boolean mWasThroughSkipOffset;
	/**
	 * Kept across reset so hideEndCredits can bring back the sound button that matches the current
	 * volume.
	 */
	private boolean mSoundEnabled;

	private AdConfiguration mAdConfiguration;
	private ImageView mCloseButton;
	private ImageView mReplayButton;
	private ImageView mSoundOffButton;
	private ImageView mSoundOnButton;

	private TextView mLinkText;
	private TextView mTitle;
	private TextView mSubTitle;

	private RelativeLayout mEndCreditTextLayout;
	private ImageView mEndCreditImage;
	private VideoView mVideoView;

	/**
	 * The super call runs, then construction is rejected; a view needs an AdViewListener to work.
	 */
	public AdView(Context context) {
		super(context);
		throw new AndroidRuntimeException("Default constructor cannot use.");
	}

	/**
	 * Builds no child views and sets no manager, since initWithAttrs does nothing.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initWithAttrs(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initWithAttrs(context, attrs);
	}

	/**
	 * Builds the child views first, because startAd writes the media URL into the VideoView. If
	 * the manager is not ready yet, a later startAd call is needed.
	 */
	public AdView(AdViewListener manager, Context context) {
		super(context);
		mContext = context;
		mAdManager = manager;
		init();
		if (mAdManager.isReady()) {
			startAd();
		}
	}

	public void play() {
		hideEndCredits();

		// Only starts a stopped video. A position above 0 means playback was paused, so the VAST
		// ad gets a resume event before start.
		if (mVideoView != null && !mVideoView.isPlaying()) {
			if (mVideoView.getCurrentPosition() > 0) {
				mAdConfiguration.getVastAd().resume();
			}
			mVideoView.start();
			if(mAdManager != null){
				mAdManager.onPlaying();
			}
		}
	}

	public void pause() {
		// Does nothing unless playing, so exactly one VAST pause event is sent per real pause.
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
			mAdConfiguration.getVastAd().pause();
		}
	}

	/**
	 * Stops the video and the tick loop, detaches from the parent, then tells the manager.
	 */
	public void close() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		reset();
		Views.removeFromParent(this);
		mAdManager.onClose();
	}

	public void startAd() {
		Log.d(toString() + ": startAd");
		// A non-null configuration means an ad is already loaded, so repeat calls are ignored
		// until reset clears it. Any exception while fetching the configuration or the URL goes to
		// failed as UNSPECIFIED.
		if (mAdManager.isReady() && mAdConfiguration == null) {
			try {
				mAdConfiguration = mAdManager.getAdConfiguration();
				mVideoView.setVideoURL(mAdConfiguration.getVastAd().getBestMediaFileUrl());

			} catch (Exception e) {
				failed(ErrorCode.UNSPECIFIED, e);
			}
		}
	}

	public void unmute() {
		// Shows the sound-off button, which mutes when tapped, and sets full volume on both
		// channels.
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setVisibility(View.VISIBLE);
		mVideoView.setVolume(1, 1);
		mAdConfiguration.getVastAd().unmute();
		mAdManager.onUnmute();
		mSoundEnabled = true;
	}

	public void mute() {
		// The mirror of unmute: the sound-on button appears and both channels go to zero.
		mSoundOnButton.setVisibility(View.VISIBLE);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		mVideoView.setVolume(0, 0);
		mAdConfiguration.getVastAd().mute();
		mAdManager.onMute();
		mSoundEnabled = false;
	}

	public void onScreenOff() {
		reset();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		Log.d(AdView.this.toString() + ": onWindowVisibilityChanged:" + visibility);
		super.onWindowVisibilityChanged(visibility);
		// A view built by the XML constructors has no manager and no child views to start or reset.
		if (mAdManager == null) {
			return;
		}
		if (visibility == View.VISIBLE) {
			mAdManager.onAdViewVisible();
		} else {
			// Any value other than VISIBLE, such as INVISIBLE or GONE, stops playback and clears
			// the ad before the manager hears about it.
			reset();
			mAdManager.onAdViewInvisible();
		}
	}

	// //////////////////////////// UI setup ////////////////////////////

	private void init() {
		// Children are added in z-order: the video at the bottom, then the credit image, the text
		// panel at the bottom edge and the four buttons on top. The replay and both sound buttons
		// share the bottom-start corner, so only one of them is shown at a time.
		mIsViewable = false;
		mWasThroughSkipOffset = false;

		this.setBackgroundColor(mAdManager.getBackgroundColor());

		mVideoView = new VideoView(mContext);
		mVideoView.setVideoViewListener(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		this.addView(mVideoView, layoutParams);

		mEndCreditImage = new ImageView(mContext);
		mEndCreditImage.setVisibility(INVISIBLE);
		mEndCreditImage.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView(mEndCreditImage, lp);

		final float scale = mContext.getResources().getDisplayMetrics().density;
		// 5 dp in pixels, rounded down; at density 2.0 this gives 10 px, and the text panel gets
		// 20 px above its title.
		final int paddingSize = (int) Math.floor(5 * scale);

		mEndCreditTextLayout = new RelativeLayout(mContext);
		mEndCreditTextLayout.setPadding(paddingSize, paddingSize * 2, paddingSize, paddingSize);
		mEndCreditTextLayout.setVisibility(INVISIBLE);
		LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tlp.gravity = Gravity.BOTTOM;
		this.addView(mEndCreditTextLayout, tlp);

		mTitle = new TextView(mContext);
		// The RelativeLayout rules below refer to sibling ids, so each text view gets an id from a
		// random int.
		mTitle.setId(new SecureRandom().nextInt());
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(12);
		mTitle.setVisibility(INVISIBLE);
		RelativeLayout.LayoutParams tl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mEndCreditTextLayout.addView(mTitle, tl);

		mSubTitle = new TextView(mContext);
		mSubTitle.setId(new SecureRandom().nextInt());
		mSubTitle.setTextColor(Color.WHITE);
		mSubTitle.setTextSize(10);
		mSubTitle.setPadding(0, 0, 0, paddingSize);
		mSubTitle.setVisibility(INVISIBLE);
		RelativeLayout.LayoutParams stl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Stacks the text: the subtitle sits under the title, and the link text sits under the
		// subtitle at the right edge.
		stl.addRule(RelativeLayout.BELOW, mTitle.getId());
		mEndCreditTextLayout.addView(mSubTitle, stl);

		mLinkText = new TextView(mContext);
		mLinkText.setId(new SecureRandom().nextInt());
		mLinkText.setTextColor(Color.WHITE);
		mLinkText.setBackgroundColor(Color.argb(128, 0, 0, 0));
		mLinkText.setTextSize(12);
		mLinkText.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		mLinkText.setGravity(Gravity.CENTER);
		mLinkText.setVisibility(INVISIBLE);
		RelativeLayout.LayoutParams ltl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ltl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ltl.addRule(RelativeLayout.BELOW, mSubTitle.getId());
		mEndCreditTextLayout.addView(mLinkText, ltl);

		// A size in dp; createImageButton adds 5 dp and converts it to pixels.
		int baseControlSize = mAdManager.getBaseControlSize();

		mCloseButton = createImageButton(baseControlSize, baseControlSize, Gravity.TOP | Gravity.END, Const.IMAGE_CLOSE_BUTTON_URL);
		mCloseButton.setVisibility(View.INVISIBLE);
		mCloseButton.setOnClickListener(new OnCloseListener());
		this.addView(mCloseButton);

		mReplayButton = createImageButton(baseControlSize, baseControlSize, Gravity.BOTTOM | Gravity.START, Const.IMAGE_REPLAY_BUTTON_URL);
		mReplayButton.setVisibility(View.INVISIBLE);
		mReplayButton.setOnClickListener(new OnReplayListener());
		this.addView(mReplayButton);

		mSoundOffButton = createImageButton(baseControlSize, baseControlSize, Gravity.BOTTOM | Gravity.START, Const.IMAGE_SOUND_OFF_BUTTON_URL);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setOnClickListener(new OnSoundOffListener());
		this.addView(mSoundOffButton);

		mSoundOnButton = createImageButton(baseControlSize, baseControlSize, Gravity.BOTTOM | Gravity.START, Const.IMAGE_SOUND_ON_BUTTON_URL);
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOnButton.setOnClickListener(new OnSoundOnListener());
		this.addView(mSoundOnButton);

	}

	private void initWithAttrs(Context context, AttributeSet attributeSet) {
		// none
	}

	private void failed(final ErrorCode error, final Throwable e) {
		// Logs, stops and clears the ad before notifying the manager, so a later startAd can load
		// a new configuration.
		Log.e(error, e);
		reset();
		mAdManager.onFailedToPlayAd(error);
	}

	private void reset() {
		Log.d(AdView.this.toString() + ": reset");
		// The loop is stopped first so that ticks still queued see running as false and skip the
		// cleared configuration. The click listeners removed here come back only when a new play
		// passes the skip offset; the child views and the sound flag stay.
		videoLoop.stop();
		mVideoView.stopPlayback();
		mVideoView.setOnClickListener(null);
		mLinkText.setOnClickListener(null);
		mIsViewable = false;
		mWasThroughSkipOffset = false;
		
		mAdConfiguration = null;
	}
	

	private class OnReplayListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(AdView.this.toString() + ": onClick");
			replay();
		}
	}

	private class OnCloseListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(AdView.this.toString() + ": onClick");
			close();
		}
	}

	private class OnSoundOffListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(AdView.this.toString() + ": onClick");
			mute();
		}
	}

	private class OnSoundOnListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(AdView.this.toString() + ": onClick");
			unmute();
		}
	}

	private class OnClickToFullscreenAdListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Sends click tracking and stores the current position with setSeekTo. onPrepared
			// later reads it through getSeekTo and seeks there. The manager then handles the
			// switch.
			Log.d(AdView.this.toString() + ": onClick");
			if (view.equals(mVideoView)) {
				mAdConfiguration.getVastAd().click();
				mAdConfiguration.getVastAd().setSeekTo(mVideoView.getCurrentPosition());
				mAdManager.onClickToFullscreen();
			}
		}
	}

	private class OnClickAdListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Set on both the video and the link text. It sends click tracking and opens the
			// click-through only while the manager is ready.
			if (view.equals(mVideoView) || view.equals(mLinkText)) {
				Log.d(AdView.this.toString() + ": onClick");
				if (mAdManager.isReady()) {
					mAdConfiguration.getVastAd().click();
					mAdConfiguration.getVastAd().clickThrough(mContext);
					mAdManager.onClick();
				}
			}
		}
	}

	private void onTimeUpdate() {
		// Runs once per tick. The skip check comes first; after it, the else-if chain sends at
		// most one VAST progress event per tick. For example, with duration 20000 and position
		// 5500 the ratio is 0.275. Once start has fired, the first quartile goes out on this tick,
		// and the midpoint waits until the position passes 10000.
		if (mVideoView != null && mVideoView.isPlaying()) {
			float duration = mVideoView.getDuration();
			float totalPlayed = mVideoView.getCurrentPosition();
			float percentageOfCurrentTime = totalPlayed / duration;

			if (!mWasThroughSkipOffset && totalPlayed > mAdConfiguration.getVastAd().getSkipOffset()) {
				onThroughSkipOffset();
			}

			if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.START)
					&& totalPlayed > 1000) {
				mAdConfiguration.getVastAd().impressions();
				mAdConfiguration.getVastAd().start();
			} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.FIRST_QUARTILE)
					&& percentageOfCurrentTime > 0.25) {
				mAdConfiguration.getVastAd().firstQuartile();
			} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.MIDPOINT)
					&& percentageOfCurrentTime > 0.5) {
				mAdConfiguration.getVastAd().midpoint();
			} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.THIRD_QUARTILE)
					&& percentageOfCurrentTime > 0.75) {
				mAdConfiguration.getVastAd().thirdQuartile();
			}
		}
	}

	private void onInView() {
		mIsViewable = true;
		// Playback resumes only while compareStateNext(COMPLETE) holds, the same test onCompletion
		// uses before sending complete. The inView event is sent either way.
		if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
			play();
		}
		mAdConfiguration.getVastAd().inView();
	}

	private void onOutView() {
		// Pauses before the flag and the outView event are updated.
		pause();
		mIsViewable = false;
		mAdConfiguration.getVastAd().outView();
	}

	private void onThroughSkipOffset() {
		// A placement skip offset of -1 or lower keeps the close button hidden. Until this method
		// runs, taps on the video and link text do nothing, because they have no listener yet.
		if (mAdConfiguration.getPlacementInfo().getSkipOffset() > -1) {
			showCloseButton();
		}

		if (mAdConfiguration.getVastAd().isFullscreenEnabled()) {
			mVideoView.setOnClickListener(new OnClickToFullscreenAdListener());
		} else {
			mVideoView.setOnClickListener(new OnClickAdListener());
		}

		mLinkText.setOnClickListener(new OnClickAdListener());

		mWasThroughSkipOffset = true;
	}

	private void replay() {
		// Only acts while stopped. It seeks to 0, hides the credits and starts the video again.
		if (mVideoView != null && !mVideoView.isPlaying()) {
			// Rewinds both the video and the ad's VAST event state before playing again.
			mVideoView.seekTo(0);
			mAdConfiguration.getVastAd().rewind();
			hideEndCredits();
			play();
		}
	}

	private void showEndCredits() {
		// Shows replay and hides both sound buttons. When an image URL is set the image is shown;
		// otherwise the text panel is, matching what onPrepared prepared.
		mReplayButton.setVisibility(View.VISIBLE);
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		if (mAdConfiguration.getVastAd() != null) {
			if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getEndCreditImageUrl())) {
				mEndCreditImage.setVisibility(View.VISIBLE);
			} else {
				mEndCreditTextLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideEndCredits() {
		mReplayButton.setVisibility(View.INVISIBLE);
		if (mEndCreditImage != null) {
			mEndCreditImage.setVisibility(View.INVISIBLE);
		}
		if (mEndCreditTextLayout != null) {
			mEndCreditTextLayout.setVisibility(View.INVISIBLE);
		}

		// Restores exactly one sound button: sound-off while sound is on, sound-on while muted.
		if (mSoundEnabled) {
			mSoundOffButton.setVisibility(View.VISIBLE);
		} else {
			mSoundOnButton.setVisibility(View.VISIBLE);
		}
	}

	private void showCloseButton() {
		mCloseButton.setVisibility(View.VISIBLE);
	}

	/**
	 * A background thread that only posts work; every view and ad call in a tick runs on the
	 * Handler's thread. The Handler is created by the first start call, which comes from
	 * onPrepared.
	 */
	private class Runner implements Runnable {
		/**
		 * The current loop thread. stop nulls it, so the running loop fails its identity check and
		 * the next start creates a new thread.
		 */
		private volatile Thread thread = null;
		private Handler handler = null;
		volatile boolean running = false;

		private WeakReference<AdView> self;

		public Runner(AdView adView) {
			this.self = new WeakReference<AdView>(adView);
		}

		public void start() {
			if (thread == null) {
				thread = new Thread(this);
			}
			if (handler == null) {
				handler = new Handler();
			}
			// Set before the thread starts, or its loop may test it first and end at once.
			running = true;
			try {
				// Starting a thread that was already started throws; the exception is swallowed
				// and the existing loop keeps running.
				thread.start();
			} catch (IllegalThreadStateException e) {
			}
		}

		public void stop() {
			// Does not interrupt the thread; the loop sees the flag after at most one 100 ms
			// sleep.
			running = false;
			thread = null;
		}

		public void run() {

			// Each pass posts one tick to the handler thread and then sleeps 100 ms. The loop ends
			// once stopped, once a later start has replaced this thread, or once the AdView has been
			// collected.
			while (running && thread == Thread.currentThread()) {
				final AdView adView = self.get();
				if (adView != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A tick still queued when the loop was stopped (reset) does nothing.
							if (running && adView != null && adView.mAdManager.isReady()) {
								boolean isViewable = getViewability();

								// Acts only when viewability changes, so onInView and onOutView
								// fire once per transition rather than on every tick.
								if (isViewable != mIsViewable && isViewable) {
									onInView();
								} else if (isViewable != mIsViewable && !isViewable) {
									onOutView();
								}
								onTimeUpdate();
							}
						}
					});

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else {
					stop();
					break;
				}
			}

		}
	}

	/**
	 * Treats the view as viewable when its window is visible and its center lies strictly inside
	 * the device screen, using its location in the window.
	 */
	private boolean getViewability() {
		boolean isViewable = false;
		if (getWindowVisibility() == VISIBLE) {
			int windowPositionY = this.getTop(); // Get Current Position Y
			int windowPositionX = this.getLeft(); // Get Current Position X
			int[] xyCoordinates = new int[] { windowPositionY, windowPositionX }; // Create
																					// new
																					// array
																					// with
																					// this
																					// results
			this.getLocationInWindow(xyCoordinates);// Get Screen
													// Location
			windowPositionX = xyCoordinates[0]; // Update the coordinate values
												// with the location in the window
			windowPositionY = xyCoordinates[1];

			Point dim = DeviceUtils.getDeviceDimensions(mContext);
			int deviceScreenWidth = dim.x;
			int deviceScreenHeight = dim.y;

			int measuredHeight = getHeight();
			int measuredWidth = getWidth();

			isViewable = true;
			// For example, on a 1080x1920 screen a 600 px tall view at y = -350 has its center at
			// -50, so it is not viewable; at y = -250 the center is at 50, so it is.
			if ((measuredHeight / 2) + windowPositionY <= 0 || (measuredWidth / 2) + windowPositionX <= 0 || ((measuredHeight / 2) + windowPositionY) >= deviceScreenHeight || ((measuredWidth / 2) + windowPositionX) >= deviceScreenWidth) {
				isViewable = false;
			}
		}
		return isViewable;
	}

	private ImageView createImageButton(int width, int height, int gravity, String resUrl) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// A dp size plus 5 dp, converted to pixels and truncated. For example, 30 at density 1.5
		// gives 35 × 1.5 = 52 px, with 7 px of padding.
		int newWidth = (int) ((width + 5) * metrics.density);
		int newHeight = (int) ((height + 5) * metrics.density);
		int paddingPixels = (int) Math.floor(5 * metrics.density);

		ImageView imageView = new ImageView(mContext);
		imageView.setAlpha(Const.CONTROL_UI_OPACITY);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
		LayoutParams lp = new LayoutParams(newWidth, newHeight);
		lp.gravity = gravity;
		imageView.setLayoutParams(lp);
		// The image is loaded in the background by a task that is given the view, so the button
		// shows nothing until the task finishes.
		AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(imageView), resUrl);
		return imageView;
	}

	/**
	 * Applies the placement's sound setting, seeks to any position stored by a fullscreen click,
	 * fills the credits, then starts the tick loop that drives viewability and progress events.
	 */
	@Override
	public void onPrepared() {
		Log.d(AdView.this.toString() + ": onPreapared");
		if (mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
			unmute();
		} else {
			mute();
		}
		mVideoView.seekTo(mAdConfiguration.getVastAd().getSeekTo());

		// A non-empty image URL skips filling in the title, advertiser and link text.
		if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getEndCreditImageUrl())) {
			AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(this.mEndCreditImage), mAdConfiguration.getVastAd().getEndCreditImageUrl());
		} else {

			if (mAdConfiguration.getVastAd().isAdTitleEnabled()) {
				// Title and advertiser appear over a gradient that runs from transparent to about
				// 70% black (alpha 178 of 255) toward the bottom.
				int[] colors = { Color.TRANSPARENT, Color.argb(178, 0, 0, 0) };
				GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				Views.setBackground(mEndCreditTextLayout, gradient);
				
				mTitle.setText(mAdConfiguration.getVastAd().getAdTitle());
				mTitle.setVisibility(View.VISIBLE);

				mSubTitle.setText(mAdConfiguration.getVastAd().getAdvertiser());
				mSubTitle.setVisibility(View.VISIBLE);
			}

			// The link text does not depend on the title flag; it shows whenever the ad has link
			// text.
			if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getLinkText())) {
				mLinkText.setText(mAdConfiguration.getVastAd().getLinkText());
				mLinkText.setVisibility(View.VISIBLE);
			}

		}

		videoLoop.start();
	}

	/**
	 * Complete is sent and the manager notified only while COMPLETE is the next expected state;
	 * the credits are shown either way.
	 */
	@Override
	public void onCompletion() {
		Log.d(AdView.this.toString() + ": onCompletion");
		if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
			mAdConfiguration.getVastAd().complete();
			mAdManager.onCompletion();
		}
		showEndCredits();
	}

	@Override
	public void onAvailable() {
		Log.d(AdView.this.toString() + ": onAvailable");
	}

	/**
	 * A playback error carries no cause, so failed logs a null Throwable.
	 */
	@Override
	public void onError() {
		Log.d(AdView.this.toString() + ": onError");
		failed(ErrorCode.UNSPECIFIED, null);
	}

}
