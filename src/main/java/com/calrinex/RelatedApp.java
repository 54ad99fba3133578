package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * A related app. Without an explicit url it links to the app's store page; a click opens the app itself
 * when it is installed.
 */
public class RelatedApp extends RelatedItem {
	private String appId;
	private String packageName;
	private String className;
	private boolean using;
	private List<Friend> friends;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setUsing(boolean using) {
		this.using = using;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		return (url == null && packageName != null) ? "market://details?id=" + packageName : url;
	}

	@Override
	public void click(Activity activity) {
		try {
			// Throws NameNotFoundException when the package is not installed. The click then falls
			// back to the url.
			activity.getPackageManager().getPackageInfo(packageName, 0);
			activity.startActivity(new Intent(Intent.ACTION_MAIN).setClassName(packageName, className));
		} catch (PackageManager.NameNotFoundException e) {
			super.click(activity);
		}
	}

	@Override
	public RelatedItemType getType() {
		return RelatedItemType.RelatedApp;
	}

	@Override
	public String getTypeAsString() {
		// Must match the string that factoryFromType maps to RelatedApp.
		return "app";
	}
}
