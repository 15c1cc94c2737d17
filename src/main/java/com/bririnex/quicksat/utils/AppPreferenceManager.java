/*
 * Keeps app settings in one private SharedPreferences file and answers questions about the setup
 * held by the Installation singleton. The first getInstance call creates the single instance and
 * stores its context statically, and every method uses that context, static ones included. So
 * getInstance must run before getUseGps, setUseGps or getContrPolarizationTextByMode. Each setter
 * writes with commit, which blocks until the value is stored. Readiness checks treat a latitude or
 * longitude of exactly 0, and a NaN angle, as unset.
 */
package com.bririnex.quicksat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class AppPreferenceManager {

    public static final String IMAGE_LOGO_URL_KEY = "imageLogoUrl";
    public static final String CALIBRATION_VALUE_KEY = "CALIBRATION_VALUE";
    public static final String GPS_STAUS_KEY = "GPS_STATUS";
    public static final String APP_LANGUAGE = "app_language";
    public static final String APP_RESUMED = "APP_RESUMED";
    public static final String APPSTAUS_FROM_KEY = "fromActivity";
    public static final String APPSTAUS_START = "started";
    /**
     * Name of the preferences file used by every read and write here.
     */
    static final String fDATA_FILE_NAME = "CahorsVisiosatAppData";
    /**
     * Static, so it outlives the instance. The FragmentActivity overload stores the application
     * context, while the other overload stores whatever context it is given.
     */
    private static Context mContext;

    private static AppPreferenceManager localManagerInstance = null;

    private AppPreferenceManager(Context pContext) {
        mContext = pContext;
    }

    public void setAppResumed(Boolean pAppResumed) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(AppPreferenceManager.APP_RESUMED, pAppResumed);
        editor.commit(); // apply changes
    }

    public Boolean isAppResumed() {
        return mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).getBoolean(AppPreferenceManager.APP_RESUMED, false);
    }

    public String getAppStatus() {
        // Returns APPSTAUS_START when no status has been stored.
        return mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).getString(AppPreferenceManager.APPSTAUS_FROM_KEY, AppPreferenceManager.APPSTAUS_START);
    }

    public void setAppStatus(String pKey) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(AppPreferenceManager.APPSTAUS_FROM_KEY, pKey);
        editor.commit(); // apply changes
    }

    /**
     * Reports UNKNOW when no antenna has been selected, otherwise the selected antenna's mode.
     */
    public Antenna.CahorsMode getAppMode() {
        if (Installation.getInstance().getSelectedAnntena() == null) {
            return Antenna.CahorsMode.UNKNOW;
        }
        return Installation.getInstance().getSelectedAnntena().getMode();
    }

    /**
     * Only the first call's context is kept. Later calls ignore their argument and return the
     * existing instance.
     */
    public static AppPreferenceManager getInstance(Context pContext) {
        if (localManagerInstance == null) {
            localManagerInstance = new AppPreferenceManager(pContext);
        }

        return localManagerInstance;
    }

    public static AppPreferenceManager getInstance(FragmentActivity pContext) {
        if (localManagerInstance == null) {
            localManagerInstance = new AppPreferenceManager(pContext.getApplicationContext());
        }

        return localManagerInstance;
    }

    public Installation getActiveInstallation() {
        return Installation.getInstance();
    }


    /**
     * Builds a new list on every call, with each name prefixed by the localized antenna_list_name
     * string. The last entry uses the antenna_name_another label and 0 as its third argument. The
     * initial capacity of 4 only sizes the backing array, and the list grows to hold all nine
     * entries.
     */
    public Collection<Antenna> getDefaultMonoAntenaList() {
        String tempSMC = null;
        ArrayList<Antenna> tempList = new ArrayList<Antenna>(4);

        tempSMC = String.format("%s", mContext.getString(R.string.antenna_list_name));
        tempList.add(new Antenna(tempSMC + " SMC 40", Antenna.CahorsMode.MONO, 13));
        tempList.add(new Antenna(tempSMC + " SMC 55", Antenna.CahorsMode.MONO, 9));
        tempList.add(new Antenna(tempSMC + " SMC 65", Antenna.CahorsMode.MONO, 9));
        tempList.add(new Antenna(tempSMC + " SMC 70", Antenna.CahorsMode.MONO, 8));
        tempList.add(new Antenna(tempSMC + " SMC 80", Antenna.CahorsMode.MONO, 7));
        tempList.add(new Antenna(tempSMC + " SMC 100", Antenna.CahorsMode.MONO, 26));
        tempList.add(new Antenna(tempSMC + " SMC 120", Antenna.CahorsMode.MONO, 9));
        tempList.add(new Antenna(tempSMC + " Bisat", Antenna.CahorsMode.MONO, 14));
        tempList.add(new Antenna(String.format("%s", mContext.getString(R.string.antenna_name_another)), Antenna.CahorsMode.MONO, 0));

        return tempList;
    }

    /**
     * Uses the same name prefix as the mono list, but holds a single MULTI entry.
     */
    public Collection<Antenna> getDefaultMultiAntenaList() {
        String tempSMC = null;
        ArrayList<Antenna> tempList = new ArrayList<Antenna>(4);
        tempSMC = String.format("%s", mContext.getString(R.string.antenna_list_name));
        tempList.add(new Antenna(tempSMC + " SMC Bigbisat", Antenna.CahorsMode.MULTI, 13));
        return tempList;
    }

    public String getAppLanguage() {
        String tempString;
        DebugLog.LOGD("Current device language: " + Locale.getDefault().getDisplayLanguage());
        DebugLog.LOGD("Current device language code: " + Locale.getDefault().getLanguage());

        SharedPreferences prefs = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE);
        // On first use the stored language is absent or empty, so one is picked and saved. That is
        // the device language code if it appears in the supported_languages array, otherwise
        // default_language.
        if (prefs.getString(AppPreferenceManager.APP_LANGUAGE, "").compareTo("") == 0) {
            if (Arrays.asList(mContext.getResources().getStringArray(R.array.supported_languages)).contains(Locale.getDefault().getLanguage())) {
                setAppLanguage(Locale.getDefault().getLanguage());
            } else {
                setAppLanguage(mContext.getResources().getString(R.string.default_language));
            }
        }

        // This read comes after any write above, so it returns the saved value. The device
        // language only serves as the fallback default.
        tempString = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).getString(AppPreferenceManager.APP_LANGUAGE, Locale.getDefault().getLanguage());

        return tempString;
    }

    public void setAppLanguage(String pLanguage) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(AppPreferenceManager.APP_LANGUAGE, pLanguage);
        editor.commit(); // apply changes
    }

    /**
     * Saves the code, sets the JVM default locale, then pushes a new Configuration carrying that
     * locale into the application resources, so strings loaded afterwards use it.
     */
    public void setLanguage(String pLanguage) {
        DebugLog.LOGD("setting language");
        Locale tempLocale = new Locale(pLanguage);
        setAppLanguage(pLanguage);
        Locale.setDefault(tempLocale);
        Configuration config = new Configuration();
        config.locale = tempLocale;
        mContext.getApplicationContext().getResources()
                .updateConfiguration(config, mContext.getApplicationContext().getResources().getDisplayMetrics());

        DebugLog.LOGD("Language set");
    }

    /**
     * Needs a country code plus a nonzero latitude and longitude. The manual variant below also
     * needs the manual flag set. The GPS variant needs the flag cleared but does not check the
     * country code.
     */
    public boolean isLocationDataSaved() {
        boolean haveData = false;

        if (Installation.getInstance().getUserCountryCode() != null &&
                Installation.getInstance().getUserLatitude() != 0 &&
                Installation.getInstance().getUserLongitude() != 0) {
            haveData = true;
        }

        return haveData;
    }

    public boolean isLocationManualDataSaved() {
        boolean haveData = false;

        if (Installation.getInstance().isLocationManual() == true
                && Installation.getInstance().getUserCountryCode() != null
                && Installation.getInstance().getUserLatitude() != 0
                && Installation.getInstance().getUserLongitude() != 0) {
            haveData = true;
        }

        return haveData;
    }

    public boolean isGpsLocationDataSaved() {
        boolean haveData = false;

        if (Installation.getInstance().isLocationManual() == false
                && Installation.getInstance().getUserLatitude() != 0
                && Installation.getInstance().getUserLongitude() != 0) {
            haveData = true;
        }

        return haveData;
    }

    public boolean isLocationSaved() {
        boolean haveData = false;

        if (Installation.getInstance().getUserLatitude() != 0 && Installation.getInstance().getUserLongitude() != 0) {
            haveData = true;
        }

        return haveData;
    }

    public boolean isCountryCodeSaved() {
        boolean haveData = false;

        if (Installation.getInstance().getUserCountryCode() != null) {
            haveData = true;
        }

        return haveData;
    }

    /**
     * Clears the Installation singleton, then deletes LNBImage.png from the private images folder
     * if the file exists.
     */
    public void resetInstalationInstance() {
        Installation.getInstance().resetInstance();

        //Delete LNB Image
        String localImagePath = mContext.getDir(mContext.getString(R.string.images_folder), Context.MODE_PRIVATE).toString() + "/LNBImage.png";
        File f = new File(localImagePath);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns false without a selected emplacement. MONO requires azimuth, elevation and
     * polarization to be non-NaN. MULTI requires azimuth, elevation and gyre angle to be non-NaN,
     * plus a non-null, non-empty contra-polarization value. Any other mode, such as UNKNOW, gives
     * false.
     */
    public boolean isCalculusReadyForMode(Antenna.CahorsMode pMode) {
        boolean ready = false;

        if (Installation.getInstance().getSelectedEmplacement() == null) {
            return ready;
        } else {
            Emplacement empl = Installation.getInstance().getSelectedEmplacement();
            if (pMode == Antenna.CahorsMode.MONO) {
                if (!Double.isNaN(empl.getAzimuth()) && !Double.isNaN(empl.getElevation()) && !Double.isNaN(empl.getPolarization())) {
                    ready = true;
                }
            } else if (pMode == Antenna.CahorsMode.MULTI) {
                if (!Double.isNaN(empl.getAzimuth()) && !Double.isNaN(empl.getElevation()) && !Double.isNaN(empl.getGyreAngle()) && empl.getContraPolirization() != null && !empl.getContraPolirization().isEmpty()) {
                    ready = true;
                }
            } else {
                return ready;
            }
        }

        return ready;
    }

    public void resetCalculusValues() {
        // Like resetInstalationInstance, but clears only the calculation results before removing
        // the same LNB image file.
        Installation.getInstance().resetCalculus();

        //Delete LNB Image
        String localImagePath = mContext.getDir(mContext.getString(R.string.images_folder), Context.MODE_PRIVATE).toString() + "/LNBImage.png";
        File f = new File(localImagePath);
        if (f.exists()) {
            f.delete();
        }
    }

    public static String getContrPolarizationTextByMode(Antenna.CahorsMode pMode) {
        String temp = "";
        // Any mode other than MULTI, including null, gets the mono text.
        if (Antenna.CahorsMode.MULTI == pMode) {
            temp = mContext.getString(R.string.contra_polarization_text_multi);
        } else {
            temp = mContext.getString(R.string.contra_polarization_text_mono);
        }
        return temp;
    }

    public static boolean getUseGps() {
        // GPS use defaults to true until setUseGps stores a value.
        return mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).getBoolean(AppPreferenceManager.GPS_STAUS_KEY, true);
    }

    public static void setUseGps(boolean pValue) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(AppPreferenceManager.GPS_STAUS_KEY, pValue);
        editor.commit(); // apply changes
    }

    public float getCalibrationValue() {
        // Returns 0.0 before any calibration has been saved.
        return mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).getFloat(AppPreferenceManager.CALIBRATION_VALUE_KEY, 0.0f);
    }

    public void setCalibrationValue(float pValue) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fDATA_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(AppPreferenceManager.CALIBRATION_VALUE_KEY, pValue);
        editor.commit(); // apply changes
    }

}
