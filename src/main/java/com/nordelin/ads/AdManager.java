package com.nordelin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastRequest;
import com.nordelin.ads.vast.VastVideoDownloadTask;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Views;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Loads a VAST ad, picks the media file that best fits the screen, optionally caches it on disk,
 * and shows it inline or in FullscreenActivity.
 */
public class AdManager implements AdViewListener, VastRequest.VastRequestListener {
    public static final String AD_CONFIGURATION_KEY = "AD_CONFIGURATION";

    /**
     * Only these types are scored. If no file qualifies, selectBestMediaFile falls back to the
     * first media file.
     */
    private static final List<String> VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");
    /**
     * Weights used by calculateFitness. Area mismatch counts 70 against 30 for aspect mismatch.
     */
    private static final double ASPECT_RATIO_WEIGHT = 30;
    private static final double AREA_WEIGHT = 70;

    /**
     * A PreloadType decides the amount of ad content that is preloaded.
     */
    public enum PreloadType {
        /**
         * no content is preloaded
         */
        NONE,

        /**
         * only the meta data is loaded like which renditions are available
         */
        METADATA,

        /**
         * all ad content is loaded: meta data, renditions and assets
         */
        ALL
    }

    private Context mContext;
    private Config mConfig;
    private Handler mHandler;

    private boolean mIsReady;
    private PreloadType mPreloadType;

    /**
     * Non-null while the ad request is in flight. load() uses it to avoid starting a second
     * request.
     */
    private VastRequest mRequesting;
    /**
     * Non-null while the advertising id is being fetched. load() returns early until the callback
     * clears it.
     */
    private AdvertisingIdInfo mRequestingAdvertisingIdInfo;
    private AdConfiguration mAdConfiguration;
    private AdListener mAdListener;
    private AdView mAdView;

    private ViewGroup mContentView;
    private int mBackgroundColor;

    private double mScreenAspectRatio;
    private int mScreenArea;

    /**
     * Receiver for screen state changes (ON/OFF)
     */
    private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

    private AdManagerBroadcastReceiver mAdManagerBroadcastReceiver;

    /**
     * Persisted, positive id sent to FullscreenActivity so its broadcasts are matched to this
     * manager. It is the same for every instance in the app.
     */
    private Long mAdManagerBroadcastIdentifier;

    public AdManager(Context context, String pubId) {
        this(context, pubId, Env.PRODUCTION);
    }

    /**
     * Construct new ad instance
     *
     * @param context Application or activity context
     * @param pubId   Publisher id
     */
    public AdManager(Context context, String pubId, Env env) {
        // PRODUCTION leaves the log level unchanged.
        if (env.equals(Env.DEVELOPMENT)) Log.setLevel(Log.Level.DEBUG);
        else if (env.equals(Env.TEST)) Log.setLevel(Log.Level.WARNING);
        init(context, pubId, env);
    }

    /**
     * Set ad event listener
     *
     * @param listener the ad event listener
     */
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Set preload type. Default is PreloadType.METADATA
     *
     * @param preloadType preload type
     */
    public void setPreloadType(PreloadType preloadType) {
        mPreloadType = preloadType;
    }

    /**
     * Set the background color of the view
     *
     * @param color the background color
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * Gets the ad configuration.
     *
     * @return The Ad configuration.
     */
    @Override
    public AdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    /**
     * Checks if an ad is ready
     *
     * @return Returns true if the ad has loaded successfully and is ready to be shown.
     */
    @Override
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Gets controls' base size
     *
     * @return controls base size
     */
    @Override
    public int getBaseControlSize() {
        return Const.BASE_CONTROL_SIZE;
    }

