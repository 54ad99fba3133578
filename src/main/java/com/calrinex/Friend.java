/*
 * Holds display data for one friend; only getDisplayName normalises its value, and membership is
 * worked out from whether an id is set.
 */
package com.calrinex;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Friend entry. A calrinexId is present only for users who have an account.
 */
public class Friend {

	private String calrinexId;
	private String displayName;
	private Date lastIconUpdatedAt = null;
	private Bitmap displayPhoto;
	private String option;
	/**
	 * Starts as an empty string, not null, so callers can read it without a null check.
	 */
	private String lastStage = "";
	private boolean usingApp = false;

	public Bitmap getDisplayPhoto() {
		return displayPhoto;
	}

	public void setDisplayPhoto(Bitmap displayPhoto) {
		this.displayPhoto = displayPhoto;
	}


	public String getCalrinexId() {
		return calrinexId;
	}

	public void setCalrinexId(String calrinexId) {
		this.calrinexId = calrinexId;
	}

	public String getDisplayName() {
		// null, the literal text "null" and an empty name all come back as "", so this never
		// returns null.
		if(this.displayName == null || "null".equals(this.displayName) || this.displayName.isEmpty()) {
			return "";
		} else {
			return displayName;
		}
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Counts any non-null id, even an empty one, as membership.
	 */
	public boolean isMember() {
		return calrinexId != null;
	}	
	
	public Date getLastIconUpdatedAt() {
		return lastIconUpdatedAt;
	}
	
	public void setLastIconUpdatedAt(Date date) {
		lastIconUpdatedAt = date;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getLastStage() {
		return lastStage;
	}

	public void setLastStage(String lastStage) {
		this.lastStage = lastStage;
	}

	public boolean isUsingApp() {
		return usingApp;
	}

	public void setUsingApp(boolean usingApp) {
		this.usingApp = usingApp;
	}
}
