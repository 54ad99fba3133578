/*
 * Defines what AdView needs from its owner: callbacks for playback, clicks, close, failure,
 * visibility and mute changes, plus the ready flag, configuration, background color and control
 * size that AdView reads.
 */
package com.nordelin.ads;

public interface AdViewListener {
	
	public void onPlaying();
	
	public void onClick();
	
	public void onCompletion();
	
	public void onClickToFullscreen();
	
	public void onClose();
	
	public void onFailedToPlayAd(ErrorCode error);

    public void onAdViewVisible();

    public void onAdViewInvisible();
    
    public void onMute();
    
    public void onUnmute();
    
    public int getBackgroundColor();

    public int getBaseControlSize();
    
    public boolean isReady();
    
    public void load();
    
    public AdConfiguration getAdConfiguration();

}
