/*
 * Wraps one Satellite that the JSON nests under an InnerSat key inside each LNB entry.
 */
package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

public class InnerSat {

	@SerializedName("InnerSat")
	public Satellite satellite;

	public Satellite getSatellite() {
		return satellite;
	}

	public void setSatellite(Satellite satellite) {
		this.satellite = satellite;
	}

}
