package com.socdm.d.adgeneration;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.mediation.ADGNativeInterface;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceListener;
import com.socdm.d.adgeneration.observer.ADGMessage;
import com.socdm.d.adgeneration.utils.AdIDUtils;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.BitUtils;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * An ad frame holding a front and a back web view. start() asks the ad server for an ad of the
 * location id and loads it into the front view. An answer with a rotation time loads the next ad
 * into the hidden back view after that time and swaps the views once it shows. A page counts as an
 * ad when its markup holds a link.
 */
public class ADG
  extends FrameLayout
{
  /** The ad server; also the base of the ad markup's relative links. */
  static String baseURL = System.getProperty("adgeneration.baseURL", "http://d.socdm.com/adsv/v1");
  /** Fillers in a row after which no more ads are asked for. */
  static final int FILLER_LIMIT = 3;
  /**
   * Matches an opening anchor tag with an href in any letter case, e.g. <A HREF=. Markup without
   * one counts as a filler.
   */
  private static final Pattern AD_LINK = Pattern.compile("<a\\s[^>]*href\\s*=", Pattern.CASE_INSENSITIVE);

  public enum AdFrameSize
  {
    /**
     * Sizes are in dips. setAdFrameSize scales them by density, so SP at density 2.0 becomes
     * 640x100 px.
     */
    SP(320, 50), RECT(300, 250), LARGE(320, 100);

    final int width;
    final int height;

    AdFrameSize(int width, int height)
    {
      this.width = width;
      this.height = height;
    }
  }

  ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.NONE;
  ADGListener adListener;
  ADGResponse response;
  /** started and not stopped */
  boolean started;
  /** the back view is loading the next ad, to be swapped in */
  boolean loadingBack;
  /** the shown ad was counted */
  boolean adCounted;
  /** the last check found an ad */
  boolean adFound;
  /** fillers in a row */
  int fillerCount;
  /** checks before a page counts as a filler */
  int maxChecks = 3;
  /** milliseconds between checks */
  int checkInterval = 500;
  ADGNativeInterface mediation;

  /**
   * All ad state is changed on the main thread. Timer tasks post here instead of touching views
   * from the timer thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  private final ADGWebViewClient client = new ADGWebViewClient(this);
  private WebView front;
  private WebView back;
  private String locationId;
  private Timer timer;

  public ADG(Context context)
  {
    super(context);
    // back is added first so that front, added after it, is drawn on top. back starts hidden.
    back = new ADGWebView(context, client);
    back.setVisibility(INVISIBLE);
    addView(back);
    front = new ADGWebView(context, client);
    addView(front);
    setAdFrameSize(AdFrameSize.SP);
  }

  public void setLocationId(String locationId)
  {
    this.locationId = locationId;
  }

  public void setAdFrameSize(AdFrameSize size)
  {
    float density = getResources().getDisplayMetrics().density;
    // The cast drops fractions. At density 1.33, 320 dips gives 425 px rather than 425.6.
    front.setLayoutParams(new LayoutParams((int) (size.width * density), (int) (size.height * density)));
    back.setLayoutParams(new LayoutParams((int) (size.width * density), (int) (size.height * density)));
  }

  public void setAdListener(ADGListener listener)
  {
    adListener = listener;
  }

  public void start()
  {
    // Pending checks and rotations are cancelled before a new request so they cannot act on the
    // new ad.
    cancelTimer();
    started = true;
    new ADGAdTruthManager().process(getContext(), new AdTruthListener(this, front));
  }

  public void stop()
  {
    // With started cleared, loadNextAd and scheduleRotation do nothing, even for tasks already
    // posted.
    started = false;
    cancelTimer();
  }

  public void sendMessage(ADGMessage message)
  {
    LogUtils.d(message.key + ": " + message.value);
  }

  void finishMediation()
  {
    if (mediation != null)
    {
      mediation.finishProcess();
      // Clearing mediation makes a second finishMediation call a no-op.
      mediation = null;
    }
  }

  /** Cancels the pending timer tasks. */
  void cancelTimer()
  {
    if (timer != null)
    {
      // A cancelled Timer cannot take new tasks, so it is cleared and schedule creates a fresh
      // one.
      timer.cancel();
      timer = null;
    }
  }

  /** The mediated network had no ad: what the front view still shows decides. */
  void mediationFailed()
  {
    finishMediation();
    check(front, new MediationFailedCheckListener(this));
  }

  /** Sends the impression beacon through the given (hidden) view. */
  void sendBeacon(WebView view)
  {
    // Set before loading so that the late-impression path in MediationListener does not send the
    // beacon again.
    adCounted = true;
    view.loadDataWithBaseURL(baseURL, response.getBeacon(), "text/html", "UTF-8", null);
  }

  WebView getFrontWebView()
  {
    return front;
  }

  WebView getBackWebView()
  {
    return back;
  }

  void check(WebView view, ADGCheckListener listener)
  {
    check(view, listener, 0, checkInterval);
  }

  /**
   * Checks the view now, and tells the listener after delay ms (NoAdTimerTask checks again if
   * needed).
   */
  void check(WebView view, ADGCheckListener listener, int attempt, int delay)
  {
    String data = ((ADGWebView) view).data;
    // adFound is a field that CheckResultRunnable reads later. Each check overwrites it, whichever
    // view was checked.
    adFound = data != null && AD_LINK.matcher(data).find();
    // Only the front view's first ad is reported here. A back view's ad is reported by
    // swapWebViews.
    if (adFound && view == front && !adCounted) {
      received();
    }
    // The listener hears the result after delay ms. The first check uses attempt 0.
    schedule(new NoAdTimerTask(this, view, listener, attempt), delay);
  }

  private void received()
  {
    adCounted = true;
    sendMessage(new ADGMessage("AdViewType", "ADG"));
    adListener.onReceiveAd();
  }

  private void schedule(TimerTask task, long delay)
  {
    if (timer == null) {
      // A daemon timer does not keep the process alive. One Timer runs its tasks one after another
      // on a single thread.
      timer = new Timer(true);
    }
    timer.schedule(task, delay);
  }

  /** Resets the state of the previous ad before a new request. */
  static void resetAdState(ADG adg)
  {
    adg.loadingBack = false;
    adg.adCounted = false;
    adg.adFound = false;
  }

  /** Asks the ad server for an ad to load into view. */
  static void requestAd(ADG adg, WebView view)
  {
    // Stops requesting after FILLER_LIMIT fillers in a row. Each ad found lowers the count by one.
    if (adg.fillerCount >= FILLER_LIMIT)
    {
      adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.EXCEED_LIMIT);
      return;
    }
    // With no active network, the failure is reported without making a request.
    if (((ConnectivityManager) adg.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null)
    {
      adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
      return;
    }
    get(baseURL + "?id=" + URLEncoder.encode(String.valueOf(adg.locationId)) + "&advertising_id=" + URLEncoder.encode(AdIDUtils.getAdID()), new AdRequestListener(adg, view));
  }

  /** Lets a mediated network's adapter show the ad. */
  static void startMediation(ADG adg, String className, String adId, Object param, Object movie, WebView view)
  {
    adg.mediation = new ADGNativeInterface(className);
    // Networks without late impressions get the beacon now, through the hidden back view. The
    // others wait for onReceiveAd.
    if (!adg.mediation.isLateImp()) {
      adg.sendBeacon(adg.getBackWebView());
    }
    adg.mediation.loadProcess(adg, adId, param, movie, new MediationListener(adg));
  }

  /**
   * The next rotation step: check the loading back view soon, else wait the rotation time to load
   * one.
   */
  static void scheduleRotation(ADG adg)
  {
    if (adg.loadingBack) {
      adg.schedule(new SwapWebViewTask(adg), adg.checkInterval);
    } else if (adg.started && adg.response != null && adg.response.getRotationTime() > 0) {
      // The rotation time is in seconds, so 30 schedules the next load after 30000 ms.
      adg.schedule(new WebViewRotationTask(adg, adg.back), adg.response.getRotationTime() * 1000L);
    }
  }

  /** Loads a fresh ad into view, while rotating. */
  static void loadNextAd(ADG adg, WebView view)
  {
    if (!adg.started || adg.response == null || adg.response.getRotationTime() <= 0) {
      return;
    }
    // Loading into back leaves the shown ad and its mediation in place until the swap.
    if (view == adg.back)
    {
      adg.loadingBack = true;
    }
    else
    {
      // Loading into front replaces the shown ad, so its mediation ends and the new ad is counted
      // afresh.
      adg.finishMediation();
      adg.adCounted = false;
    }
    requestAd(adg, view);
  }

  /** Swaps in the back view, which shows the next ad. */
  static void swapWebViews(ADG adg)
  {
    WebView view = adg.front;
    // References are swapped first so that getFrontWebView and getBackWebView return the new roles
    // from here on.
    adg.front = adg.back;
    adg.back = view;
    adg.back.setVisibility(INVISIBLE);
    adg.front.setVisibility(VISIBLE);
    // Needed because the view now in front may be the one that was added first and drawn
    // underneath.
    adg.front.bringToFront();
    adg.loadingBack = false;
    // Counts and reports the ad that has just been swapped in.
    adg.received();
  }

  /** GETs url on a background thread and answers on the main thread. */
  static void get(final String url, final AsyncTaskListener listener)
  {
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          InputStream in = new URL(url).openStream();
          try
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the loop also stops on 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever the response headers say.
            final String body = out.toString("UTF-8");
            // Both outcomes reach the listener on the main thread, where ADG state is changed.
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                listener.onSuccess(body);
              }
            });
          }
          finally
          {
            in.close();
          }
        }
        catch (final Exception ex)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              listener.onError(ex);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Runs when the AdTruth step finishes. Without Google Play services and with no middleware set, it
   * only logs a warning and returns, so mediation is not finished and the web view is never touched.
   */
  static class AdTruthListener
    implements ADGAdTruthManager.ProcessListener
  {
    private ADG adg;
    private WebView webView;

    AdTruthListener(ADG adg, WebView webView)
    {
      this.adg = adg;
      this.webView = webView;
    }

    @Override
    public void finishProcess()
    {
      if ((!AdIDUtils.getGooglePSSet()) && (this.adg.middleware == ADGConsts.ADGMiddleware.NONE))
      {
        LogUtils.w("Please get the Google Play services SDK to show ads");
        return;
      }
      // Order matters: the old mediation ends and the state resets before the request whose answer
      // fills them.
      this.adg.finishMediation();
      ADG.resetAdState(this.adg);
      ADG.requestAd(this.adg, this.webView);
    }
  }

  /**
   * Handles the ad request result for one web view. Errors and empty responses are reported as
   * failures instead of being thrown.
   */
  static class AdRequestListener
    implements AsyncTaskListener
  {
    private ADG adg;
    private WebView webView;

    AdRequestListener(ADG adg, WebView webView)
    {
      this.adg = adg;
      this.webView = webView;
    }

    @Override
    public void onError(Exception exception)
    {
      exception.printStackTrace();
      this.adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
    }

    @Override
    public void onSuccess(Object result)
    {
      onSuccess((String)result);
    }

    public void onSuccess(String response)
    {
      try
      {
        JSONObject json = JsonUtils.fromJson(response);
        this.adg.response = new ADGResponse(json);
        // An invalid response or a no-ad response ends here with NO_AD, before any mediation bit is
        // checked.
        if ((this.adg.response.isInvalidResponse()) || (this.adg.response.isNoAd()))
        {
          this.adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
          return;
        }
        // When bit 1 of the mediation type is off, the ad markup plus its beacon load straight into
        // this web view. The ad server URL is the base, so relative links resolve against it.
        if (!BitUtils.isBitON(this.adg.response.getMediationType(), 1))
        {
          // The beacon is appended so the impression is sent together with the ad. The combined
          // markup is also what the link check reads.
          String html = this.adg.response.getAd() + this.adg.response.getBeacon();
          this.webView.loadDataWithBaseURL(ADG.baseURL, html, "text/html", "UTF-8", ADG.baseURL);
          return;
        }
        if (ADGNativeInterface.isValidClassName(this.adg.response.getMediationClassName()))
        {
          ADG.startMediation(this.adg, this.adg.response.getMediationClassName(), this.adg.response.getMediationAdId(), this.adg.response.getMediationParam(), this.adg.response.getMediationMovie(), this.webView);
          return;
        }
        // The mediation class name is not valid, so the ad is stopped. COMMUNICATION_ERROR is
        // reported only when isNormalCondition holds.
        this.adg.cancelTimer();
        // stop clears started, so no rotation or reload follows this failure.
        this.adg.stop();
        if (ADGNativeInterface.isNormalCondition())
        {
          this.adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
          return;
        }
      }
      catch (NullPointerException e)
      {
        // A null field here means the ad view was released while the request ran, so the response is
        // dropped with only a warning.
        LogUtils.w("adView has already been released.");
        return;
      }
    }
  }

  static class FrontPageCheckListener
    extends ADGCheckListener
  {
    FrontPageCheckListener(ADG adg)
    {
      super(adg);
    }

    /**
     * A positive rotation time takes the scheduleRotation path. A null response or a rotation time of
     * zero or less falls back to loadNextAd with getFrontWebView().
     */
    @Override
    public void isAd(ADG adg)
    {
      if ((adg.response != null) && (adg.response.getRotationTime() > 0)) {
        ADG.scheduleRotation(adg);
      } else {
        ADG.loadNextAd(adg, adg.getFrontWebView());
      }
    }

    @Override
    public void noAd(ADG adg)
    {
      if (adg.started) {
        ADG.loadNextAd(adg, adg.getFrontWebView());
      }
    }
  }

  static class MediationListener
    extends ADGNativeInterfaceListener
  {
    private ADG adg;

    MediationListener(ADG adg)
    {
      this.adg = adg;
    }

    @Override
    public void onCloseInterstitial()
    {
      this.adg.sendMessage(new ADGMessage("FinishMediationType", "OriginInterstitial"));
    }

    @Override
    public void onFailedToReceiveAd()
    {
      this.adg.mediationFailed();
    }

    @Override
    public void onOpenUrl()
    {
      this.adg.adListener.onOpenUrl();
    }

    @Override
    public void onReachRotateTime()
    {
      ADG.loadNextAd(this.adg, this.adg.getFrontWebView());
    }

    @Override
    public void onReceiveAd()
    {
      // mediation may be null, so it is checked first. Origin interstitials send their own message
      // type before onReceiveAd is passed on.
      if ((this.adg.mediation != null) && (this.adg.mediation.isOriginInterstitial())) {
        this.adg.sendMessage(new ADGMessage("ReceiveMediationType", "OriginInterstitial"));
      } else {
        this.adg.sendMessage(new ADGMessage("AdViewType", "ADG"));
      }
      this.adg.adListener.onReceiveAd();
      if ((this.adg.mediation != null) && (!this.adg.adCounted) && (this.adg.mediation.isLateImp())) {
        this.adg.sendBeacon(this.adg.getBackWebView());
      }
    }

    /**
     * This object variant never checks for origin interstitials and always sends the ADG view type.
     */
    @Override
    public void onReceiveAd(Object ad)
    {
      this.adg.sendMessage(new ADGMessage("AdViewType", "ADG"));
      this.adg.adListener.onReceiveAd(ad);
      if ((this.adg.mediation != null) && (!this.adg.adCounted) && (this.adg.mediation.isLateImp())) {
        this.adg.sendBeacon(this.adg.getBackWebView());
      }
    }
  }

  /** A web view that keeps the markup loaded into it and tells the client. */
  static class ADGWebView
    extends WebView
  {
    /**
     * The last markup given to loadDataWithBaseURL. Pages reached by following a URL leave it
     * unchanged.
     */
    String data;
    private final ADGWebViewClient client;

    ADGWebView(Context context, ADGWebViewClient client)
    {
      super(context);
      this.client = client;
      // Ad markup may need scripts to run.
      getSettings().setJavaScriptEnabled(true);
      setWebViewClient(client);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
      // Set before loading so that the check triggered through client.loaded reads the new markup.
      this.data = data;
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
      // Called as soon as loading starts, not when the page finishes, so checks read the stored
      // markup rather than the rendered page.
      client.loaded(this);
    }
  }

  static class ADGWebViewClient
    extends WebViewClient
  {
    final ADG adg;

    ADGWebViewClient(ADG adg)
    {
      this.adg = adg;
    }

    /**
     * A page was loaded into view: the back view waits to be swapped in, the front one is checked.
     */
    void loaded(WebView view)
    {
      // Compared at call time, so after a swap the roles follow the swapped references.
      if (view == adg.getFrontWebView()) {
        adg.check(view, new FrontPageCheckListener(adg));
      } else if (adg.loadingBack) {
        // Posted so that scheduleRotation runs after the current load call has returned.
        adg.handler.post(new ScheduleRotationRunnable(this));
      }
    }

    /** A tap on the ad opens its link outside. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity. Returning true keeps
      // the web view on the ad.
      view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      adg.adListener.onOpenUrl();
      return true;
    }
  }

  /**
   * Wraps scheduleRotation on the outer ADG in a Runnable so it can be scheduled.
   */
  static class ScheduleRotationRunnable
    implements Runnable
  {
    private ADG.ADGWebViewClient webViewClient;

    ScheduleRotationRunnable(ADG.ADGWebViewClient webViewClient)
    {
      this.webViewClient = webViewClient;
    }

    @Override
    public void run()
    {
      ADG.scheduleRotation(this.webViewClient.adg);
    }
  }

  static class MediationFailedCheckListener
    extends ADGCheckListener
  {
    MediationFailedCheckListener(ADG adg)
    {
      super(adg);
    }

    /**
     * A successful check needs no action here. Only a failed check with started set calls
     * loadNextAd.
     */
    @Override
    public void isAd(ADG adg) {}

    @Override
    public void noAd(ADG adg)
    {
      if (adg.started) {
        ADG.loadNextAd(adg, adg.getFrontWebView());
      }
    }
  }

  static class NoAdTimerTask
    extends TimerTask
  {
    private final ADG adg;
    private final WebView view;
    final ADGCheckListener listener;
    final int attempt;

    NoAdTimerTask(ADG adg, WebView view, ADGCheckListener listener, int attempt)
    {
      this.adg = adg;
      this.view = view;
      this.listener = listener;
      this.attempt = attempt;
    }

    @Override
    public void run()
    {
      // TimerTask runs on the timer's thread, so the result is handled on the main thread instead.
      adg.handler.post(new CheckResultRunnable(this, adg, view));
    }
  }

  static class CheckResultRunnable
    implements Runnable
  {
    private ADG.NoAdTimerTask task;
    private ADG adg;
    private WebView webView;

    CheckResultRunnable(ADG.NoAdTimerTask task, ADG adg, WebView webView)
    {
      this.task = task;
      this.adg = adg;
      this.webView = webView;
    }

    @Override
    public void run()
    {
      try
      {
        // When adFound is set, fillerCount goes down by one but never below zero, and the check
        // listener is told there is an ad.
        if (this.adg.adFound)
        {
          // For example, 2 becomes 1, and 0 stays 0.
          this.adg.fillerCount = this.adg.fillerCount > 0 ? this.adg.fillerCount - 1 : 0;
          this.task.listener.isAd();
          return;
        }
        // Retries with attempt + 1 while attempt < maxChecks - 1. For example, with maxChecks = 3,
        // attempt = 1 retries as 2, and attempt = 2 falls through: fillerCount rises and
        // RECEIVED_FILLER is reported.
        if (this.task.attempt < this.adg.maxChecks - 1)
        {
          this.adg.check(this.webView, this.task.listener, this.task.attempt + 1, this.adg.checkInterval);
          return;
        }
        this.adg.fillerCount++;
        // Also drops any pending rotation, so nothing more is scheduled after a filler unless the
        // listener starts it.
        this.adg.cancelTimer();
        this.task.listener.noAd();
        this.adg.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.RECEIVED_FILLER);
        return;
      }
      // the ad view may already have been released
      catch (NullPointerException e) {}
    }
  }

  static class SwapWebViewTask
    extends TimerTask
  {
    private final ADG adg;

    SwapWebViewTask(ADG adg)
    {
      this.adg = adg;
    }

    @Override
    public void run()
    {
      // Moves the swap check off the timer thread onto the main thread.
      adg.handler.post(new SwapRunnable(adg));
    }
  }

  static class SwapRunnable
    implements Runnable
  {
    private ADG adg;

    SwapRunnable(ADG adg)
    {
      this.adg = adg;
    }

    @Override
    public void run()
    {
      // loadingBack picks which web view is checked. When loadingBack is false, scheduleRotation
      // runs right away without waiting for the check result.
      WebView webView = this.adg.loadingBack ? this.adg.getBackWebView() : this.adg.getFrontWebView();
      this.adg.check(webView, new SwapCheckListener(this.adg));
      if (!this.adg.loadingBack) {
        ADG.scheduleRotation(this.adg);
      }
    }
  }

  static class SwapCheckListener
    extends ADGCheckListener
  {
    SwapCheckListener(ADG adg)
    {
      super(adg);
    }

    @Override
    public void isAd(ADG adg)
    {
      // A successful check acts only when loadingBack is set. A failed one logs and calls
      // scheduleRotation only when started is set.
      if (adg.loadingBack)
      {
        // The swap happens before scheduleRotation. By then loadingBack is false, so the next step
        // waits the full rotation time.
        ADG.swapWebViews(adg);
        ADG.scheduleRotation(adg);
      }
    }

    @Override
    public void noAd(ADG adg)
    {
      LogUtils.d("backWebView is not able to load the ad yet.");
      if (adg.started) {
        ADG.scheduleRotation(adg);
      }
    }
  }

  static class WebViewRotationTask
    extends TimerTask
  {
    private final ADG adg;
    private final WebView view;

    WebViewRotationTask(ADG adg, WebView view)
    {
      this.adg = adg;
      this.view = view;
    }

    @Override
    public void run()
    {
      // Loads into the view fixed when the task was created, even if a swap has changed its role
      // since then.
      adg.handler.post(new LoadNextAdRunnable(adg, view));
    }
  }

  /**
   * Captures the web view at construction and passes that same instance to loadNextAd when run.
   */
  static class LoadNextAdRunnable
    implements Runnable
  {
    private ADG adg;
    private WebView webView;

    LoadNextAdRunnable(ADG adg, WebView webView)
    {
      this.adg = adg;
      this.webView = webView;
    }

    @Override
    public void run()
    {
      ADG.loadNextAd(this.adg, this.webView);
    }
  }
}
