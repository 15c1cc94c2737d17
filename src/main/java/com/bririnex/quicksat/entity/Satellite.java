package com.bririnex.quicksat.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A satellite as the web service lists it, or as the user adds it by hand (id -666).
 */
public class Satellite {

	@SerializedName("Id")
	public int id;

	@SerializedName("Title")
	public String title;

	/**
	 * Orbital position in degrees, east positive and west negative.
	 */
	@SerializedName("Longitude")
	public double longitude;

	/**
	 * Longitude as shown to the user, e.g. "19.2°E".
	 */
	@SerializedName("LongitudeDesc")
	public String longitudeDesc;

	/**
	 * Azimuth in degrees, as text, sent with the satellites of an emplacement.
	 */
	@SerializedName("AngleAZ")
	public String angleAZ;

	/**
	 * Place on the LNB picture, as fractions of its width and height (e.g. "0.5").
	 */
	@SerializedName("PosX")
	public String posX;

	@SerializedName("PosY")
	public String posY;

	/**
	 * Azimuth and elevation worked out on the phone when the satellite is picked.
	 */
	private float azimuth;
	private float elevation;

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLongitudeDesc() {
		return longitudeDesc;
	}

	public void setLongitudeDesc(String longitudeDesc) {
		this.longitudeDesc = longitudeDesc;
	}

	public String getAngleAZ() {
		return angleAZ;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public float getElevation() {
		return elevation;
	}

	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	/**
	 * Text of the satellite in the list: its title and its longitude description.
	 */
	public String getTitleDesc() {
		return title + " " + longitudeDesc;
	}

	@Override
	public String toString() {
		return "Satellite [id=" + id + ", title=" + title + ", longitude=" + longitude + ", longitudeDesc=" + longitudeDesc + "]";
	}
}
