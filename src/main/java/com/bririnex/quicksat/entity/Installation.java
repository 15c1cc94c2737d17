package com.bririnex.quicksat.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shared state of the installation being set up; reached only through getInstance, since the
 * constructor is private.
 */
public class Installation {

	private static Installation instance = null;
	
	/**
	 * Geolocated position of the user. 
	 * 
	 * Latitude in decimal degrees of the user coordinates
	 */
	private double userLatitude;
	
	/**
	 * Geolocated position of the user. 
	 * 
	 * Longitude in decimal degrees of the user coordinates
	 */
	private double userLongitude;
	
	/**
	 * Altitude of the user location.
	 */
	private double userAltitude;
	
	/*
	 * Temporal variables only for the location manually entered by the user.
	 */
	private double userTemporalManualLatitude;
	private double userTemporalManualLongitude;
	
	/**
	 * Country code of the user as a string.
	 */
	private String userCountryCode;
	
	private Emplacement selectedEmplacement;
	private Antenna selectedAnntena;
	
	/**
	 * List of all the satellites selected by the user.
	 */
	private List<Satellite> selectedSatellites;
	
	
	/*
	 * Whether the manually entered location is used.
	 */
	private boolean isLocationManual;
	
	/**
	 * List of user added satellites.
	 */
	private List<Satellite> manuallyAddedSatellites;
	

	private Installation() {
		setUserLatitude(0);
		setUserLongitude(0);
		setUserAltitude(0);
		
		this.setUserTemporalManualLatitude(0d);
		this.setUserTemporalManualLongitude(0d);
		
		this.selectedAnntena = null;
		this.selectedEmplacement = null;
		this.selectedSatellites = null;
		this.setUserTemporalManualLatitude(0);
		this.setUserTemporalManualLongitude(0);
		this.setLocationManual(false);
	}

	/**
	 * Creates the instance on first call and returns that same object afterwards; the reset
	 * methods clear its fields instead of replacing it.
	 */
	public static Installation getInstance() {
		if (instance == null) {
			instance = new Installation();
		}

		return instance;
	}

	/**
	 * Reset of objects representing the Installation so we can start a new one.
	 * 
	 * @return default Installation object
	 */
	public Installation resetInstance() {
		
		this.setUserLatitude(0d);
		this.setUserLongitude(0d);
		this.setUserCountryCode( null );
		this.setUserAltitude(0);
		
		// The selected antenna and the manually added satellites are left as they are here.
		setSelectedEmplacement(null);
		this.setSelectedSatellites(null);
		this.setLocationManual(false);
		this.setUserTemporalManualLatitude(0);
		this.setUserTemporalManualLongitude(0);
		
		// This is the shared instance, the same object as this.
		return instance;
	}

	/**
	 * Reset for a new calculus, but keeping user related objects (mainly, the user location)
	 * 
	 * @return the Installation instance
	 */
	public Installation resetCalculus() {
		
		// Only the emplacement is cleared; location, antenna and satellite selections survive for
		// the next calculation.
		setSelectedEmplacement(null);
		return instance;
	}

	public void setSelectedAnntena(Antenna selectedAntena) {
		this.selectedAnntena = selectedAntena;
	}

	public Antenna getSelectedAnntena() {
		return selectedAnntena;
	}

	public void setSelectedEmplacement(Emplacement selectedEmplacement) {
		this.selectedEmplacement = selectedEmplacement;
	}

	public Emplacement getSelectedEmplacement() {
		return selectedEmplacement;
	}

	//Constants: keys
	public static String KEY_CALLED_FROM_CALCULS = "CALLED_FROM_CALCULS";
	public static String KEY_CALLED_FROM_PRECAUTIONS = "CALLED_FROM_PRECAUTIONS";
	public static String KEY_IS_ELEVATION = "IS_ELEVATION";
	
	public void setUserLatitude(double userLatitude) {
		this.userLatitude = userLatitude;
	}

	public double getUserLatitude() {
		// While isLocationManual is set, the manual value is returned and the geolocated one is
		// kept aside. Example: geolocated 45.0, manual 48.8, manual on gives 48.8; turning it off
		// gives 45.0 again.
		return this.isLocationManual ? userTemporalManualLatitude : userLatitude;
	}

	public void setUserLongitude(double userLongitude) {
		this.userLongitude = userLongitude;
	}

	public double getUserLongitude() {
		return this.isLocationManual ? userTemporalManualLongitude : userLongitude;
	}

	public void setUserCountryCode(String userCountryCode) {
		this.userCountryCode = userCountryCode;
	}

	public String getUserCountryCode() {
		return userCountryCode;
	}

	/**
	 * @return the userAltitude
	 */
	public double getUserAltitude() {
		// Unlike latitude and longitude, altitude is not switched by isLocationManual.
		return userAltitude;
	}

	/**
	 * @param userAltitude the userAltitude to set
	 */
	public void setUserAltitude(double userAltitude) {
		
		this.userAltitude = userAltitude;
	}

	/**
	 * {@link Satellite} selected by the User.
	 * 
	 * @param selectedSatellites {@link Satellite} selected by the User.
	 */
	public void setSelectedSatellites(Collection<Satellite> selectedSatellites) {
		// Null clears the selection. Otherwise the entries are copied into a new list, so later
		// changes to the caller's collection are not seen here. The getter returns that stored
		// list itself.
		if (null == selectedSatellites) {
			this.selectedSatellites = null;
			return;
		}
		
		this.selectedSatellites = null;
		this.selectedSatellites = new ArrayList<Satellite>(selectedSatellites);
	}

	/**
	 * {@link Satellite} selected by the User.
	 * 
	 * @return {@link Satellite} selected by the User.
	 */
	public List<Satellite> getSelectedSatellites() {
		return selectedSatellites;
	}

	/**
	 * @param userTemporalManualLatitude the userTemporalManualLatitude to set
	 */
	public void setUserTemporalManualLatitude(double userTemporalManualLatitude) {
		this.userTemporalManualLatitude = userTemporalManualLatitude;
	}

	/**
	 * @param userTemporalManualLongitude the userTemporalManualLongitude to set
	 */
	public void setUserTemporalManualLongitude(double userTemporalManualLongitude) {
		this.userTemporalManualLongitude = userTemporalManualLongitude;
	}

	/**
	 * @return the isLocationManual
	 */
	public boolean isLocationManual() {
		return isLocationManual;
	}

	/**
	 * @param isLocationManual the isLocationManual to set
	 */
	public void setLocationManual(boolean isLocationManual) {
		this.isLocationManual = isLocationManual;
	}

	
	/**
	 * List of user added satellites.
	 * 
	 * @param manuallyAddedSatellites List of user added satellites.
	 */
	public void setManuallyAddedSatellites(Collection<Satellite> manuallyAddedSatellites) {
		// Same rule as setSelectedSatellites: null clears, anything else is copied into a new
		// list.
		if (null == manuallyAddedSatellites) {
			this.manuallyAddedSatellites = null;
			return;
		}
		
		this.manuallyAddedSatellites = null;
		this.manuallyAddedSatellites = new ArrayList<Satellite>(manuallyAddedSatellites);
	}

	/**
	 * List of user added satellites.
	 * 
	 * @return List of user added satellites.
	 */
	public List<Satellite> getManuallyAddedSatellites() {
		return manuallyAddedSatellites;
	}
}
