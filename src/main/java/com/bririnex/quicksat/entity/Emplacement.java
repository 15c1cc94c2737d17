/*
 * Holds one pointing result: the target satellite, azimuth, elevation and roll angles, a
 * polarization value, a message string and a list of LNB heads, each carrying its own satellites.
 * Gson fills most fields from capitalised JSON keys, while the contra-polarization text is
 * computed when the object is built.
 */
package com.bririnex.quicksat.entity;

import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Emplacement {

	@SerializedName("SatPointage")
	public Satellite satPointage;
	@SerializedName("Azimut")
	public double azimuth; // Azimut
	@SerializedName("Elevation")
	public double elevation;
	@SerializedName("Roulis")
	public double gyreAngle;
	/**
	 * With no SerializedName, Gson reads this from a JSON key spelled exactly polarization.
	 */
	public double polarization; // Polarisation
	/**
	 * Filled from the AlertMessageApp key despite the field name.
	 */
	@SerializedName("AlertMessageApp")
	public String LNBPosition;
	@SerializedName("Tetes")
	public List<LNB> lnbs; // Tetes [ LNB ]
	/**
	 * Set from the MULTI mode text on every construction, whatever antenna is selected; no setter
	 * changes it afterwards.
	 */
	public String ContraPolirization = AppPreferenceManager.getContrPolarizationTextByMode(Antenna.CahorsMode.MULTI); // Contrapolarisation 

	public Satellite getSatPointage() {
		return satPointage;
	}

	public void setSatPointage(Satellite satPointage) {
		this.satPointage = satPointage;
	}

	public String getLNBPosition() {
		return LNBPosition;
	}

	public void setLNBPosition(String lNBPosition) {
		LNBPosition = lNBPosition;
	}

	public List<LNB> getLnbs() {
		return lnbs;
	}

	public void setLnbs(List<LNB> lnbs) {
		this.lnbs = lnbs;
	}

	public String getContraPolirization() {
		return ContraPolirization;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	public double getPolarization() {
		return polarization;
	}

	public void setPolarization(double polarization) {
		this.polarization = polarization;
	}

	public double getGyreAngle() {
		return gyreAngle;
	}

	public void setGyreAngle(double gyreAngle) {
		this.gyreAngle = gyreAngle;
	}

}
