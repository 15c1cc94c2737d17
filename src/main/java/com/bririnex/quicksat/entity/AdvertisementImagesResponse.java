/*
 * Gson mapping for an advertisement-image reply whose JSON nests everything under a "d" key.
 */
package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

/**
 * 
 * Object that will be converted from JSON data received.
 *
 */
public class AdvertisementImagesResponse {
	
	@SerializedName("d")
	public AdvertisementImagesResp advertisementImagesObj;

	public static class AdvertisementImagesResp {
		/**
		 * Gson leaves this null when Response is absent, so check errorCode before reading images.
		 */
		@SerializedName("Response")
		public Collection<AdvertisementImage> images;
		
		@SerializedName("ErrorCode")
		public String errorCode;
		
		@SerializedName("ErrorMessage")
		public String errorMessage;
	}

}
