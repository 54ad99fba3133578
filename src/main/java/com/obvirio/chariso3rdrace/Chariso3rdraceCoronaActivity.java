/*
 * Hosts the Corona game and connects several SDKs to the activity lifecycle. onCreate starts
 * StartupHelper, passes the launch intent to Calrinex, and sets the static CARController fields
 * before calling notifyAppLaunch. onNewIntent stores each new intent with setIntent before
 * forwarding it, so the next onResume reads that intent. onResume hands the activity to UnityAds;
 * for a VIEW intent whose URI authority matches URL_AUTHORITY, it writes the "level" extra to
 * SAVE_FILENAME in the Corona documents directory. onActivityResult and onDestroy pass their
 * events on to Calrinex.
 */
package com.obvirio.chariso3rdrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.calrinex.Calrinex;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.obvirio.charso3sx.StartupHelper;
import com.unity3d.ads.android.UnityAds;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.co.CAReward_Ack.CARController;

/**
 * Main game activity. It forwards lifecycle events and intents to Calrinex and saves a level ID
 * taken from VIEW intents.
 */
public class Chariso3rdraceCoronaActivity extends CoronaActivity {
	
	private static boolean configChangesFlg = false;
	private static int _orientation = 0;
	private static int _keyboardHidden = 0;
	private static final int id_title = 0x466C7374;
	
	
	/**
	 * Deep links are acted on only when their authority equals this value. SAVE_FILENAME names the
	 * file the level ID is written to.
	 */
	static final String URL_AUTHORITY = "fromnamekoneo";
	static final String SAVE_FILENAME = "fromnamekoneo.txt";
	static final String URL_CHARISO3RD = "charoso3rdrace";
	static final String URL_TEST_CHARISO3RD = "apptopasschariso3rd";

	//belvevo settings 

	public static final String BELVEVO_PROGRAM_ID = "YOUR_BELVEVO_PROGRAM_ID";
	public static final String BELVEVO_SECURITY_KEY = "YOUR_BELVEVO_SECURITY_KEY";

	public static final int RC_RESOLVE = 5000;
	public static final int RC_UNUSED = 5001;
	public static final int RC_SIGN_IN = 9001;

	private ADG adg;
	
	private ADGInterstitial adgInter;
	
	private static LinearLayout layout;
	
	private int gravity_;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
		Calrinex.onActivityResult(requestCode,resultCode,data);
  }

	@Override
	protected void onCreate(Bundle savedInstanceState)
  {
		super.onCreate(savedInstanceState);
    StartupHelper.start(this);
		

		Intent intent = getIntent();
		Calrinex.onNewIntent(intent);


		// Every CARController setting is a static assignment made before notifyAppLaunch runs with
		// the launch intent, so the call comes after all of them.
		CARController.appkey = "YOUR_CAR_APP_KEY";
		CARController.cid = "YOUR_CAR_CID";
		CARController.pid = "1";
		CARController.mcwait = false;
		CARController.nor = 1;
		CARController.cpi = "1";
		CARController.notifyAppLaunch(getApplicationContext(),getIntent());
  }

	@Override
	public void onStart() {
	    super.onStart();

	}

	@Override
	protected void onResume()
  {
		super.onResume();

		UnityAds.changeActivity(this);

		// The outer catch turns any runtime exception raised while reading the link, such as one
		// from the log calls on URI parts, into a log line, so onResume still completes.
		try
    {
			// Runs on every resume against getIntent: the launching intent, or the latest one
			// that onNewIntent set.
			Intent intent = getIntent();
			String action = intent.getAction();
			if( Intent.ACTION_VIEW.equals(action) )
			{
				Uri uri = intent.getData();
				if( uri != null )
				{
					//URLより抽出
					String g_Scheme = uri.getSchemeSpecificPart();
					String g_Authority = uri.getAuthority();
					Log.d("NamekoChariso", g_Scheme.toString());
					Log.d("NamekoChariso", g_Authority.toString());
					Log.d("NamekoChariso","file --------   0 " + g_Authority);
					
					// Only the authority decides the branch: a link whose authority is
					// "fromnamekoneo" goes on to the level extra, and any other authority is
					// ignored. The last path segment is only logged.
					if( URL_AUTHORITY.equals(g_Authority))
					{
						String g_path = uri.getLastPathSegment();
						Log.d("NamekoChariso", String.valueOf(g_path));
						
						//レベルIDの抽出
						String		param_id = intent.getStringExtra("level");
						Log.d("NamekoChariso","level = " + param_id);
						// A missing or empty "level" extra leaves any previously saved file as it
						// was.
						if( param_id != null && !"".equals(param_id) )
						{
							try
							{
								//******** ファイルに保存 *****
								CoronaActivity _context = CoronaEnvironment.getCoronaActivity(); 
								File documentsDir = CoronaEnvironment.getDocumentsDirectory(_context);
								File levelFile = new File(documentsDir, SAVE_FILENAME);
								// FileWriter opened this way truncates the file, so it holds only
								// the latest level ID; the finally block closes it even when write
								// throws.
								FileWriter	 filewriter = new FileWriter(levelFile);
								try
								{
									filewriter.write(param_id);
								}
								finally
								{
									filewriter.close();
								}
							}
							catch(IOException e)
							{
								Log.d("NamekoChariso", e.toString());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.d("NamekoChariso ex", e.toString());
		}
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent)
  {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in onResume would keep returning the original launch
		// intent, and later links would be ignored.
		setIntent(intent);
		Calrinex.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy()
  {
		// Calrinex is told about the destroy before the superclass tears the activity down.
		Calrinex.onDestroy();
		super.onDestroy();
	}
}