    /**
     * Returns the background color of the view
     *
     * @return the background color
     */
    @Override
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Build the VAST ad tag URL
     *
     * @param vastAdTagUri the URL the ad tag URL is built from
     * @return the VAST ad tag URL, or null if it could not be built
     */
    @Override
    public URL buildVastAdTagUrl(URL vastAdTagUri) {
        // Returns null instead of throwing, so callers must handle a null URL.
        URL vastAdTagUrl = null;
        try {
            vastAdTagUrl = mConfig.buildVastAdTagUrl(vastAdTagUri);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.INTERNAL_EXCEPTION, e);
        }
        return vastAdTagUrl;
    }

    /**
     * Callback on the vast request event when the ad was loaded
     *
     * @param placementInfo the placement info
     * @param vastAd        the vast ad
     */
    @Override
    public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd) {
        Log.d(toString() + ": Ad request is running...");
        // Drops any previous configuration and cancels the request that just delivered this ad.
        reset();
        mRequesting = null;
        // Create a new ad configuration
        mAdConfiguration = new AdConfiguration(vastAd, placementInfo);
        // mAdConfiguration must be set first, because selectBestMediaFile falls back to its first
        // media file.
        updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
        // Depending on the selected preload type, the content is downloaded
        // asynchronously when the preload type is ALL or the ad is marked as
        // ready
        if (mPreloadType.equals(PreloadType.ALL)) {
            downloadMediaFile(mAdConfiguration.getVastAd());
        } else {
            ready();
        }
    }

    /**
     * Callback on the vast request event when the ad failed to load
     *
     * @param errorCode the error code
     */
    @Override
    public void failedToLoadVastAd(ErrorCode errorCode) {
        // Cleared before failed() so that reset() does not cancel a request that has already
        // finished.
        mRequesting = null;
        failed(errorCode, null);
    }

    /**
     * Load ad
     */
    @Override
    public void load() {
        // ad is already loaded
        if (isReady()) {
            Log.d("ad is already loaded");
            return;
        }

        // we are still requesting the advertising info
        if (mRequestingAdvertisingIdInfo != null) {
            Log.d(toString() + ": AdvertisingIdInfo request is running...");
            return;
        }

        // no advertising info was found, try to fetch an advertising id
        if (mConfig.getAdvertisingIdInfo() == null) {
            // create a new info
            mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext,
                    new AdvertisingIdInfo.AdvertisingIdInfoListener() {
                        @Override
                        public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
                            // Cleared before re-entering load() so the pending-id guard lets it
                            // through.
                            mRequestingAdvertisingIdInfo = null;
                            mConfig.setAdvertisingIdInfo(advertisingIdInfo);
                            load();
                        }
                    });
            // The id is fetched before any ad request. The callback calls load() again, which then
            // moves on to the ad request. Each call stops at whichever step is still pending.
            mRequestingAdvertisingIdInfo.request();
            return;
        }

        // we are still requesting the ad
        if (mRequesting != null) {
            Log.d(toString() + ": Ad request is running...");
            return;
        }

        try {
            // build the ad request URL
            URL adRequestURL = mConfig.buildAdRequestURL();
            // request the ad
            mRequesting = new VastRequest(this);
            // Assigned before load(url), so a callback that nulls mRequesting is not overwritten
            // afterwards.
            mRequesting.load(adRequestURL);
            Log.d(toString() + ": start ad requesting: " + adRequestURL.toString());
        } catch (MalformedURLException e) {
            // failed() resets state and posts INTERNAL_EXCEPTION to the listener.
            failed(ErrorCode.INTERNAL_EXCEPTION, e);
        }
    }

    /**
     * Show ad
     */
    public void showAd(final ViewGroup contentView) {
        // Captures the manager, because inside the Runnable "this" is the Runnable.
        final AdManager manager = this;

        Log.d(toString() + "showAd isReady? = " + isReady());
        if (isReady()) {
            // View changes run on the Handler's thread. When the ad is not ready, the listener
            // gets AD_IS_NOT_READY instead.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // if similar view we found - destroy it
                    if (mAdView != null) {
                        // Only one AdView per manager: the earlier one is detached before it is
                        // replaced.
                        Views.removeFromParent(mAdView);
                        mAdView = null;
                    }

                    // create the ad view
                    mAdView = new AdView(manager, mContext);
                    // assign a content view
                    mContentView = contentView;
                    // add view to content view
                    mContentView.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        } else {
            onFailedToPlayAd(ErrorCode.AD_IS_NOT_READY);
        }
    }

    /**
     * Destroy ad and release resources
     */
    public void destroy() {
        Log.d(toString() + ": destroy");
        // Cancels any request, then drops both receivers so broadcasts stop reaching this manager.
        reset();
        unregisterScreenStateBroadcastReceiver();
        unregisterAdManagerBroadcastReceiver();
        if (mAdView != null) {
            Views.removeFromParent(mAdView);
        }
    }

    /**
     * Ready to play ad
     */
    public void onReadyToPlayAd() {
        // Posted, so the listener runs on the Handler's thread even when this is called from a
        // broadcast.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onReadyToPlayAd();
                }
            }
        });
    }

    /**
     * Called when the ad is playing
     */
    @Override
    public void onPlaying() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onPlayingAd();
                }
            }
        });
    }

    /**
     * Called when the video completes playing
     */
    @Override
    public void onCompletion() {
        // Called from the AdView or the broadcast receiver. It is not posted, so it runs on the
        // caller's thread.
        if (mAdListener != null) {
            mAdListener.onCompletionAd();
        }
    }

    /**
     * Called when the user clicks the ad
     */
    @Override
    public void onClick() {
        if (mAdListener != null) {
            mAdListener.onClickAd();
        }
    }

    /**
     * Called when the ad view is clicked; opens the ad in the fullscreen
     * activity
     */
    @Override
    public void onClickToFullscreen() {
        if (mAdListener != null) {
            mAdListener.onClickAd();
        }

        // Registering sets mAdManagerBroadcastIdentifier, which the intent below carries. The
        // activity's broadcasts are matched against it.
        registerAdManagerBroadcastReceiver();

        // initialize the fullscreen activity
        Intent intent = new Intent(mContext, FullscreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Sent as a Serializable extra, which is why AdConfiguration implements Serializable.
        intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        // PLAY_MORE is set only on this path, not in showInterstitial.
        intent.putExtra("PLAY_MORE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // An application context can start an activity only in a new task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        mContext.startActivity(intent);

    }

    /**
     * Called when the unmute button is pressed
     */
    @Override
    public void onUnmute() {
        if (mAdListener != null) {
            mAdListener.onUnmuteAd();
        }
    }

    /**
     * Called when the mute button is pressed
     */
    @Override
    public void onMute() {
        if (mAdListener != null) {
            mAdListener.onMuteAd();
        }
    }

    /**
     * Called when the close button is pressed
     */
    @Override
    public void onClose() {
        if (mAdListener != null) {
            mAdListener.onCloseAd();
        }
        // Closing discards the loaded ad. load() must run again before the next showAd.
        reset();
    }

    /**
     * Called when the ad fails to play
     */
    @Override
    public void onFailedToPlayAd(final ErrorCode errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onFailedToPlayAd(errorCode);
                }
            }
        });
    }

    /**
     * Called when the ad view becomes visible
     */
    @Override
    public void onAdViewVisible() {
        Log.d(toString() + ": onAdViewVisible");
        // Each call registers again. The helper unregisters the previous receiver first.
        registerScreenStateBroadcastReceiver();
        // When not ready, load() runs, and ready() starts mAdView once loading finishes.
        if (isReady()) {
            if (mAdView != null) {
                mAdView.startAd();
            }
        } else {
            // load the ad
            load();
        }
    }

    /**
     * Called when the ad view becomes invisible
     */
    @Override
    public void onAdViewInvisible() {
        Log.d(toString() + ": onAdViewInvisible");
        // Going invisible drops the ad and any pending request. Becoming visible again reloads it.
        reset();
        unregisterScreenStateBroadcastReceiver();
    }

    /**
     * Called when screen is on
     */
    public void onScreenOn() {
        Log.d(toString() + ": onScreenOn");
        onAdViewVisible();
    }

    /**
     * Called when screen is off
     */
    public void onScreenOff() {
        Log.d(toString() + ": onScreenOff");
        // Discards the ad like going invisible, but the screen receiver stays registered so
        // onScreenOn can reload.
        reset();
        if (mAdView != null) {
            mAdView.onScreenOff();
        }
    }

    /**
     * Initialization
     *
     * @param context Application or activity context
     * @param pubId   Publisher id
     * @param env     Environment (PRODUCTION, TEST, DEVELOPMENT)
     */
    private void init(Context context, String pubId, Env env) {
        mContext = context;
        mConfig = new Config(context, env);
        mConfig.setPubId(pubId);
        mIsReady = false;
        mPreloadType = PreloadType.METADATA;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one.
        mHandler = new Handler();
        // Black at alpha 75 of 255, about 29% opaque.
        mBackgroundColor = Color.argb(75, 0, 0, 0);

        // Computed once. Width and height are normalized so orientation does not change the
        // result.
        initializeScreenDimensions();
    }

    /**
     * Mark the ad as ready
     */
    private void ready() {
        Log.d(toString() + ": ready ");
        // When showAd already created the view, playback starts now. Otherwise onAdViewVisible
        // starts it later.
        mIsReady = true;

        // the content is ready and the ad view is ready to play the ad
        // signal the ad view to start ad
        if (mAdView != null) {
            mAdView.startAd();
        }

        onReadyToPlayAd();
    }

    /**
     * Reset the ad
     */
    private void reset() {
        // Returns to the not-loaded state. mAdView and the broadcast receivers are left untouched.
        Log.d(toString() + ": reset");
        // change the ready flag to false
        mIsReady = false;
        // reset the ad configuration
        mAdConfiguration = null;

        // reset the content view
        mContentView = null;

        // cancel ad request
        if (mRequesting != null) {
            mRequesting.cancel();
            mRequesting = null;
        }
    }

    /**
     * Fail and notify the ad listener
     *
     * @param errorCode the error code
     * @param t         the exception
     */
    private void failed(ErrorCode errorCode, Throwable t) {
        // t may be null. The listener notification is posted, so it arrives after reset() has run.
        Log.e(errorCode, t);
        reset();
        onFailedToPlayAd(errorCode);
    }

    /**
     * Select the best media file to stream
     *
     * @param mediaFiles the list of the media files
     * @return the selected media file
     */
    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        // Lower fitness is better. Starting at infinity lets the first valid file win.
        double bestMediaFitness = Double.POSITIVE_INFINITY;
        MediaFile bestMediaFile = null;
        for (MediaFile mediaFile : mediaFiles) {
            String mimeType = mediaFile.getType();
            String urlString = mediaFile.getUrl().toString();
            if (VIDEO_MIME_TYPES.contains(mimeType) && urlString != null) {
                int mediaWidth = mediaFile.getWidth();
                int mediaHeight = mediaFile.getHeight();
                // Files without positive dimensions are never scored, which also avoids dividing
                // by zero.
                if (mediaWidth > 0 && mediaHeight > 0) {
                    double mediaFitness = calculateFitness(mediaWidth, mediaHeight);
                    if (mediaFitness < bestMediaFitness) {
                        bestMediaFitness = mediaFitness;
                        bestMediaFile = mediaFile;
                    }
                }
            }
        }
        // Fallback when nothing scored: the first media file of the current ad, whatever its type
        // or size. The result is null only when that list is empty.
        if (bestMediaFile == null && !mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
            bestMediaFile = mAdConfiguration.getVastAd().getMediaFiles().get(0);
        }
        return bestMediaFile;
    }

    /**
     * Calculate the fitness for the selected screen dimensions
     *
     * @param width  the width in dp
     * @param height the height in dp
     * @return the fitness
     */
    private double calculateFitness(int width, int height) {
        // Example on a 640x360 dp screen (aspect 1.78, area 230400). 854x480 has aspect about
        // 1.78, giving roughly 0, and area ratio 1.78, giving 70 * 3.17 * 0.58 ≈ 128. 1280x720 has
        // area ratio 4, giving 70 * 16 * 1.39 ≈ 1552, so 854x480 is chosen.
        double aspectRatio = (double) width / height;
        int area = width * height;

        double aspectRatioRatio = aspectRatio / mScreenAspectRatio;
        double areaRatio = (double) area / mScreenArea;

        // 1. Take the log of the aspect ratio ratio because if the aspect ratios
        // are reversed e.g. 1.5 and 0.6, the resulting log is symmetric
        // 2. Take absolute value of log because log(1.5) = 0.41 but
        // log(0.6) = -0.51, we want the absolute value to treat deltas equally
        // 3. Scale the log of the aspect ratio ratio by some constant
        //
        // 4. Take absolute value of log because log(0.5) = -0.69 but
        // log(1.5) = 0.41. This value would be misleadingly low for cases
        // when the ad is much bigger than the display but zoomed and cropped.
        // Although that's fine for the aspect ratio fitness, we don't want it
        // for the area fitness. Therefore, we take the absolute value so that
        // they are treated with equal deltas
        //
        // 5. Square the area ratio because a 50% zoomed ad is 4x more cut off
        // than a 100% ad
        // 6. Scale the absolute log of the area by some constant
        return (ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio))) +
                (AREA_WEIGHT * (Math.pow(areaRatio, 2) * Math.abs(Math.log(areaRatio))));
    }

    /**
     * Download the media file
     *
     * @param vastAd the vast ad
     */
    private void downloadMediaFile(final VastAd vastAd) {
        // The disk cache must be initialized before any lookup. Failure aborts with
        // UNABLE_TO_INITIALIZE_CACHE_SERVICE.
        if (!CacheService.initializeDiskCache(mContext)) {
            failed(ErrorCode.UNABLE_TO_INITIALIZE_CACHE_SERVICE, null);
        } else {
            // The file is already cached from an earlier download, so the ad is ready without
            // using the network.
            if (updateBestMediaFileDiskUrl(vastAd)) {
                ready();
            } else {
                // create a downloader
                VastVideoDownloadTask vastVideoDownloadTask =
                        new VastVideoDownloadTask(new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                            /**
                             * Callback on the vast video download task listener on complete event
                             * @param success true if succeed, otherwise false
                             */
                            @Override
                            public void onComplete(boolean success) {
                                Log.d("Finished download: " + vastAd.getBestMediaFileNetworkUrl() + " sucess = " + success);
                                // Download success alone is not enough: the file must also be
                                // found in the cache so the disk URL gets set.
                                if (success && updateBestMediaFileDiskUrl(vastAd)) {
                                    ready();
                                } else {
                                    failed(ErrorCode.CANNOT_WRITE_LOCALDISK, null);
                                }
                            }
                        });
                try {
                    // start the download task
                    Log.d("Start download: " + vastAd.getBestMediaFileNetworkUrl());
                    // Any exception while scheduling the download is reported as UNSPECIFIED.
                    AsyncTasks.safeExecuteOnExecutor(vastVideoDownloadTask, vastAd.getBestMediaFileNetworkUrl());
                } catch (Exception e) {
                    failed(ErrorCode.UNSPECIFIED, e);
                }
            }
        }
    }

    /**
     * Update the best media file local disk URL
     *
     * @param vastAd the vast ad
     */
    private boolean updateBestMediaFileDiskUrl(VastAd vastAd) {
        // Sets the disk path and returns true only when the network URL is present as a cache key.
        boolean found = false;
        String bestMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();
        if (CacheService.containsKeyDiskCache(bestMediaFileUrl)) {
            String filePath = CacheService.getFilePathDiskCache(bestMediaFileUrl);
            vastAd.setBestMediaFileDiskUrl(filePath);
            found = true;
        }
        return found;
    }

    /**
     * Update the best media file network URL
     *
     * @param vastAd the vast ad
     */
    private void updateBestMediaFileNetworkUrl(VastAd vastAd) {
        MediaFile mediaFile = selectBestMediaFile(vastAd.getMediaFiles());
        // Download and cache lookups later key on this network URL.
        vastAd.setBestMediaFileNetworkUrl(mediaFile.getUrl().toString());
    }

    /**
     * Initialize screen dimensions
     */
    private void initializeScreenDimensions() {
        Point displaySize = DeviceUtils.getDeviceDimensions(mContext);

        // The longer side becomes the width, so the aspect ratio is at least 1 in either
        // orientation.
        int pxWidth = Math.max(displaySize.x, displaySize.y);
        int pxHeight = Math.min(displaySize.x, displaySize.y);

        float density = mContext.getResources().getDisplayMetrics().density;

        // Example: 1080x1920 px at density 3.0 gives 640x360 dp, aspect 1.78, area 230400.
        // Fractional dp values are rounded up.
        int dpWidth = (int) Math.ceil(pxWidth / density);
        int dpHeight = (int) Math.ceil(pxHeight / density);
        mScreenAspectRatio = (double) dpWidth / dpHeight;
        mScreenArea = dpWidth * dpHeight;
    }

    private Long generateIdentifier(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // -1 marks a missing value. Generated ids are always positive, so they never equal it.
        Long identifier = prefs.getLong(key, -1);

        if (identifier == -1) {
            Random generator = new Random();
            do {
                identifier = generator.nextLong();
            } while (identifier <= 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, identifier);
            // apply() writes in the background. The new value is already visible to later reads.
            editor.apply();
        }
        return identifier;
    }

    private void registerScreenStateBroadcastReceiver() {
        Log.d(toString() + ": registerScreenStateBroadcastReceiver");
        // Unregistering first keeps repeated visibility callbacks from stacking receivers.
        unregisterScreenStateBroadcastReceiver();
        mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
        mScreenStateBroadcastReceiver.register(mContext);
    }

    private void unregisterScreenStateBroadcastReceiver() {
        Log.d(toString() + ": unregisterScreenStateBroadcastReceiver");
        if (mScreenStateBroadcastReceiver != null) {
            mScreenStateBroadcastReceiver.unregister();
        }
    }

    /**
     * Starts FullscreenActivity from the given activity. Unlike onClickToFullscreen, it neither
     * calls onClickAd nor sends PLAY_MORE.
     */
    public void showInterstitial(Activity activity) {
        // Like showAd, an ad that is not loaded yet is reported instead of shown.
        if (!isReady()) {
            onFailedToPlayAd(ErrorCode.AD_IS_NOT_READY);
            return;
        }
        registerAdManagerBroadcastReceiver();

        // initialize the fullscreen activity
        Intent intent = new Intent(activity, FullscreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);

    }

    /**
     * Does nothing until a receiver has been registered. The finish request goes out as a local
     * broadcast tagged with the same id.
     */
    public void finishInterstitial() {
        if (mAdManagerBroadcastIdentifier != null) {
            FullscreenActivityBroadcastReceiver.broadcastAction(mContext, mAdManagerBroadcastIdentifier, FullscreenActivityBroadcastReceiver.ACTION_FINISH);
        }
    }

    private void registerAdManagerBroadcastReceiver() {
        Log.d(toString() + ": registerAdManagerBroadcastReceiver");
        unregisterAdManagerBroadcastReceiver();
        // The persisted id is the same on every call, so a new receiver still matches an activity
        // started earlier.
        mAdManagerBroadcastIdentifier = generateIdentifier(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY);
        mAdManagerBroadcastReceiver = new AdManagerBroadcastReceiver(this, mAdManagerBroadcastIdentifier);
        mAdManagerBroadcastReceiver.register(mContext);
    }

    private void unregisterAdManagerBroadcastReceiver() {
        Log.d(toString() + ": unregisterAdManagerBroadcastReceiver");
        if (mAdManagerBroadcastReceiver != null) {
            mAdManagerBroadcastReceiver.unregister();
        }
    }
}
