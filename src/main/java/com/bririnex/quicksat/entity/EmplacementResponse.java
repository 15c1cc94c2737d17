package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * Object that will be converted from JSON data received regarding installations.
 *
 */
public class EmplacementResponse {
	
	/**
	 * Payload sits under "d"; emplacement stays null when "Response" is missing, so check
	 * errorCode first.
	 */
	@SerializedName("d")
	public EmplacementResp emplacementObj;
	
	public static class EmplacementResp {
		@SerializedName("Response")
		public Emplacement emplacement;
		
		@SerializedName("ErrorCode")
		public String errorCode;
		
		@SerializedName("ErrorMessage")
		public String errorMessage;
	}

}
