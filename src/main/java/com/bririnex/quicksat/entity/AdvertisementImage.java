package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One advertisement image of the web service: its language and its path on the server.
 */
public class AdvertisementImage {

	@SerializedName("Language")
	public String language;

	/**
	 * Server path, e.g. "~/ads/ANDROID/ad_en.png"; the '~' stands for SERVER_URL.
	 */
	@SerializedName("ImagePath")
	public String imagePath;
}
