/*
 * Exposes a Lua library for a Corona game. The library wraps Calrinex social features (login,
 * account binding, friends, presents, rankings, display name and play scores), Google Play Game
 * Services calls and analytics hits. Many functions take a Lua function as argument 1 and return
 * to Lua at once. Their work runs later: it is posted to the UI thread and then, through a
 * CoronaRuntimeTaskDispatcher, back to the Corona runtime thread. Calrinex callbacks store results
 * in static caches and set 0/1/2 status flags; Lua polls the getIs* functions, then reads the
 * caches through the get*Size and get*List functions, which pass the cached values to the Lua
 * function. init must run first, because it initializes Calrinex, creates the ScoreManager and
 * logs in, and calrinexStartPlay must come before calrinexGetScore and calrinexSetScore.
 */
package com.obvirio.chariso3rdrace.libraryextension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.calrinex.Friend;
import com.calrinex.OnFetchDisplayNameCallback;
import com.calrinex.OnFetchFriendsCallback;
import com.calrinex.OnFetchImageCallback;
import com.calrinex.OnFetchPresentsCallback;
import com.calrinex.OnFetchRankingCallback;
import com.calrinex.OnLoginCallback;
import com.calrinex.OnReceiveNotificationCallback;
import com.calrinex.OnSendScoreCallback;
import com.calrinex.OnUpdateGrapheCallback;
import com.calrinex.PlaySessionToken;
import com.calrinex.Calrinex;
import com.calrinex.CalrinexError;
import com.calrinex.Present;
import com.calrinex.RankingItem;
import com.calrinex.RelatedItem;
import com.calrinex.ScoreManager;
import com.calrinex.SimpleCalrinexCallback;
import com.obvirio.chariso3rdrace.Chariso3rdraceCoronaApplication;
import com.obvirio.chariso3rdrace.GameHelper;
import com.obvirio.chariso3rdrace.GameServicePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Corona plugin loader: registers the Lua library functions for Calrinex, Google Play Game Services and analytics.
public class LuaLoader implements CoronaRuntimeListener, JavaFunction
{
	/**
	 * Bit values for mRequestedClients. CLIENT_ALL, 15, has the four low bits set, one more than
	 * the three named single-bit values here.
	 */
	public static final int CLIENT_ALL = 15;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	/**
	 * Key and token passed to Calrinex.initialize by both init and asyncBindTwitterAccount,
	 * whichever runs first in the process.
	 */
	private static final String CALRINEX_TOKEN = "YOUR_CALRINEX_TOKEN";
	private static final String CALRINEX_KEY = "YOUR_CALRINEX_KEY";
	
	private static final String EVENT_NAME = "pluginlibraryevent";
	/**
	 * First argument pushed to the Lua callbacks that report a result, followed by the name of the
	 * reporting function, so one Lua handler can tell the messages apart.
	 */
	private static final String RECIEVE_CALRINEX_MESSAGE = "onRecieveCalrinexMessage";
	
	private static final String SUCCESS_STR = "SUCCESS";
	private static final String ERROR_STR = "ERROR";
	

	private static final String FRIEND_BATTLE = "friendbattle/";
	
	/**
	 * Created once by init and kept for the process. calrinexStartPlay does nothing while it is
	 * still null.
	 */
	private static ScoreManager scoreManager; 
	private static List<RelatedItem> relatedItem;
	/**
	 * Session token from the latest calrinexStartPlay. calrinexGetScore reports 0 and
	 * calrinexSetScore drops the score while it is null.
	 */
	private static PlaySessionToken token;
	
	/**
	 * Caches of the last successful Calrinex fetches. The get*List and get*Size functions read only
	 * these caches and never call the network, so Lua must start a fetch first and poll the
	 * matching flag.
	 */
	private static List<Friend> friends = new ArrayList<Friend>();
	private static List<Present> presents = new ArrayList<Present>();
	/**
	 * Keyed by stage id plus "_Current" or "_Previous", so stage "7" uses the keys "7_Current" and
	 * "7_Previous". A fetch can store a null list under its key; the size functions then report 0
	 * and the list functions report ERROR.
	 */
	private static HashMap<String , List<RankingItem> >rankings = new HashMap<String, List<RankingItem>>();
	/**
	 * Own display name, "" until a fetch or an update succeeds. getDisplayName returns it as is.
	 */
	private static String DISPLAYNAME = "";
	
	/**
	 * Status flags polled from Lua through the getIs* functions. 2 means a request is pending or
	 * none has run yet, 1 means the last request succeeded, and 0 means it failed. Each async
	 * chain resets its flags to 2 before it starts, and a Calrinex callback later sets 1 or 0.
	 */
	private static int isBindedTwitter = 2;
	private static int isFetchFriends = 2;
	private static int isUnBindedTwitter = 2;
	private static int isFetchPresents = 2;
	/**
	 * Shared by the current and previous ranking fetches, so it reflects whichever of their
	 * callbacks ran last.
	 */
	private static int isFetchRankings = 2;
	private static int isUpdateDisplayName = 2;
	
	protected GameHelper mHelper;
	private 	 int 	SENDSCORE 		= 0;
	/**
	 * Limit date of the last successful current-ranking fetch, in yyyy-MM-dd HH:mm:ss form. Unlike
	 * the caches it is an instance field, read back through getCurrentLimitDate.
	 */
	private String CURRENT_RANKING_LIMIT_DATE = "";
	protected int mRequestedClients = CLIENT_GAMES;
	protected boolean mDebugLog = false;
	
	/**
	 * Activity captured by init and handed to Calrinex.initialize.
	 */
	private static Activity context;

	private class ToNamekoNeo implements NamedJavaFunction {
		@Override
		public String getName() {
			return "toNamekoNeo";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			// Argument 1 is read as the string sent as the rid extra. The same stack slot is
			// referenced in the registry below, and that reference is released when the task
			// starts.
			final String param1 = L.checkString(1);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			// Invoke returns at once with no results. The work moves to the UI thread and then,
			// through the dispatcher, back onto the Corona runtime thread, where executeUsing
			// receives the LuaState.
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							// The registry reference is dropped first because nothing in this task
							// calls back into Lua.
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								boolean campaignOpened = true;
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
								try
								{
									Log.d("Calrinex","ToNamekoNeo param1 -----------------" + param1);
									// Opens the campaign URI with an ACTION_VIEW intent that
									// carries a fixed cid extra and the Lua string as rid.
									// startActivity throws when no activity can handle the URI,
									// which sends control to the fallback below.
									Uri uri = Uri.parse("jp.co.beeworks.mushroomNEO://app/campaign");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.putExtra("cid", "de22efcc");
									intent.putExtra("rid", param1);
									_context.startActivity(intent);
								} catch( Exception e)
								{
									Log.d("Calrinex","ToNamekoNeo Exception -----------------" + e.toString());
									campaignOpened = false;
									// Fallback path: opens the store page and marks the campaign
									// as not opened, so the analytics hit below records a
									// different screen name.
									Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.beeworks.mushroomNEO");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									_context.startActivity(intent);
								}
								// Either branch sends one screen-view hit with advertising-id
								// collection enabled; only the screen name differs. The outer
								// catch swallows any failure, including one from the fallback
								// startActivity.
								if( campaignOpened )
								{
									Tracker t = ((Chariso3rdraceCoronaApplication)_context.getApplicationContext()).getTracker();
									t.enableAdvertisingIdCollection(true);	
									t.setScreenName("nameko_start_from_chariso3rd");	
									t.send(new HitBuilders.AppViewBuilder().build());
								} else
								{
									Tracker t = ((Chariso3rdraceCoronaApplication)_context.getApplicationContext()).getTracker();
									t.enableAdvertisingIdCollection(true);	
									t.setScreenName("nameko_store_from_chariso3rd");	
									t.send(new HitBuilders.AppViewBuilder().build());
								}
							}
							catch(Exception exception)
							{

							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
	 * Google Play Game Service を使って スコアを送信するメソッド
	 */
	private class GpgsRequestSendDistance implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsRequestSendDistance";
		}

		@Override
		public int invoke(LuaState L) {
			// Argument 1 is the leaderboard id and argument 2 the distance. The cast to int
			// truncates toward zero, so 1520.8 is sent as 1520. The value goes through the same
			// requestSendHiscore path as gpgsRequestSendHiscore.
			final String leaderboardId = L.checkString(1);
			final double dDistance = L.checkNumber(2);
			int distance = (int)dDistance;
			CoronaEnvironment.getCoronaActivity();
			GameServicePlugin.requestSendHiscore(leaderboardId,distance);
			return 0;
		}
	}
	
