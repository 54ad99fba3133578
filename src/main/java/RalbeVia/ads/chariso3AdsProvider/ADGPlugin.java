/*
 * Places ADG banner views over an activity's content, choosing the slot by a scene-name string.
 * add() prepares the dialog rectangle and the big banner ahead of time: each sits in a full-screen
 * LinearLayout with a fixed view id and is hidden as soon as its ad arrives. open() reveals those
 * two by finding their container by id, while the title, result and playing banners are built,
 * attached and started on every open() call. close() hides the banners and detaches the result and
 * playing containers. References live in static fields shared by all calls, and every view change
 * is posted to the UI thread.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

public class ADGPlugin {

	private static final String _ADGPluginLogTag = "ADGPlugin";
	
	/**
	 * Last ADG built for each slot; add() or open() overwrites it whenever that slot is built
	 * again, and close() and open() read it.
	 */
	private static ADG adgBigBanner = null;
	private static ADG adgDialog = null;
	private static ADG adgResult = null;
	private static ADG adgPlaying = null;
	private static ADG adgTitle = null;
	/**
	 * Containers holding those ADGs; close() uses layoutResult and layoutPlaying to detach them
	 * from their parent.
	 */
	private static LinearLayout layoutBigBanner = null;
	private static LinearLayout layoutDialog = null;
	private static LinearLayout layoutResult = null;
	private static LinearLayout layoutPlaying = null;
	private static LinearLayout layoutTitle = null;
	// View ids used to find the ad containers again later
	private static final int id_bigbanner = 1097294946;
	private static final int id_dialog = 1097294962;
	private static final int id_result = 1097298530;
	private static final int id_playing = 1097298018;
	private static final int id_title = 1097299042;
	/**
	 * Design-height pair used to scale the big banner height to the real display in the bigbannerH
	 * computations.
	 */
	private static final int APP_BASE_HEIGHT = 960;
	private static final int DIALOGBIGBANNER_BASE_HEIGHT = 580;
	
	/**
	 * Location ids passed to setLocationId; the playing and title slots share one id.
	 */
	private static final String MEDIAID_DIALOG = "ADG_LOCATION_ID_DIALOG";
	private static final String MEDIAID_BIGBANNER = "ADG_LOCATION_ID_BIGBANNER";
    private static final String MEDIAID_RESULT = "ADG_LOCATION_ID_RESULT";
    private static final String MEDIAID_PLAYING = "ADG_LOCATION_ID_BANNER";
    private static final String MEDIAID_TITLE = "ADG_LOCATION_ID_BANNER";
    
    /**
     * Scene names the public methods compare with equals(); a name a method does not handle leaves
     * that call doing nothing.
     */
    private static final String STR_BIGBANNER = "dialog_bigbanner_adgene";
    private static final String STR_DIALOG = "dialog_rectangle_adgene";
    private static final String STR_RESULT = "result_banner_adgene";
    private static final String STR_PLAYING = "playing_banner_adgene";
    private static final String STR_TITLE = "title_banner_adgene";
    
    /**
     * Builds, attaches and starts the dialog or big banner so open() can reveal it later; result,
     * playing and title names are ignored here. Calling it twice for one scene attaches a second
     * container with the same id, and the static fields then point to the newer one.
     */
    public static void add(final Activity activity,final String sceneName)
	{
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	if (sceneName.equals(STR_DIALOG))
				{
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					
					// Integer scaling of the 580-of-960 design height: a 1920-pixel-high display
					// gives 580*1920/960 = 1160, and a 1000-pixel one gives 580000/960 = 604 after
					// truncation.
					int bigbannerH = (DIALOGBIGBANNER_BASE_HEIGHT * display.getHeight()) / APP_BASE_HEIGHT;
					
					Log.d(_ADGPluginLogTag,"ADGPlugin bigbannerH = "+String.valueOf(bigbannerH));
					layoutDialog = new LinearLayout(activity);
					layoutDialog.setId(id_dialog);
					// Top padding and centred gravity place the rectangle; open() sets the same
					// values again when it shows it.
					layoutDialog.setPadding(0, 130, 0, 0);
					layoutDialog.setGravity(android.view.Gravity.CENTER);
					// Alpha 1 out of 255, so the full-screen container is almost fully transparent
					// over the game content.
					layoutDialog.setBackgroundColor(Color.argb(1,0,0,1));
					adgDialog = new ADG(activity);
					adgDialog.setLocationId(MEDIAID_DIALOG);
					adgDialog.setAdFrameSize(ADG.AdFrameSize.RECT);
					adgDialog.setAdListener(new ADGListener() {
						
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
							Log.d(_ADGPluginLogTag, "adgDialog onFailedToReceiveAd");
							switch (code) {
					        case EXCEED_LIMIT:
					            break;
					        case NEED_CONNECTION:
					            break;
					        default:
					            break;
							}
						}
						
						@Override
						public void onReceiveAd() {
							// stays hidden until open() shows it
							adgDialog.setVisibility(View.INVISIBLE);
							Log.d(_ADGPluginLogTag, "adgDialog onReceiveAd");
							
						}
						
						@Override
						public void onOpenUrl() {
							Log.d(_ADGPluginLogTag, "onOpenUrl");
							
						}
					});
					// The ADG has to be the container's first child, because open() fetches it
					// back with getChildAt(0) and casts it to ADG.
					layoutDialog.addView(adgDialog);
		            // MATCH_PARENT both ways, so the container covers the content area and gravity
		            // alone places the ad.
		            activity.addContentView(layoutDialog,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		            adgDialog.start();
				}
				else if (sceneName.equals(STR_BIGBANNER))
				{
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					
					int bigbannerH = (DIALOGBIGBANNER_BASE_HEIGHT * display.getHeight()) / APP_BASE_HEIGHT;
					
					Log.d(_ADGPluginLogTag,"ADGPlugin bigbannerH = "+String.valueOf(bigbannerH));
					layoutBigBanner = new LinearLayout(activity);
					layoutBigBanner.setId(id_bigbanner);
					// Left padding and bottom, horizontally centred gravity; open() reapplies both
					// for this slot.
					layoutBigBanner.setPadding(50, 0, 0, 0);
					layoutBigBanner.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
					layoutBigBanner.setBackgroundColor(Color.argb(1,0,0,1));
					adgBigBanner = new ADG(activity);
					adgBigBanner.setLocationId(MEDIAID_BIGBANNER);
					adgBigBanner.setAdFrameSize(ADG.AdFrameSize.LARGE);
					adgBigBanner.setAdListener(new ADGListener() {
						
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
							Log.d(_ADGPluginLogTag, "adgBigBanner onFailedToReceiveAd");
							switch (code) {
					        case EXCEED_LIMIT:
					            break;
					        case NEED_CONNECTION:
					            break;
					        default:
					            break;
							}
						}
						
						@Override
						public void onReceiveAd() {
							// stays hidden until open() shows it
							adgBigBanner.setVisibility(View.INVISIBLE);
							Log.d(_ADGPluginLogTag, "adgBigBanner onReceiveAd");
							
						}
						
						@Override
						public void onOpenUrl() {
							Log.d(_ADGPluginLogTag, "onOpenUrl");
							
						}
					});
					layoutBigBanner.addView(adgBigBanner);
		            activity.addContentView(layoutBigBanner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		            adgBigBanner.start();
				}
            }
		});
	}

	/**
	 * Shows the ad for sceneName. For title, result and playing a new container and ADG are
	 * created and started on each call, replacing the stored references; an earlier container is
	 * not removed here. For big banner and dialog nothing is created: if add() has not run on this
	 * activity, findViewById returns null and the call has no effect.
	 */
	public static void open(final Activity activity,final String sceneName)
	{
		Log.d(_ADGPluginLogTag,"ADGPlugin open--1-------------------------sceneName = "+sceneName);
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	Log.d(_ADGPluginLogTag,"ADGPlugin open--2-------------------------");
            	if (sceneName.equals(STR_TITLE))
				{
            		Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
	            	layoutTitle = new LinearLayout(activity);
	            	layoutTitle.setId(id_title);
	            	layoutTitle.setPadding(0, 0, 0, 0);
	            	layoutTitle.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
	            	layoutTitle.setBackgroundColor(Color.argb(1,0,0,1));
	            	adgTitle = new ADG(activity);
	            	adgTitle.setLocationId(MEDIAID_TITLE);
	            	adgTitle.setAdFrameSize(ADG.AdFrameSize.SP);
					adgTitle.setAdListener(new ADGListener() {
						
						// Only codes other than EXCEED_LIMIT and NEED_CONNECTION call start()
						// again on the same ADG; after those two the banner stays idle until
						// start() is called once more.
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
							Log.d(_ADGPluginLogTag, "onFailedToReceiveAd");
							switch (code) {
					        case EXCEED_LIMIT:
					            break;
					        case NEED_CONNECTION:
					            break;
					        default:
					        	adgTitle.start();
					            break;
							}
						}
						
						@Override
						public void onReceiveAd() {
							Log.d(_ADGPluginLogTag, "onReceiveAd");
							
						}
						
						@Override
						public void onOpenUrl() {
							Log.d(_ADGPluginLogTag, "onOpenUrl");
							
						}
					});
					// Made visible explicitly, unlike the dialog and big banner, whose onReceiveAd
					// hides them.
					adgTitle.setVisibility(View.VISIBLE);
	            	layoutTitle.addView(adgTitle);
		            activity.addContentView(layoutTitle,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		            adgTitle.start();
		            Log.d(_ADGPluginLogTag,"ADGPlugin add--2-------------------------");
				}
				else if (sceneName.equals(STR_RESULT))
				{
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
	                layoutResult = new LinearLayout(activity);
	                layoutResult.setId(id_result);
	                layoutResult.setPadding(0, 0, 0, 0);
	                layoutResult.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
	                layoutResult.setBackgroundColor(Color.argb(1,0,0,1));
	                adgResult = new ADG(activity);
	                adgResult.setLocationId(MEDIAID_RESULT);
	                adgResult.setAdFrameSize(ADG.AdFrameSize.SP);
					adgResult.setAdListener(new ADGListener() {
						
						// Same retry rule as the title slot: every code except EXCEED_LIMIT and
						// NEED_CONNECTION restarts loading.
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
							Log.d(_ADGPluginLogTag, "onFailedToReceiveAd");
							switch (code) {
					        case EXCEED_LIMIT:
					            break;
					        case NEED_CONNECTION:
					            break;
					        default:
					        	adgResult.start();
					            break;
							}
						}
						
						@Override
						public void onReceiveAd() {
							Log.d(_ADGPluginLogTag, "onReceiveAd");
							
						}
						
						@Override
						public void onOpenUrl() {
							Log.d(_ADGPluginLogTag, "onOpenUrl");
							
						}
					});
					adgResult.setVisibility(View.VISIBLE);
					layoutResult.addView(adgResult);
		            activity.addContentView(layoutResult,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		            adgResult.start();
		            Log.d(_ADGPluginLogTag,"ADGPlugin add--2-------------------------");
				}
				else if (sceneName.equals(STR_PLAYING))
				{
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
	            	layoutPlaying = new LinearLayout(activity);
	            	layoutPlaying.setId(id_playing);
	            	layoutPlaying.setPadding(0, 0, 0, 0);
	            	layoutPlaying.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
	            	layoutPlaying.setBackgroundColor(Color.argb(1,0,0,1));
	            	adgPlaying = new ADG(activity);
	            	adgPlaying.setLocationId(MEDIAID_PLAYING);
	            	adgPlaying.setAdFrameSize(ADG.AdFrameSize.SP);
					adgPlaying.setAdListener(new ADGListener() {
						
						// Same retry rule as the title and result slots.
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
							Log.d(_ADGPluginLogTag, "onFailedToReceiveAd");
							switch (code) {
					        case EXCEED_LIMIT:
					            break;
					        case NEED_CONNECTION:
					            break;
					        default:
					        	adgPlaying.start();
					            break;
							}
						}
						
						@Override
						public void onReceiveAd() {
							Log.d(_ADGPluginLogTag, "onReceiveAd");
							
						}
						
						@Override
						public void onOpenUrl() {
							Log.d(_ADGPluginLogTag, "onOpenUrl");
							
						}
					});
					adgPlaying.setVisibility(View.VISIBLE);
	            	layoutPlaying.addView(adgPlaying);
		            activity.addContentView(layoutPlaying,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		            adgPlaying.start();
		            Log.d(_ADGPluginLogTag,"ADGPlugin adgPlaying add--2-------------------------");
				}
				else if (sceneName.equals(STR_BIGBANNER))
				{
					Log.d(_ADGPluginLogTag,"ADGPlugin STR_BIGBANNER open--1-------------------------");
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					int bigbannerH = (DIALOGBIGBANNER_BASE_HEIGHT * display.getHeight()) / APP_BASE_HEIGHT;
					// Finds the container add() created; the cast below depends on add() having
					// given this id to a LinearLayout.
					ViewGroup rlLayout = activity.findViewById(id_bigbanner);
					Log.d(_ADGPluginLogTag,"ADGPlugin open- bigbanner -3-------------------------");
					if (rlLayout != null)
					{
						Log.d(_ADGPluginLogTag,"ADGPlugin open- bigbanner -4-------------------------");
						LinearLayout llLayout = (LinearLayout) rlLayout;
						llLayout.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
						// Child 0 is the ADG that add() put in; getChildAt returns null when the
						// container is empty, and the check below handles that.
						ADG myBanner = (ADG) llLayout.getChildAt(0);
						Log.d(_ADGPluginLogTag,"ADGPlugin open- bigbanner -5-------------------------");
						if (myBanner != null)
						{
							Log.d(_ADGPluginLogTag,"ADGPlugin open- bigbanner -6-------------------------");
							myBanner.setVisibility(View.VISIBLE);
							// Padding and background are set back to the values add() used before
							// the banner is brought to the front.
							llLayout.setPadding(50, 0, 0, 0);
							llLayout.setBackgroundColor(Color.argb(1,0,0,1));
							myBanner.bringToFront();
							myBanner.requestLayout();
						}
						// myBanner comes from the current activity's view tree and adgBigBanner is
						// the last one add() built; they are the same object when add() ran on
						// this activity, and otherwise both are made visible.
						if (adgBigBanner != null)
						{
							Log.d(_ADGPluginLogTag,"ADGPlugin open- bigbanner -7-------------------------");
							adgBigBanner.setVisibility(View.VISIBLE);
							adgBigBanner.bringToFront();
							adgBigBanner.requestLayout();
						}
					}
				}
				else if (sceneName.equals(STR_DIALOG))
				{
					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					int bigbannerH = (DIALOGBIGBANNER_BASE_HEIGHT * display.getHeight()) / APP_BASE_HEIGHT;
					// Same reveal steps as the big banner, using the dialog's id, centred gravity
					// and top padding.
					ViewGroup rlLayout = activity.findViewById(id_dialog);
					Log.d(_ADGPluginLogTag,"ADGPlugin open- dialog -3-------------------------");
					if (rlLayout != null)
					{
						Log.d(_ADGPluginLogTag,"ADGPlugin open- dialog -4-------------------------");
						LinearLayout llLayout = (LinearLayout) rlLayout;
						llLayout.setGravity(android.view.Gravity.CENTER);
						ADG myBanner = (ADG) llLayout.getChildAt(0);
						Log.d(_ADGPluginLogTag,"ADGPlugin open- dialog -5-------------------------");
						if (myBanner != null)
						{
							Log.d(_ADGPluginLogTag,"ADGPlugin open- dialog -6-------------------------");
							myBanner.setVisibility(View.VISIBLE);
							llLayout.setPadding(0, 130, 0, 0);
							llLayout.setBackgroundColor(Color.argb(1,0,0,1));
							myBanner.bringToFront();
							myBanner.requestLayout();
						}
						if (adgDialog != null)
						{
							Log.d(_ADGPluginLogTag,"ADGPlugin open- dialog -7-------------------------");
							adgDialog.setVisibility(View.VISIBLE);
							adgDialog.bringToFront();
							adgDialog.requestLayout();
						}
					}
				}
            }
		});
	}

	/**
	 * Hides every banner except the title one and detaches the result and playing layouts, stopping
	 * their ads. The dialog and big banner layouts stay attached but hidden, so open() can find them
	 * by id again.
	 */
	public static void close(final Activity activity)
	{
		Log.d(_ADGPluginLogTag,"ADGPlugin close--1-------------------------");
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	// Each field stays null until its slot has been built at least once, so the checks
	        	// let close() run before any add() or open().
	        	if ( adgBigBanner != null )
				{
					adgBigBanner.setVisibility(View.INVISIBLE);
				}
	        	if ( adgDialog != null )
				{
					adgDialog.setVisibility(View.INVISIBLE);
				}
	        	if ( adgResult != null )
				{
					adgResult.setVisibility(View.INVISIBLE);
				}
	        	if ( adgPlaying != null )
				{
					adgPlaying.setVisibility(View.INVISIBLE);
				}
	        	if ( layoutResult != null )
				{
	        		// getParent() is null once the container has been removed, so a repeated
	        		// close() skips stop() and removeView().
	        		final ViewGroup parentResult = (ViewGroup) layoutResult.getParent();
		            if (parentResult != null)
					{
		            	// adgResult and layoutResult are always assigned together in open(), so
		            	// this stops the ad held by the container being detached.
		            	adgResult.stop();
		            	parentResult.removeView(layoutResult);
					}
				}
	        	if ( layoutPlaying != null )
				{
	        		final ViewGroup parentPlaying = (ViewGroup) layoutPlaying.getParent();
		            if (parentPlaying != null)
					{
		            	adgPlaying.stop();
		            	parentPlaying.removeView(layoutPlaying);
					}
				}
	        }
		});
	}
	
	/**
	 * Does the same work as close(Activity); sceneName is only logged, so the same banners are
	 * closed whatever name is passed.
	 */
	public static void close(final Activity activity,String sceneName)
	{
		Log.d(_ADGPluginLogTag,"ADGPlugin close--1-----------------------sceneName--"+sceneName);
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	if ( adgBigBanner != null )
				{
					adgBigBanner.setVisibility(View.INVISIBLE);
				}
	        	if ( adgDialog != null )
				{
					adgDialog.setVisibility(View.INVISIBLE);
				}
	        	if ( adgResult != null )
				{
					adgResult.setVisibility(View.INVISIBLE);
				}
	        	if ( adgPlaying != null )
				{
					adgPlaying.setVisibility(View.INVISIBLE);
				}
	        	// Same detach rule as close(Activity): only a container that still has a parent is
	        	// stopped and removed.
	        	if ( layoutResult != null )
				{
	        		final ViewGroup parentResult = (ViewGroup) layoutResult.getParent();
		            if (parentResult != null)
					{
		            	adgResult.stop();
		            	parentResult.removeView(layoutResult);
					}
				}
	        	if ( layoutPlaying != null )
				{
	        		final ViewGroup parentPlaying = (ViewGroup) layoutPlaying.getParent();
		            if (parentPlaying != null)
					{
		            	adgPlaying.stop();
		            	parentPlaying.removeView(layoutPlaying);
					}
				}
	        }
		});
	}
	
	public static void update(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        }
		});
	}
}
