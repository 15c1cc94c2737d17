/*
 * One LNB head of a pointing result, mapped by Gson from the MiniLNB, TypeLNB, RefLNB and
 * Satellites keys; its satellites list holds InnerSat wrappers, so callers unwrap each entry
 * through getSatellite.
 */
package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LNB {

	@SerializedName("MiniLNB")
	public boolean miniLNB;
	
	/**
	 * Kept as a raw integer; no mapping to named types happens here.
	 */
	@SerializedName("TypeLNB")
	public int typeLNB;
	
	@SerializedName("RefLNB")
	public String refLNB;
	
	@SerializedName("Satellites")
	public List<InnerSat> satellites;

	public boolean isMiniLNB() {
		return miniLNB;
	}

	public void setMiniLNB(boolean miniLNB) {
		this.miniLNB = miniLNB;
	}

	public int getTypeLNB() {
		return typeLNB;
	}

	public void setTypeLNB(int typeLNB) {
		this.typeLNB = typeLNB;
	}

	public String getRefLNB() {
		return refLNB;
	}

	public void setRefLNB(String refLNB) {
		this.refLNB = refLNB;
	}

	public List<InnerSat> getSatellites() {
		return satellites;
	}

	public void setSatellites(List<InnerSat> satellites) {
		this.satellites = satellites;
	}
}