	/**
	 * スコアを送信する。
	 */
	private class GpgsRequestSendHiscore implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsRequestSendHiscore";
		}

		@Override
		public int invoke(LuaState L) {
			// Same handling as gpgsRequestSendDistance: a leaderboard id, then a number truncated
			// to int, so -3.7 becomes -3. No result reaches Lua.
			final String leaderboardId = L.checkString(1);
			final double dHiscore = L.checkNumber(2);
			int hiscore = (int)dHiscore;
			CoronaEnvironment.getCoronaActivity();
			GameServicePlugin.requestSendHiscore(leaderboardId,hiscore);
			return 0;
		}
	}
	
	/**
	 * 実績をアンロックするメソッド<br>
	 */
	private class GpgsRequestUnlockAchievement implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsRequestUnlockAchievement";
		}

		@Override
		public int invoke(LuaState L) {
			// Sends the achievement id from argument 1. Lua gets no result back.
			final String achievementId = L.checkString(1);
			CoronaEnvironment.getCoronaActivity();
			GameServicePlugin.requestUnlockAchievement(achievementId);
			return 0;
		}
	}
	
	/**
	 * Google Play Game Service にログインしているかを判別するメソッド<br>
	 */
	private class GpgsIsSignedIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsIsSignedIn";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// Returns a Lua number, 1 when signed in and 0 otherwise, rather than a boolean.
			boolean isSignedIn = GameServicePlugin.gpgsIsSignedIn(activity);
			if( isSignedIn )
			{
				L.pushNumber(1);
			}
			else
			{
				L.pushNumber(0);
			}
			return 1;
		}
	}
	
	/**
	 * 実績を表示するメソッド<br>
	 */
	private class GpgsShowAchievements implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsShowAchievements";
		}

		@Override
		public int invoke(LuaState L) {
			// Shows the achievements screen on the Corona activity. It takes no Lua arguments.
			GameServicePlugin.onShowAchievements(CoronaEnvironment.getCoronaActivity(),"");
			return 0;
		}
	}
	
	/**
	 * リーダーボードを表示するメソッド<br>
	 */
	private class GpgsShowLeaderboards implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsShowLeaderboards";
		}

		@Override
		public int invoke(LuaState L) {
			// Shows the leaderboards screen on the Corona activity. It takes no Lua arguments.
			GameServicePlugin.onShowLeaderboards(CoronaEnvironment.getCoronaActivity(),"");
			return 0;
		}
	}
	
	/**
	 * 初期化
	 */
	private class GpgsInit implements NamedJavaFunction {
		@Override
		public String getName() {
			return "gpgsInit";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// init runs before onStart. Both run directly on the calling Lua thread, with no
			// dispatcher hop.
			GameServicePlugin.init(activity,"");
			GameServicePlugin.onStart(activity,"");
			return 0;
		}
	}
	
	/**
	 * ScreeenEasyTrackerとのやり取りクラス<br>
	 */
	private class ScreenEasyTrackerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "screeneasytracker";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				// Argument 1 must be a function. If it is not, the stack trace is printed and no
				// hit is sent. The function is referenced only so it can be released later; it is
				// never called.
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				ex.printStackTrace() ;
				return 0 ;
			}
			// Argument 2 becomes the screen name of the hit.
			final String screenName = L.checkString(2);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
								Tracker t = ((Chariso3rdraceCoronaApplication)_context.getApplicationContext()).getTracker();
								t.enableAdvertisingIdCollection(true);	
								t.setScreenName(screenName);	
								// Sends one screen-view hit. Any exception is swallowed, so Lua
								// never learns of a failure.
								t.send(new HitBuilders.AppViewBuilder().build());
							}
							catch(Exception exception)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
	 * EasyTrackerとのやり取りクラス<br>
	 */
	private class EventEasyTrackerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "eventeasytracker";
		}
		
		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				ex.printStackTrace() ;
				return 0 ;
			}
			// Argument 2 names the event.
			final String eventName = L.checkString(2);
		    final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
								Tracker t = ((Chariso3rdraceCoronaApplication)_context.getApplicationContext()).getTracker();
								t.enableAdvertisingIdCollection(true);	
								// The one string fills category, action and label, so
								// eventeasytracker(f, "retry") sends all three as "retry".
								t.send(new HitBuilders.EventBuilder().setCategory(eventName).setAction(eventName).setLabel(eventName).build());
							}
							catch(Exception exception)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}

	/**
	 * Lifecycle hooks required by CoronaRuntimeListener. None of them does any work here.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	@Override
	public void onExiting(final CoronaRuntime runtime)
	{
	}
	
	/**
	 * Downloads the icon for one Calrinex id and saves it as a PNG in the Corona documents
	 * directory, named from the id: id "u42" gives id_u42.png. Nothing reports completion to Lua.
	 */
	public static void asyncFetchIconFunction(final String iconCalrinexId) {
		try {		
			Calrinex.asyncFetchIcon(iconCalrinexId, new OnFetchImageCallback()
			{
				@Override
				public void onSuccess(String calrinexId,Bitmap bitmap){
					try{
						// A null bitmap writes no file and leaves any earlier file for that id in
						// place.
						if ( bitmap != null )
						{
							CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
							File filesDir = CoronaEnvironment.getDocumentsDirectory(_context);
							//write the bytes in file
							File imageFile = new File(filesDir, "id_" + iconCalrinexId + ".png");
							Log.d("Calrinex","asyncFetchIcon onSuccess imageFile = " + imageFile.getPath()  );

							imageFile.getPath();
							
						    OutputStream os = new FileOutputStream(imageFile);
						    try{
						    	// The quality of 100 is ignored for PNG, which is lossless. The
						    	// finally block closes the stream even if compress or flush
						    	// throws, and the outer catch only logs.
						    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						    	os.flush();
						    }finally{
						    	os.close();
						    }
						}
					}catch(Exception e){
						Log.d("Calrinex",e.toString());
					}
				}
				@Override
				public void onError(CalrinexError error, String message) {
					// Errors are only logged; no file is written.
					LuaLoader.logError("asyncFetchIcon", error, message);
		        }
			});
		} catch (Exception e1) {
			Log.d("Calrinex",e1.toString());
		}
	}
	
	/**
	 * Only writes the message to the debug log.
	 */
	private static void callUnity(String message)
	{
		Log.d("Calrinex","calrinex callUnity 1 end: " + message );
	}
	
	/**
	 * Starts a chain of requests: bind, then asyncUpdateGraphDiffFunction,
	 * asyncFetchFriendsFunction and asyncFetchPresentsFunction, each started from the previous
	 * step's success callback. Its three flags are reset to 2 first, so Lua sees pending while
	 * polling getIsBindedTwitter and getIsFetchFriends. isFetchPresents is not reset and keeps its
	 * earlier value until the last step.
	 */
	public static void asyncBindTwitterAccountFunction()
	{
		Log.d("Calrinex","asyncBindTwitterAccountFunction() : start -----------------");
	    try {
			isBindedTwitter = 2;
			isFetchFriends = 2;
			isUnBindedTwitter = 2;
			Log.d("Calrinex","asyncBindTwitterAccountFunction() : start --1---------------");
			// An account that is already bound skips the bind request and goes straight to the
			// friend graph update, and isBindedTwitter becomes 1 at once.
			if (!Calrinex.hasBindedTwitter()) {
				Log.d("Calrinex","asyncBindTwitterAccountFunction() : start --2---------------");
				Calrinex.asyncBindTwitterAccount(new OnLoginCallback() {
					@Override
					public void onSuccess(String _calrinexId) {
						Log.d("Calrinex","asyncBindTwitterAccountFunction() : end onSuccess-----------------");
						Log.d("Calrinex","asyncBindTwitterAccountFunction() : start --2-1---------------");
						isBindedTwitter = 1;
						asyncUpdateGraphDiffFunction();
					}
			
					@Override
					public void onError(CalrinexError error, String message) {
						Log.d("Calrinex","asyncBindTwitterAccountFunction() : end onError-----------------");
						Log.d("Calrinex","asyncBindTwitterAccountFunction() : start --2-2---------------");
						// A failed bind also fails the friends flag, because the chain stops here
						// and no later step would set it.
						isBindedTwitter = 0;
						isFetchFriends = 0;
					}
				});
			} else {
				Log.d("Calrinex","asyncBindTwitterAccountFunction() : start --3---------------");
				Log.d("Calrinex","asyncBindTwitterAccountFunction() : end hasBindedTwitter-----------------");
				isBindedTwitter = 1;
				asyncUpdateGraphDiffFunction();
			}
			
		}
			catch(Exception exception)
		{
			Log.d("Calrinex asyncBindTwitterAccountFunction Exception", exception.toString());
			isBindedTwitter = 0;
		}
	}
	
	/**
	 * Resets the same three flags as binding. On success it refreshes the friend graph, so the
	 * friends cache follows the unbinding. isBindedTwitter stays at 2 throughout this chain.
	 */
	public static void asyncUnBindTwitterAccountFunction()
	{
		Log.d("Calrinex","asyncUnBindTwitterAccountFunction() : start -----------------");
	    try {
			isBindedTwitter = 2;
			isFetchFriends = 2;
			isUnBindedTwitter = 2;
			Calrinex.asyncUnbindTwitterAccount(new SimpleCalrinexCallback() {
				
				@Override
				public void onSuccess() {
					Log.d("Calrinex","asyncUnBindTwitterAccountFunction() : end onSuccess-----------------");
					isUnBindedTwitter = 1;
					asyncUpdateGraphDiffFunction();
				}
				
				@Override
				public void onError(CalrinexError error, String message) {
					// A failure also fails isFetchFriends, because the friend refresh will not
					// run.
					isUnBindedTwitter = 0;
					isFetchFriends = 0;
				}
			});
			
		}
			catch(Exception exception)
		{
				Log.d("Calrinex",exception.toString());
				isUnBindedTwitter = 0;
				isFetchFriends = 0;
		}
	}
	
	/**
	 * Asks Calrinex to update the friend graph. The list returned there is ignored, and a full
	 * asyncFetchFriendsFunction follows on success. Only isFetchFriends is set on failure.
	 */
	public static void asyncUpdateGraphDiffFunction() {
		Log.d("Calrinex","asyncUpdateGraphDiffFunction() : start -----------------");
	    try {		
	    	Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {
				
				@Override
				public void onSuccess(List<Friend> _friendSet) {
					Log.d("Calrinex","asyncUpdateGraphDiffFunction() : end onSuccess-----------------");
					asyncFetchFriendsFunction();
				}
				
				@Override
				public void onError(CalrinexError error, String message) {
					Log.d("Calrinex","asyncUpdateGraphDiffFunction() : end onError-----------------");
					isFetchFriends = 0;
				}
			});
	    } catch (Exception e1) {
	    	Log.d("Calrinex",e1.toString());
	    	isFetchFriends = 0;
	    }
	}
	
	public static void asyncFetchFriendsFunction() {
		Log.d("Calrinex","asyncFetchFriendsFunction() : start -----------------");
	    try {		
	    	Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {
				
				@Override
				public void onSuccess(List<Friend> _friendSet) {
					Log.d("Calrinex","asyncFetchFriendsFunction() : end onSuccess-----------------" + "size = " + (_friendSet != null ? String.valueOf(_friendSet.size()) : "null"));
					try
					{
						// A null list leaves the old cache untouched, yet the flag still becomes
						// 1, so Lua then reads the friends from the previous fetch.
						if ( _friendSet != null )
						{
							friends.clear();
							friends.addAll(_friendSet);
						}
						if ( friends.size() > 0 )
						{
							// Starts one icon download per cached friend without waiting for it.
							// Those downloads never change isFetchFriends.
							for(int iCnt = 0 ; iCnt < friends.size() ; iCnt++)
							{
								Friend friend = friends.get(iCnt);
								asyncFetchIconFunction(friend.getCalrinexId());
							}
						}
						// isFetchFriends becomes 1 before presents are fetched, so Lua can read
						// friends while isFetchPresents still holds an earlier result. If the
						// presents call throws at once, the catch below sets isFetchFriends back
						// to 0.
						isFetchFriends = 1;
						asyncFetchPresentsFunction();
					} catch(Exception e)
					{
						isFetchFriends = 0;
					}
				}
				
				@Override
				public void onError(CalrinexError error, String message) {
					isFetchFriends = 0;
					Log.d("Calrinex","asyncFetchFriendsFunction() : end onError-----------------");
				}
			});
	    } catch (Exception e1) {
	    	Log.d("Calrinex",e1.toString());
	    	isFetchFriends = 0;
	    }
	}
	
	/**
	 * Refreshes the presents cache. It runs at the end of the friends chain and on each received
	 * notification. It has no try block of its own, so a synchronous throw reaches the caller.
	 */
	public static void asyncFetchPresentsFunction() {
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback(){
			@Override
			public void onSuccess(List<Present> fetchedPresents){
				// isFetchPresents becomes 1 only when a list arrives, and 0 on an error. A null
				// result leaves the flag unchanged.
				if ( fetchedPresents != null )
				{
					presents.clear();
					presents.addAll(fetchedPresents);
					Log.d("Calrinex","asyncFetchPresents onSuccess size = " + String.valueOf(presents.size()) );
					Log.d("Calrinex","asyncFetchPresents fetchedPresents size = " + String.valueOf(fetchedPresents.size()));
					isFetchPresents = 1;
				}
			}
			@Override
			public void onError(CalrinexError err, String msg){
				isFetchPresents = 0;
			}
		});
	}
	
	/**
	 * Refreshes DISPLAYNAME from the server for the logged-in id. Errors are ignored, so the old
	 * name stays.
	 */
	public static void asyncFetchDisplayNameFunction() {
		Log.d("Calrinex","asyncFetchDisplayNameFunction() : start -----------------");
		String playgieid = Calrinex.getCalrinexId();
		// Null becomes "" so that one check covers both cases. Without a Calrinex id no fetch is
		// made, and DISPLAYNAME keeps its value.
		if ( playgieid == null )
		{
			playgieid = "";
		}
		if ( playgieid != null  && !"".equals(playgieid) )
		{
			Calrinex.asyncFetchDisplayName(playgieid,new OnFetchDisplayNameCallback(){
				
				@Override
				public void onSuccess(String calrinexId,String displayName){
					DISPLAYNAME = displayName;
				}
				
				@Override
				public void onError(CalrinexError error, String message){
				}
			});
		}
	}
	
	/**
	 * Formats in the device's default time zone with a 24-hour clock, so 3:07:09 PM becomes
	 * 15:07:09. Each call builds its own SimpleDateFormat, which is not thread-safe, so no
	 * formatter is shared between callbacks.
	 */
	private static String _date2string(Date date) {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    return sdf.format(date); 
	}
	
	private static void logError(String methodName, CalrinexError error, String message)
	{
		if ( error == CalrinexError.AccountBanned )
		{
			
		} else if ( error == CalrinexError.AlreadyRegistered )
		{
			
		} else if ( error == CalrinexError.AlreadyInvited )
		{
			
		} else if ( error == CalrinexError.PhoneNumberLoginWithout3G )
		{
			
		} else if ( error == CalrinexError.AuthFailed )
		{
			
		} else if ( error == CalrinexError.InvalidAPIParameter )
		{
			
		} else if ( error == CalrinexError.InvalidGameToken )
		{
			
		} else if ( error == CalrinexError.Maintenance )
		{
			
		} else if ( error == CalrinexError.NetworkFlightMode )
		{
			
		} else if ( error == CalrinexError.NetworkUnAvailable )
		{
			
		} else if ( error == CalrinexError.None )
		{
			
		} else if ( error == CalrinexError.NotRegistered )
		{
			
		} else if ( error == CalrinexError.ObjectNotFound )
		{
			
		} else if ( error == CalrinexError.ServerFailed )
		{
			
		} else if ( error == CalrinexError.ServerTooBusy )
		{
			
		}
		// Logs the method name and the error's name. The message argument is not logged.
		Log.d("Calrinex","calrinex callUnity 1 end: ERROR_" + methodName + "/" + "CalrinexError" + error.toString() );
	}
	
	/**
	 * Looks up a generated R constant by reflection. It loads <package>.R, scans its nested
	 * classes and compares the part of each class name after "$" with className, so
	 * "com.example.R$drawable" matches "drawable". It then reads the named static int field. It
	 * returns 0 when the class or field is missing or cannot be read.
	 */
	private static int getResourceIdByName(String packageName, String className, String name) {
		int id = 0;
		try {
			final String r = packageName + ".R";
			Class<?>[] classes = Class.forName(r).getClasses();
			for (int i = 0; i < classes.length; i++) {
				Class<?> klass = classes[i];
				// Each nested class name has the form Outer$Inner, so element [1] of the split is
				// the nested class's simple name.
				if (klass != null && klass.getName().split("\\$")[1].equals(className)) {
					// The field is static, so getInt ignores the object passed to it.
					id = klass.getField(name).getInt(klass);
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			Log.d("Calrinex", e.toString());
		} catch (IllegalArgumentException e) {
			Log.d("Calrinex", e.toString());
		} catch (SecurityException e) {
			Log.d("Calrinex", e.toString());
		} catch (IllegalAccessException e) {
			Log.d("Calrinex", e.toString());
		} catch (NoSuchFieldException e) {
			Log.d("Calrinex", e.toString());
		}
		return id;
	}
	
    /**
     * Registers this loader for Corona runtime events. A null application context is only logged,
     * and construction continues.
     */
    public LuaLoader()
    {
		Context ctx = CoronaEnvironment.getApplicationContext();
		if ( ctx == null )
		{
			Log.d("Calrinex","LuaLoader Application Context cannot be null ");
		}
        CoronaEnvironment.addRuntimeListener(this);
    }
    
	/**
	 * init(listener, autorenkei) prepares Calrinex and logs in. Argument 1 is the Lua function
	 * that receives the login report. Argument 2 is a number; when it equals 1, account binding
	 * also starts.
	 */
	public class InitCall implements NamedJavaFunction 
	{
        
        @Override
        public String getName() {
                return "init";
        }
    
        @Override
        public int invoke(final LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
			} catch (Exception e) 
			{
				return 0;
			}
			final double autorenkei = L.checkNumber(2);
			// Truncated to int, so both 1 and 1.5 count as 1 and trigger binding, while 0.9 does
			// not.
			final int intAutorenkei = (int)autorenkei;
			Log.d("Calrinex","InitCall autorenkei : " + autorenkei );
				
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							// Unlike the other tasks, this one does not release the registry
							// reference first, because the logged-in branch below still calls the
							// function.
							try
							{
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
								LuaLoader.context = _context;
								// Made once, so that a later init keeps the play token valid.
								if (scoreManager == null) {
									scoreManager = new ScoreManager();
								}
								// Initialize runs at most once per process. Later init calls skip it.
								if (!Calrinex.hasInitialized()) {
									 Calrinex.initialize(LuaLoader.context, CALRINEX_KEY, CALRINEX_TOKEN,false,false);
								}
	
								String packageName = _context.getPackageName();
								// The app_name lookup result is discarded. The app_icon lookup
								// gives the notification icon id, or 0 if it is not found.
								getResourceIdByName(packageName, "string", "app_name");
								int iconId = getResourceIdByName(packageName, "drawable", "app_icon");
								_context.getResources();
								// Notifications are tied to this activity's class, with the given
								// title and icon.
								Calrinex.setNotificationSettings(_context.getClass(), "チャリ走3rdRace", iconId);
								// A received notification refetches presents. isFetchPresents is
								// pending (2) until that fetch has returned.
								Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback(){
									@Override
									public void onReceive(String msg, Map<String, String> params) {
										isFetchPresents = 2;
										asyncFetchPresentsFunction();
									}
								});
								// Already logged in: fetch the display name, bind if asked, then
								// report to Lua at once. Those requests run on their own, so
								// SUCCESS here only means the login state was found.
								if (Calrinex.isLoggedinMember()) {
									asyncFetchDisplayNameFunction();
									if ( intAutorenkei == 1 )
									{
										asyncBindTwitterAccountFunction();
									}
								
									LuaState luaState = runtime.getLuaState();
									// Pushes the stored function and three strings. The function
									// is unreferenced before the call but stays on the stack, so
									// call(3, 0) still invokes it.
									luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
									luaState.pushString("asyncAutoLogin");
									luaState.pushString("SUCCESS");
									luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.call(3, 0);
								} else {
									// Not logged in: try auto-login. Its outcome is not reported
									// to Lua, which sees it only through getDisplayName after the
									// name fetch succeeds.
									Calrinex.asyncAutoLogin(new OnLoginCallback() {
										@Override
										public void onSuccess(String _calrinexId) {
											asyncFetchDisplayNameFunction(); 
										}
				
										@Override
										public void onError(CalrinexError error, String message) {
											// AlreadyRegistered falls back to a normal login. Any
											// other error is dropped.
											if (error.equals(CalrinexError.AlreadyRegistered)) {
												Calrinex.asyncLogin(new OnLoginCallback() {
													@Override
													public void onSuccess(String _calrinexId) {
														asyncFetchDisplayNameFunction(); 
													}
				
													@Override
													public void onError(CalrinexError error, String message) {
													}
												});
									        }
										}
									});
								}
							}
							catch(Exception e)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
            return 0;
		}
    }
	
	
    /**
     * ユーザーの表示名を取得<br>
     */
	private class GetMyCalrinexIdCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getMyCalrinexId";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("GetMyCalrinexIdCall start");
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								// Despite the function's name, nothing is returned to Lua. The
								// task only refetches the display name into DISPLAYNAME for
								// getDisplayName to read, and it skips the request when there is
								// no id.
								String playgieid = Calrinex.getCalrinexId();
								if ( playgieid == null )
								{
									playgieid = "";
								}
								if ( playgieid != null  && !"".equals(playgieid) )
								{
									Calrinex.asyncFetchDisplayName(playgieid,new OnFetchDisplayNameCallback(){
										
										@Override
										public void onSuccess(String calrinexId,String displayName){
											DISPLAYNAME = displayName;
										}
										
										@Override
										public void onError(CalrinexError error, String message){
											
										}
									});
								}
							}
							catch(Exception e)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
    /**
     * Twitterアカウントを連携<br>
     */
	private class AsyncBindTwitterAccountCall implements NamedJavaFunction 
	{		
        @Override
        public String getName() {
                return "asyncBindTwitterAccount";
        }
    
        @Override
        public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
			} catch (Exception e) 
			{
				return 0;
			}
				
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
						    try
							{
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
								// Calrinex is initialized here too, so binding can start even if
								// init was never called.
								if (!Calrinex.hasInitialized()) {
										Calrinex.initialize(_context, CALRINEX_KEY, CALRINEX_TOKEN,false,false);
								}
								// Binding needs a logged-in member. Otherwise isBindedTwitter
								// becomes 0 at once, and the other flags keep their values.
								if (Calrinex.isLoggedinMember()) {
									asyncBindTwitterAccountFunction();									
								} else {
									isBindedTwitter = 0;
								}
						    }catch(Exception e)
						    {
						    }
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
        }
    }
	
    /**
     * Twitterアカウントの連携を解除<br>
     */
	private class AsyncUnbindTwitterAccountCall implements NamedJavaFunction 
	{		
        @Override
        public String getName() {
                return "asyncUnbindTwitterAccount";
        }
    
        @Override
        public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
			} catch (Exception e) 
			{
				return 0;
			}
				
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
						    try
							{
								// Delegates to the static helper, which resets the flags and
								// starts the request. The Lua function was released above without
								// being called.
								asyncUnBindTwitterAccountFunction();									
						    }catch(Exception e)
						    {
						    }
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
        }
    }
	
    /**
     * フレンド数を取得<br>
     */
	private class GetFriendsListSizeCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getFriendsListSize";
		}

		@Override
		public int invoke(final LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
					    	// Unlike the other size functions, this one calls back on the runtime
					    	// thread instead of inline. The Lua function receives the message
					    	// type, getFriendsListSize and the cached count.
					    	LuaState luaState = runtime.getLuaState();
							try
							{
								// The count comes from the last successful friends fetch. It is 0
								// before any fetch, because the list starts empty.
								if ( friends != null  )
								{
									luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
									luaState.pushString("getFriendsListSize");
									luaState.pushInteger(friends.size());
									luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.call(3, 0);
								}
								else
								{
									luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
									luaState.pushString("getFriendsListSize");
									luaState.pushInteger(0);
									luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
									luaState.call(3, 0);
								}
							}
							catch(Exception e)
							{
						    	// On failure the function is called with no arguments at all.
						    	luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
						    	luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
						    	luaState.call(0, 0);
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
     * フレンド情報を取得<br>
     */
	private class GetFriendsListCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getFriendsList";
		}

		@Override
		public int invoke(LuaState luaState) {
			try
			{
				final int luaFunctionStackIndex = 1;
				luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				// Argument 2 is a zero-based index, truncated to int, so Lua loops from 0 to
				// getFriendsListSize() - 1. An index out of range throws inside the try, and the
				// function is not called.
				final double listindex 		= luaState.checkNumber(2);
				final int intListIndex = (int)listindex;
				// With an empty cache the function still gets one row: index 0, id "1", the
				// default player name and 0.
				if ( friends.size() > 0 )
				{
					final Friend friend = friends.get(intListIndex);
					int intIsUsingApp = 0;
					if ( friend.isUsingApp() == true )
					{
						intIsUsingApp = 1;
					}
					String playerName = friend.getDisplayName();
					// A missing or empty display name is replaced with the same default name used
					// for an empty cache.
					if ( playerName == null || "".equals(playerName) )
					{
						playerName = "プレイヤー";
					}
					// The callback is called synchronously with six arguments: message type,
					// method, index, Calrinex id, name, and 1 or 0 for isUsingApp.
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getFriendsList");
					
					luaState.pushInteger(intListIndex);
					luaState.pushString(friend.getCalrinexId());  
					luaState.pushString(playerName);
					luaState.pushInteger(intIsUsingApp);
					luaState.call(6, 0);
				}
				else
				{
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getFriendsList");
					
					luaState.pushInteger(0);
					luaState.pushString("1");  
					luaState.pushString("プレイヤー");  
					luaState.pushInteger(0);
					luaState.call(6, 0);
				}
			}
			catch(Exception e)
			{
			}
			return 0;
		}
	}
	
    /**
     * プレゼントリストを取得<br>
     */
	private class AsyncFetchPresentsCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncFetchPresents";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}
				
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							// The Lua function is released unused. Lua sees completion by polling
							// getIsFetchPresents.
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								Calrinex.asyncFetchPresents(new OnFetchPresentsCallback(){
									@Override
									public void onSuccess(List<Present> fetchedPresents){
										// Unlike asyncFetchPresentsFunction, the flag is set to 1
										// here even for a null list. Errors set 0, and it is not
										// reset to 2 before the request.
										if ( fetchedPresents != null )
										{
											presents.clear();
											presents.addAll(fetchedPresents);
										}
										isFetchPresents = 1;
									}
									@Override
									public void onError(CalrinexError err, String msg){
										isFetchPresents = 0;
									}
								});
							}
							catch(Exception e)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
    /**
     * プレゼントリスト取得<br>
     */
	private class GetPresentsListCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getPresentsList";
		}

		@Override
		public int invoke(LuaState luaState) {
			try
			{
				final int luaFunctionStackIndex = 1;
				luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				// A zero-based index, truncated to int as in getFriendsList. An index out of range
				// throws inside the try, and nothing is called.
				final double listindex 		= luaState.checkNumber(2);
				final int intListIndex = (int)listindex;
				if ( presents.size() > 0 )
				{
					Present present = presents.get(intListIndex);
					Log.d("Calrinex","present.getId = " + present.getId() );
	
					int intIsUsingApp = 0;
					// The sender's using-app state becomes 1 or 0 before it is pushed, since Lua
					// receives a number here.
					if ( present.getSentFrom().isUsingApp() == true )
					{
						intIsUsingApp = 1;
					}
					// The sent time is formatted as yyyy/MM/dd HH:mm:ss by _date2string.
					String strDate = LuaLoader._date2string(present.getSentAt());
					// Ten arguments: message type, method, index, present id, category, content,
					// sender id, sender name, 1/0 for the sender using the app, and the sent time.
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getPresentsList");
					
					luaState.pushInteger(intListIndex);
					luaState.pushString(present.getId());
					luaState.pushString(present.getCategory());	
					luaState.pushString(present.getContent());
					luaState.pushString(present.getSentFrom().getCalrinexId());
					luaState.pushString(present.getSentFrom().getDisplayName());
					luaState.pushInteger(intIsUsingApp);
					luaState.pushString(strDate); 			// strDate
					luaState.call(10, 0);
				}
				else
				{
					// An empty cache yields one row of "no" strings, zeros and a fixed timestamp
					// in the same format. The "no" id tells it apart from a real present.
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getPresentsList");
					
					luaState.pushInteger(0);
					luaState.pushString("no");
					luaState.pushString("no");	
					luaState.pushString("no");
					luaState.pushString("no");
					luaState.pushString("no");
					luaState.pushInteger(0);
					luaState.pushString("2015/03/01 11:11:11"); 			// strDate
					luaState.call(10, 0);
				}
			}
			catch(Exception e)
			{
			}
			return 0;
		}
	}
	
	/**
     * プレゼント数取得<br>
     */
	private class GetPresentsListSizeCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getPresentsListSize";
		}

		@Override
		public int invoke(LuaState luaState) {
			
			final int luaFunctionStackIndex = 1;
			// checkType sits outside any try here, so a non-function in argument 1 raises a Lua
			// error instead of a quiet return.
			luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
			// Both branches report SUCCESS. An empty cache gives 0.
			if ( presents.size() > 0 )
			{
				luaState.pushValue(1);        
				luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
				luaState.pushString("getPresentsListSize");
				luaState.pushString("SUCCESS");
				luaState.pushInteger(presents.size());
				luaState.call(4, 0);
			}
			else
			{
				luaState.pushValue(1);        
				luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
				luaState.pushString("getPresentsListSize");
				luaState.pushString("SUCCESS");
				luaState.pushInteger(0);
				luaState.call(4, 0);
			}
			return 0;
		}
	}
	
	/**
	 * プレゼントを送信<br>
	 */
	private class AsyncSendPresentCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncSendPresent";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			String pushNotificationTemplate;
			// Arguments: function, recipient Calrinex id, category, content, and the push
			// notification template in argument 5. Only checks on arguments 1 and 5 return
			// quietly. checkString on arguments 2 to 4 raises a Lua error.
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				String value = L.checkString(5);
				// Encodes with the default charset and decodes as UTF-8. Android's default charset
				// is UTF-8, so the text comes back unchanged.
				byte[] ptext  = value.getBytes();
				pushNotificationTemplate = new String(ptext, "UTF-8");
				} catch ( Exception ex ) {
					return 0 ;
			}
			final String toCalrinexId = L.checkString(2);
			final String category = L.checkString(3);
			final String content = L.checkString(4);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								// The outcome is only logged. Lua gets no result, and the presents
								// cache is not updated.
								Calrinex.asyncSendPresent(toCalrinexId, category, content, pushNotificationTemplate,new SimpleCalrinexCallback(){
									@Override
									public void onSuccess(){
										Log.d("Calrinex","asyncSendPresent onSuccess  1 ");
										Log.d("Calrinex","asyncSendPresent onSuccess  2 ");
									}
									@Override
									public void onError(CalrinexError err, String msg){
										Log.d("Calrinex","asyncSendPresent onError  1 ");
										Log.d("Calrinex","asyncSendPresent onError  2 ");
									}
								});
							}
							catch(Exception e)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
	 * 指定カテゴリのプレゼントを受け取る<br>
	 */
	private class AsyncReceivePresentCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncReceivePresent";
		}

		@Override
		public int invoke(LuaState L) {
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
					return 0 ;
			}
			// presentId is only echoed back to Lua. The category alone decides which presents are
			// received.
			final String presentId = L.checkString(2);
			final String presentCategory = L.checkString(3);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							try
							{
								 // Each cached present in the requested category gets its own
								 // receive request. With cached categories coin, ticket, coin and
								 // category coin, two requests go out.
								 if ( presents.size() > 0 )
								 {
									 for ( int iCnt = 0 ; iCnt < presents.size() ; iCnt++)
									 {
										 Present present = presents.get(iCnt);
										 if ( presentCategory.equals(present.getCategory()) == true )
										 {
											 final String strPresentId = present.getId();
											 Calrinex.asyncReceievePresent(strPresentId,new SimpleCalrinexCallback(){
												@Override
												public void onSuccess(){
													
													// Each success removes the present with the matching
													// id from the cache, so getPresentsListSize shrinks.
													// A failure leaves the present cached.
													if ( presents.size() > 0 )
													{
														 for ( int iCnt = 0 ; iCnt < presents.size() ; iCnt++)
														 {
															 Present present = presents.get(iCnt);
															 if ( strPresentId.equals(present.getId()) == true )
															 {
																 presents.remove(iCnt);
																 break;
															 }
														}
													}
													 
													
													Log.d("Calrinex","asyncReceivePresent onSuccess  presents.size() = " + presents.size() );
												}
												@Override
												public void onError(CalrinexError err, String msg){
													
												}
											});
										 }
									 }
								 }
								 
								 // Lua is told SUCCESS as soon as the requests have started,
								 // before any of them finishes, along with the present id and
								 // category it passed in.
								 LuaState luaState = runtime.getLuaState();
								 luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
								 
								 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
								 luaState.pushString("asyncReceivePresent");
								 luaState.pushString("SUCCESS");
								 luaState.pushString(presentId);
								 luaState.pushString(presentCategory);
								 luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
								 luaState.call(5, 0);
							}catch(Exception e)
							{
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
    /**
     * Twitter連携状態を取得<br>
     */
	private class GetIsBindedTwitterCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsBindedTwitter";
		}

		@Override
		public int invoke(LuaState luaState) {
			
			Log.d("Calrinex","GetIsBindedTwitterCall : " + isBindedTwitter );
			// Returns the raw 0/1/2 flag as a number. Reading it does not reset it.
			luaState.pushNumber(isBindedTwitter);
			return 1;
		}
	}
	
    /**
     * Twitter連携解除状態を取得<br>
     */
	private class GetIsUnBindedTwitterCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsUnBindedTwitter";
		}

		@Override
		public int invoke(LuaState luaState) {
			
			Log.d("Calrinex","GetIsUnBindedTwitterCall : " + isUnBindedTwitter );
			// Reports the unbind result. A bind chain resets this flag to 2 and leaves it there.
			luaState.pushNumber(isUnBindedTwitter);
			return 1;
		}
	}
	
	/**
     * フレンド取得状態を取得<br>
     */
	private class GetIsFetchFriendsCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsFetchFriends";
		}

		@Override
		public int invoke(LuaState luaState) {
			
			Log.d("Calrinex","GetIsFetchFriendsCall : " + isFetchFriends );
			// Set by the bind and unbind chains. A value of 1 means the friends cache was
			// refreshed.
			luaState.pushNumber(isFetchFriends);
			return 1;
		}
	}
	
	/**
     * プレゼント取得状態を取得<br>
     */
	private class GetIsFetchPresentsCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsFetchPresents";
		}

		@Override
		public int invoke(LuaState luaState) {
			
			Log.d("Calrinex","GetIsFetchPresentsCall : " + isFetchPresents );
			// Also reset to 2 by each received notification, which refetches presents.
			luaState.pushNumber(isFetchPresents);
			return 1;
		}
	}
	
	/**
	 * 表示名を取得<br>
	 */
	private class GetDisplayNameCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getDisplayName";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","GetDisplayNameCall : " + DISPLAYNAME );
			// Returns "" until a name has been fetched or updated.
			luaState.pushString(DISPLAYNAME);
			return 1;
		}
	}
	
	private class GetCurrentLimitDateCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getCurrentLimitDate";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","GetCurrentLimitDateCall : " + CURRENT_RANKING_LIMIT_DATE );
			// Returns "" until a current-ranking fetch has succeeded.
			luaState.pushString(CURRENT_RANKING_LIMIT_DATE);
			return 1;
		}
	}
	
	private class GetIsUpdateDisplayNameCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsUpdateDisplayName";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","GetIsUpdateDisplayNameCall : " + isUpdateDisplayName );
			// Reflects only the latest asyncUpdateDisplayName call.
			luaState.pushNumber(isUpdateDisplayName);
			return 1;
		}
	}
	
	/**
     * ランキング取得状態を取得<br>
     */
	private class GetIsFetchRankingsCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getIsFetchRankings";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","GetIsFetchRankingsCall : " + isFetchRankings );
			// A 1 means the last ranking fetch stored its list for the size and list functions to
			// read.
			luaState.pushNumber(isFetchRankings);
			return 1;
		}
	}
	
	/**
     * ネットワーク接続状態を取得<br>
     */
	private class GetActiveNetworkInfoCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getActiveNetworkInfo";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","GetActiveNetworkInfoCall : " );
			ConnectivityManager connectivityManager = (ConnectivityManager)CoronaEnvironment.getCoronaActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Any non-null active network counts as 1. NetworkInfo.isConnected is not consulted.
			if (networkInfo == null) {
			    // ネットワークに接続されていない 
				luaState.pushNumber(0);
			} else {
				// ネットワークに接続されている 
				luaState.pushNumber(1);
			}
			return 1;
		}
	}
	
	/**
     * プレイを開始<br>
     */
	private class CalrinexStartPlayCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "calrinexStartPlay";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","CalrinexStartPlayCall " );
			if ( scoreManager != null )
			{
				// Each call replaces the token, so later get and set calls use the new token.
				token = scoreManager.startPlay();
			}
			return 0;
		}
	}
	
	/**
     * 一時スコアを取得<br>
     */
	private class CalrinexGetScoreCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "calrinexGetScore";
		}

		@Override
		public int invoke(LuaState luaState) {
			Log.d("Calrinex","CalrinexGetScoreCall ");
			if ( token == null )
			{
				// Reports 0 until calrinexStartPlay has produced a token.
				luaState.pushNumber(0);
			}
			else
			{
				// Reads the temporary score kept under the current token.
				luaState.pushNumber(scoreManager.getTempScore(token));
			}
			return 1;
		}
	}
	
	/**
     * 一時スコアを保存<br>
     */
	private class CalrinexSetScoreCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "calrinexSetScore";
		}

		@Override
		public int invoke(LuaState luaState) {
			final int luaFunctionStackIndex = 1;
			luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
			final double dScore = luaState.checkNumber(2);	
			// Argument 1 must be a function, though it is never called. Argument 2 is truncated to
			// int, so 987.6 is stored as 987. Without a token from calrinexStartPlay the score is
			// dropped.
			int intScore = (int)dScore;
			if ( token != null )
			{
				scoreManager.putTempScore(token, intScore);
			}
			return 0;
		}
	}
	
	/**
     * ステージ別スコアを送信<br>
     */
	private class AsyncSendScoreWithStageCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncSendScoreWithStage";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("AsyncSendScoreWithStageCall start");
			Log.d("Calrinex","AsyncSendScoreWithStageCall start " );
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}            
			// Arguments: function, score, stage id and option string. The score is truncated to
			// int before sending.
			final double dScore = L.checkNumber(2);	
			final int intScore = (int)dScore;
			final String stageIdStr = L.checkString(3);
			final String optionStr = L.checkString(4);
			Log.d("Calrinex","AsyncSendScoreWithStageCall  intScore = "  + String.valueOf(intScore) + "stageIdStr = " + stageIdStr + "  optionStr = "+ optionStr);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								// A successful send stores a non-empty returned ranking under the
								// stage id plus "_Current", the same key the current-ranking fetch
								// uses. It changes neither isFetchRankings nor the limit date, and
								// errors are ignored.
								Calrinex.asyncSendScoreWithStage(intScore,stageIdStr,optionStr,new OnSendScoreCallback(){
									@Override
									public void onSuccess(List<RankingItem> rankingItems, Date limitDate){
										Log.d("Calrinex","AsyncSendScoreWithStageCall  onSuccess " );
										if ( rankingItems != null )
										{
											try {
												if ( rankingItems.size() > 0 )
												{
													rankings.put(stageIdStr + "_Current", rankingItems);
												}
											}catch(Exception e) {
											}
										}
									}
									@Override
									public void onError(CalrinexError error, String message){
									}
								});						
							}catch(Exception e){
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
     * 今回のステージ別ランキングを取得<br>
     */
	private class AsyncFetchRankingCurrentWithStageCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncFetchRankingCurrentWithStage";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("AsyncFetchRankingCurrentWithStageCall start");
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}            
			final String stageIdStr = L.checkString(2);
			System.out.println("AsyncFetchRankingCurrentWithStageCall  stageIdStr = "  +stageIdStr);
			// Set to pending on the Lua thread before dispatch, so a poll right after this call
			// never sees a stale 1.
			isFetchRankings = 2;
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								Calrinex.asyncFetchRankingCurrentWithStage(stageIdStr,new OnFetchRankingCallback(){
									@Override
									public void onSuccess(List<RankingItem> rankingItems, Date limitDate){
										// The list is stored even when null or empty, and the size
										// function then reports 0.
										rankings.put(stageIdStr + "_Current", rankingItems);
										 // The limit date uses dashes (yyyy-MM-dd HH:mm:ss),
										 // unlike the slashes of present dates.
										 DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										 String date = df.format(limitDate);
										 CURRENT_RANKING_LIMIT_DATE = date;
										isFetchRankings = 1;
									}
									@Override
									public void onError(CalrinexError error, String message){
										isFetchRankings = 0;
									}
								});						
							}catch(Exception e) {
								isFetchRankings = 0;
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
     * 今回のランキング項目を取得<br>
     */
	private class GetRankingCurrentWithStageListCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getRankingCurrentWithStageList";
		}

		@Override
		public int invoke(LuaState luaState) {
			try
			{
				final int luaFunctionStackIndex = 1;
				luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				// Arguments: function, stage id and a zero-based index truncated to int. The key
				// gets the "_Current" suffix.
				final String stageIdStr = luaState.checkString(2) + "_Current";
				final double listindex 		= luaState.checkNumber(3);
				final int intListIndex = (int)listindex;
				if ( rankings != null )
				{
					List<RankingItem> currentList = rankings.get(stageIdStr);
					if ( currentList !=  null )
					{
						// An empty list calls nothing at all. A missing or null entry reports
						// ERROR instead.
						if ( currentList.size() > 0 )
						{
							 RankingItem rankData = currentList.get(intListIndex);
							 Friend rankfriend = rankData.getFriend();
							 int intIsUsingApp = 0;
							 int intIsSelf = 0;
							 int intIsFriend = 0;
							 String strOption = "";
							 if ( rankfriend.isUsingApp() == true )
							 {
								 intIsUsingApp = 1;
							 }
							 if ( rankData.isSelf() == true )
							 {
								 intIsSelf = 1;
							 }
							 if ( rankData.isFriend() == true )
							 {
								 intIsFriend = 1;
							 }
							 // A null option is sent as "", so Lua always receives a string in
							 // that position.
							 if ( rankfriend.getOption() != null )
							 {
								 strOption = rankfriend.getOption();
							 }
							 luaState.pushValue(1);        
							 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
							 luaState.pushString("getRankingCurrentWithStageList");
							 luaState.pushString("SUCCESS");
							 
							 luaState.pushInteger(rankData.getRank());
							 luaState.pushInteger(rankData.getScore());
							 luaState.pushString(rankfriend.getCalrinexId());  
							 luaState.pushString(rankfriend.getDisplayName());
							 luaState.pushInteger(intIsUsingApp);
							 luaState.pushInteger(intIsSelf);
							 luaState.pushInteger(intIsFriend);
							 luaState.pushString(strOption);
							 // The callback gets eleven arguments: message type, method, status,
							 // rank, score, Calrinex id, name, three 1/0 flags (using app, self,
							 // friend), and the option string, which is "" when null.
							 luaState.call(11, 0);
						}
					}
					else
					{
						 // ERROR calls carry only three arguments, so the rank fields arrive as
						 // nil in Lua.
						 luaState.pushValue(1);        
						 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
						 luaState.pushString("getRankingCurrentWithStageList");
						 luaState.pushString("ERROR");
						 luaState.call(3, 0);
					}
				} 
				else
				{
					 luaState.pushValue(1);        
					 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					 luaState.pushString("getRankingCurrentWithStageList");
					 luaState.pushString("ERROR");
					 luaState.call(3, 0);
				}
			}
			catch(Exception e)
			{
			}
			return 0;
		}
	}
	
	/**
     * 今回のランキング件数を取得<br>
     */
	private class GetRankingCurrentWithStageSizeCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getRankingCurrentWithStageSize";
		}

		@Override
		public int invoke(LuaState luaState) {
		
			// Argument 2 is read before argument 1 is checked. Nothing here is inside a try, so
			// either failure raises a Lua error.
			final String stageIdStr = luaState.checkString(2) + "_Current";
			final int luaFunctionStackIndex = 1;
			luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
			List<RankingItem> currentList = null;
			if ( rankings != null )
			{
				currentList = rankings.get(stageIdStr);
				if ( rankings.containsKey(stageIdStr) == true )
				{
					
				}
				// A missing key, a null list and an empty list all report SUCCESS with 0. Only a
				// non-empty list reports its size.
				if ( currentList != null )
				{
					if ( currentList.size() > 0 )
					{
						
						luaState.pushValue(1);        
						luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
						luaState.pushString("getRankingCurrentWithStageSize");
						luaState.pushString("SUCCESS");
						luaState.pushInteger(currentList.size());
						luaState.call(4, 0);
					}
					else
					{
						luaState.pushValue(1);        
						luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
						luaState.pushString("getRankingCurrentWithStageSize");
						luaState.pushString("SUCCESS");
						luaState.pushInteger(0);
						luaState.call(4, 0);
					}
				}
				else
				{
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getRankingCurrentWithStageSize");
					luaState.pushString("SUCCESS");
					luaState.pushInteger(0);
					luaState.call(4, 0);
				}
			}
			else
			{
				luaState.pushValue(1);        
				luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
				luaState.pushString("getRankingCurrentWithStageSize");
				luaState.pushString("SUCCESS");
				luaState.pushInteger(0);
				luaState.call(4, 0);
			}
			
			return 0;
		}
	}
	
	/**
     * 前回のステージ別ランキングを取得<br>
     */
	private class AsyncFetchRankingPreviousWithStageCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncFetchRankingPreviousWithStage";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("AsyncFetchRankingPreviousWithStageCall start");
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}            
			// Unlike the current-ranking fetch, this one does not reset isFetchRankings to 2, so a
			// poll may see an earlier fetch's result until this one completes. It does not record
			// the limit date.
			final String stageIdStr = L.checkString(2);
			System.out.println("AsyncFetchRankingPreviousWithStageCall  stageIdStr = "  +stageIdStr);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								Calrinex.asyncFetchRankingPreviousWithStage(stageIdStr,new OnFetchRankingCallback(){
									@Override
									public void onSuccess(List<RankingItem> rankingItems, Date limitDate){
										// Stored under the stage id plus "_Previous". A null list
										// is stored as is.
										rankings.put(stageIdStr + "_Previous", rankingItems);
										isFetchRankings = 1;
									}
									@Override
									public void onError(CalrinexError error, String message){
										isFetchRankings = 0;
									}
								});						
							}catch(Exception e) {
								isFetchRankings = 0;
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}
	
	/**
     * 前回のランキング項目を取得<br>
     */
	private class GetRankingPreviousWithStageListCall implements NamedJavaFunction {

		@Override
			public String getName() {
				return "getRankingPreviousWithStageList";
			}
		
			@Override
			public int invoke(LuaState luaState) {
				try
				{
					final int luaFunctionStackIndex = 1;
					luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
					// Works like getRankingCurrentWithStageList on the "_Previous" key: the same
					// eleven-argument call on success, ERROR for a missing entry, and no call for
					// an empty list.
					final String stageIdStr = luaState.checkString(2) + "_Previous";
					final double listindex 		= luaState.checkNumber(3);
					final int intListIndex = (int)listindex;
					if ( rankings != null )
					{
						List<RankingItem> previousList = rankings.get(stageIdStr);
						if ( previousList !=  null )
						{
							if ( previousList.size() > 0 )
							{
								 RankingItem rankData = previousList.get(intListIndex);
								 Friend rankfriend = rankData.getFriend();
								 int intIsUsingApp = 0;
								 int intIsSelf = 0;
								 int intIsFriend = 0;
								 String strOption = "";
								 if ( rankfriend.isUsingApp() == true )
								 {
									 intIsUsingApp = 1;
								 }
								 if ( rankData.isSelf() == true )
								 {
									 intIsSelf = 1;
								 }
								 if ( rankData.isFriend() == true )
								 {
									 intIsFriend = 1;
								 }
								 // A null option becomes "", as in the current-ranking list.
								 if ( rankfriend.getOption() != null )
								 {
									 strOption = rankfriend.getOption();
								 }
								 luaState.pushValue(1);        
								 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
								 luaState.pushString("getRankingPreviousWithStageList");
								 luaState.pushString("SUCCESS");
								 
								 luaState.pushInteger(rankData.getRank());
								 luaState.pushInteger(rankData.getScore());
								 luaState.pushString(rankfriend.getCalrinexId());  
								 luaState.pushString(rankfriend.getDisplayName());
								 luaState.pushInteger(intIsUsingApp);
								 luaState.pushInteger(intIsSelf);
								 luaState.pushInteger(intIsFriend);
								 luaState.pushString(strOption);
								 luaState.call(11, 0);
							}
						}
						else
						{
							 luaState.pushValue(1);        
							 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
							 luaState.pushString("getRankingPreviousWithStageList");
							 luaState.pushString("ERROR");
							 luaState.call(3, 0);
						}
					} 
					else
					{
						 luaState.pushValue(1);        
						 luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
						 luaState.pushString("getRankingPreviousWithStageList");
						 luaState.pushString("ERROR");
						 luaState.call(3, 0);
					}
				}
				catch(Exception e)
				{
				}
				return 0;
			}
		}
		
		/**
	     * 前回のランキング件数を取得<br>
	     */
		private class GetRankingPreviousWithStageSizeCall implements NamedJavaFunction {

			@Override
			public String getName() {
				return "getRankingPreviousWithStageSize";
			}

			@Override
			public int invoke(LuaState luaState) {
			
				// Same rules as getRankingCurrentWithStageSize on the "_Previous" key. The log
				// lines only tell the branches apart.
				final String stageIdStr = luaState.checkString(2) + "_Previous";
				final int luaFunctionStackIndex = 1;
				luaState.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				List<RankingItem> previousList = null;
				if ( rankings != null )
				{
					previousList = rankings.get(stageIdStr);
					if ( rankings.containsKey(stageIdStr) == true )
					{
						
					}
					if ( previousList != null )
					{
						if ( previousList.size() > 0 )
						{
							Log.d("Calrinex","GetRankingPreviousWithStageSizeCall previousList.size() > 0 ");
							luaState.pushValue(1);        
							luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
							luaState.pushString("getRankingPreviousWithStageSize");
							luaState.pushString("SUCCESS");
							luaState.pushInteger(previousList.size());
							luaState.call(4, 0);
						}
						else
						{
							Log.d("Calrinex","GetRankingPreviousWithStageSizeCall previousList.size() < 0 ");
							luaState.pushValue(1);        
							luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
							luaState.pushString("getRankingPreviousWithStageSize");
							luaState.pushString("SUCCESS");
							luaState.pushInteger(0);
							luaState.call(4, 0);
						}
					}
					else
					{
						Log.d("Calrinex","GetRankingPreviousWithStageSizeCall previousList == null ");
						luaState.pushValue(1);        
						luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
						luaState.pushString("getRankingPreviousWithStageSize");
						luaState.pushString("SUCCESS");
						luaState.pushInteger(0);
						luaState.call(4, 0);
					}
				}
				else
				{
					Log.d("Calrinex","GetRankingPreviousWithStageSizeCall rankings == null ");
					luaState.pushValue(1);        
					luaState.pushString(RECIEVE_CALRINEX_MESSAGE);
					luaState.pushString("getRankingPreviousWithStageSize");
					luaState.pushString("SUCCESS");
					luaState.pushInteger(0);
					luaState.call(4, 0);
				}
				
				return 0;
			}
		}
	
	/**
     * 表示名を更新<br>
     */
	private class AsyncUpdateDisplayNameCall implements NamedJavaFunction 
	{
		@Override
			public String getName() {
				return "asyncUpdateDisplayName";
			}
		
			@Override
			public int invoke(LuaState L) {
				System.out.println("AsyncUpdateDisplayNameCall start");
				final int luaFunctionStackIndex = 1;
				try {
					L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
					} catch ( Exception ex ) {
					return 0 ;
				}            
				final String displayNameStr = L.checkString(2);
				// Set to pending before dispatch, so polling right after the call never sees the
				// previous update's result.
				isUpdateDisplayName = 2;
				System.out.println("AsyncUpdateDisplayNameCall  displayNameStr = "  +displayNameStr);
				L.pushValue(luaFunctionStackIndex);
				final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
				CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
				_context.runOnUiThread( new Runnable()
				{
					@Override
					public void run() 
					{
						CoronaRuntimeTask task = new CoronaRuntimeTask()
						{
							@Override
							public void executeUsing(CoronaRuntime runtime) 
							{
								runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
								try
								{
									Calrinex.asyncUpdateDisplayName(displayNameStr,new SimpleCalrinexCallback(){
										@Override
										public void onSuccess(){
											// On success the cached name is set to the requested
											// string without a refetch, so getDisplayName returns
											// it at once.
											DISPLAYNAME = displayNameStr;
											isUpdateDisplayName = 1;
										}
										@Override
										public void onError(CalrinexError error, String message){
											isUpdateDisplayName = 0;
										}
									});						
								}catch(Exception e) {
									isUpdateDisplayName = 0;
								}
							}
						};
						dispatcher.send(task);
					}
				});
				return 0;
			}
		}
	
	
	
	/**
     * アクセスページを更新<br>
     */
	private class AsyncUpdateUserAccessPageCall implements NamedJavaFunction {

		@Override
		public String getName() {
			return "asyncUpdateUserAccessPage";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("AsyncUpdateUserAccessPageCall start");
			final int luaFunctionStackIndex = 1;
			try {
				L.checkType(luaFunctionStackIndex, LuaType. FUNCTION) ;
				} catch ( Exception ex ) {
				return 0 ;
			}            
			// Argument 2 is the page name sent to Calrinex. The result is only logged, and the
			// request is skipped when no id is available.
			final String accessPageNameStr = L.checkString(2);
			Log.d("Calrinex","AsyncUpdateUserAccessPageCall  accessPageNameStr = "  +accessPageNameStr);
			L.pushValue(luaFunctionStackIndex);
			final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
			_context.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					CoronaRuntimeTask task = new CoronaRuntimeTask()
					{
						@Override
						public void executeUsing(CoronaRuntime runtime) 
						{
							runtime.getLuaState().unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
							try
							{
								String playgieid = Calrinex.getCalrinexId();
								// The request is skipped quietly when no Calrinex id is available.
								if ( playgieid != null  && !"".equals(playgieid) )
								{
									Calrinex.asyncUpdateUserAccessPage(accessPageNameStr,new SimpleCalrinexCallback(){
										
										@Override
										public void onError(CalrinexError error, String message){
											Log.d("Calrinex","AsyncUpdateUserAccessPageCall  onError");
										}
										@Override
										public void onSuccess(){
											Log.d("Calrinex","AsyncUpdateUserAccessPageCall  onSuccess");
										}
									});
								}
							} catch( Exception e) {
							}
						}
					};
					dispatcher.send(task);
				}
			});
			return 0;
		}
	}

	/**
	 * Lua の require() から呼ばれ、プラグインのライブラリ関数を登録する。
	 * @param L Corona ランタイムが使用している Lua ステート
	 * @return Lua 関数の戻り値の数
	 */
   @Override
   public int invoke(LuaState L) {
		// Each NamedJavaFunction class above is instantiated once here. getName supplies the key
		// each one is registered under, so the array's order does not matter.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new ToNamekoNeo(),
			new GpgsInit(),
			new GpgsShowLeaderboards(),
			new GpgsShowAchievements(),
			new GpgsIsSignedIn(),
			new GpgsRequestUnlockAchievement(),	
			new GpgsRequestSendHiscore(),
			new GpgsRequestSendDistance(),
			new EventEasyTrackerWrapper(),
			new ScreenEasyTrackerWrapper(),
			new InitCall(),
			new GetMyCalrinexIdCall(),
			new AsyncBindTwitterAccountCall(),
			new AsyncUnbindTwitterAccountCall(),
			new GetFriendsListCall(),
			new AsyncFetchPresentsCall(),
			new GetPresentsListCall(),
			new AsyncSendPresentCall(),
			new AsyncReceivePresentCall(), 
			new GetIsBindedTwitterCall(),
			new GetIsUnBindedTwitterCall(),
			new GetIsFetchFriendsCall(),
			new GetFriendsListSizeCall(),
			new GetIsFetchPresentsCall(),
			new GetActiveNetworkInfoCall(),
			new GetPresentsListSizeCall(),
			new AsyncUpdateDisplayNameCall(),
			new CalrinexStartPlayCall(),
			new CalrinexGetScoreCall(),
			new CalrinexSetScoreCall(),
			new AsyncSendScoreWithStageCall(),
			new AsyncFetchRankingCurrentWithStageCall(), 
			new GetRankingCurrentWithStageSizeCall(),
			new GetRankingCurrentWithStageListCall(),
			new AsyncFetchRankingPreviousWithStageCall(),
			new GetRankingPreviousWithStageSizeCall(),
			new GetRankingPreviousWithStageListCall(),
			new AsyncUpdateUserAccessPageCall(),
			new GetDisplayNameCall(),
			new GetIsUpdateDisplayNameCall(),
			new GetIsFetchRankingsCall(),
			new GetCurrentLimitDateCall()
		};
	
	   // Register this plugin into Lua with the following library name.
	   String libName = L.toString( 1 );
	   // Builds the module table named by the string that require passes as argument 1, with one
	   // entry per function, and leaves it on the stack for the return below.
	   L.register(libName, luaFunctions);
	
	   // Returning 1 indicates that the Lua require() function will return the above Lua library.
	   return 1;
   }
}
