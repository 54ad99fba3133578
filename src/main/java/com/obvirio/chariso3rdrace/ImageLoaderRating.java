/*
 * Adds a callback subtype for rating images; loading is inherited unchanged.
 */
package com.obvirio.chariso3rdrace;

/**
 * レーティング画像用のImageLoader。
 */
public class ImageLoaderRating extends ImageLoader {

	public interface CallBackImageRating extends CallBackImage {
	}
}
