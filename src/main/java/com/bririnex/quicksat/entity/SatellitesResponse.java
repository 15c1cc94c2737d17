package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

/**
 * 
 * Object that will be converted from JSON data received.
 *
 */
public class SatellitesResponse {
	
	@SerializedName("d")
	public SatellitesResp satelliteListObj;

	/**
	 * Unlike the other responses, no ErrorMessage is mapped here; only errorCode is read.
	 */
	public static class SatellitesResp {
		
		@SerializedName("Response")
		public Collection<Satellite> satellites;
		
		@SerializedName("ErrorCode")
		public String errorCode;
	}

}
