package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Corona plugin loader, loaded by require("RalbeVia.ads.chariso3AdsProvider"): registers the Lua functions that hand
 * the game's ad calls on to the plugins of this package.
 * add(provider, sceneName), open(provider, sceneName [, accidentalClick]) and close(provider, sceneName) name the
 * plugin, because most plugins act on any scene: the provider is the plugin's class name without "Plugin", e.g.
 * "ADG", "ADGInterstitial", "FluctInterstitialView", "Applipromotion", "ApplipromotionVideo", "DirectTapFullScreen",
 * "DirectTapList", "Metaps", "RwVideo", "UnityVideoAds". A call a plugin does not have is only logged.
 * The plugins' other statics: update() (ADG), retry() and setPreferencesInt(key, value) (Fluct), and the reward flags
 * getIsViewingApplipromotionVideo(), getIsViewingVideo() (RwVideo) and getIsViewingUnityAds(), each a number.
 */
public class LuaLoader implements JavaFunction
{
	private static final String _AdsProviderLogTag = "chariso3AdsProvider";

	private static class Call implements NamedJavaFunction {
		private final String name;

		Call(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int invoke(LuaState L) {
			// The activity is read afresh on every call and handed to each plugin.
			Activity activity = CoronaEnvironment.getCoronaActivity();
			// These functions return before arguments 1 and 2 are read, so only setPreferencesInt
			// takes arguments. A return of 1 means one number is left for Lua.
			switch (name) {
			case "update": ADGPlugin.update(activity); return 0;
			case "retry": FluctInterstitialViewPlugin.retry(activity); return 0;
			// The Lua number is truncated toward zero, so 2.9 is stored as 2.
			case "setPreferencesInt": FluctInterstitialViewPlugin.setPreferencesInt(activity, L.checkString(1), (int) L.checkNumber(2)); return 0;
			case "getIsViewingApplipromotionVideo": L.pushNumber(ApplipromotionVideoPlugin.getIsViewingApplipromotionVideo()); return 1;
			case "getIsViewingVideo": L.pushNumber(RwVideoPlugin.getIsViewingVideo()); return 1;
			case "getIsViewingUnityAds": L.pushNumber(UnityVideoAdsPlugin.getIsViewingUnityAds()); return 1;
			}
			// add, open and close
			String provider = L.checkString(1);
			// checkString raises a Lua error when either argument is missing or not a string, so
			// add, open and close need both before any plugin runs.
			String sceneName = L.checkString(2);
			// The key is the function name, a space and the provider, e.g. "open ADG".
			switch (name + " " + provider) {
			case "add ADG": ADGPlugin.add(activity, sceneName); break;
			case "open ADG": ADGPlugin.open(activity, sceneName); break;
			case "close ADG": ADGPlugin.close(activity, sceneName); break;
			case "add ADGInterstitial": ADGInterstitialPlugin.add(activity, sceneName); break;
			// The third argument is optional. Lua gives false for it when it is absent or nil.
			case "open ADGInterstitial": ADGInterstitialPlugin.open(activity, sceneName, L.toBoolean(3)); break;
			case "close ADGInterstitial": ADGInterstitialPlugin.close(activity, sceneName); break;
			// Fluct has no add, and its close takes no scene.
			case "open FluctInterstitialView": FluctInterstitialViewPlugin.open(activity, sceneName); break;
			case "close FluctInterstitialView": FluctInterstitialViewPlugin.close(activity); break;
			case "add Applipromotion": ApplipromotionPlugin.add(activity, sceneName); break;
			case "open Applipromotion": ApplipromotionPlugin.open(activity, sceneName); break;
			case "close Applipromotion": ApplipromotionPlugin.close(activity, sceneName); break;
			case "add ApplipromotionVideo": ApplipromotionVideoPlugin.add(activity, sceneName); break;
			case "open ApplipromotionVideo": ApplipromotionVideoPlugin.open(activity, sceneName); break;
			case "close ApplipromotionVideo": ApplipromotionVideoPlugin.close(activity, sceneName); break;
			case "add DirectTapFullScreen": DirectTapFullScreenPlugin.add(activity, sceneName); break;
			case "open DirectTapFullScreen": DirectTapFullScreenPlugin.open(activity, sceneName); break;
			case "close DirectTapFullScreen": DirectTapFullScreenPlugin.close(activity, sceneName); break;
			case "add DirectTapList": DirectTapListPlugin.add(activity, sceneName); break;
			case "open DirectTapList": DirectTapListPlugin.open(activity, sceneName); break;
			case "close DirectTapList": DirectTapListPlugin.close(activity, sceneName); break;
			case "add Metaps": MetapsPlugin.add(activity, sceneName); break;
			case "open Metaps": MetapsPlugin.open(activity, sceneName); break;
			case "close Metaps": MetapsPlugin.close(activity, sceneName); break;
			case "add RwVideo": RwVideoPlugin.add(activity, sceneName); break;
			case "open RwVideo": RwVideoPlugin.open(activity, sceneName); break;
			case "close RwVideo": RwVideoPlugin.close(activity, sceneName); break;
			case "add UnityVideoAds": UnityVideoAdsPlugin.add(activity, sceneName); break;
			case "open UnityVideoAds": UnityVideoAdsPlugin.open(activity, sceneName); break;
			case "close UnityVideoAds": UnityVideoAdsPlugin.close(activity, sceneName); break;
			// An unknown pair is only logged, and the Lua call still returns no values.
			default: Log.d(_AdsProviderLogTag, "no " + name + " for " + provider); break;
			}
			return 0;
		}
	}

	/**
	 * Lua の require() から呼ばれ、プラグインのライブラリ関数を登録する。
	 */
	@Override
	public int invoke(LuaState L) {
		// Each name here must also be a case in Call.invoke. Any other name is treated as add,
		// open or close.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new Call("add"),
			new Call("open"),
			new Call("close"),
			new Call("update"),
			new Call("retry"),
			new Call("setPreferencesInt"),
			new Call("getIsViewingApplipromotionVideo"),
			new Call("getIsViewingVideo"),
			new Call("getIsViewingUnityAds")
		};
		// register fills the global table named by require's argument and leaves it on the stack for require to return.
		L.register(L.toString(1), luaFunctions);
		// One result: the library table that register leaves on the stack.
		return 1;
	}
}
