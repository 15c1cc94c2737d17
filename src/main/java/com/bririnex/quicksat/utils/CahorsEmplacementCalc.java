/*
 * Computes the dish pointing angles, azimuth, elevation and polarization, in degrees, from the
 * user's latitude and longitude and a satellite longitude. The first overload takes the longitude
 * of the first selected satellite and hands it to the second. Both report through the caller's
 * StringBuilder by appending an ErrorCode, OK on success, and return null on failure, including
 * caught exceptions.
 */
package com.bririnex.quicksat.utils;

import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;

public class CahorsEmplacementCalc {

    /**
     * Dimensionless constant that enters only the elevation formula.
     */
    private final static double r = 6.612f;

    /**
     * Main method to calculate the Emplacement of the LNB for one of the modes.
     *
     * @param pInstallation the current Installation with Latitude, Longitude, and SatellitList
     * @return Emplacement filled with the required data
     */
    public static Emplacement calcEmplacementDataForMode(Installation pInstallation, StringBuilder pStatus) {
        try {
            double sLongitude = 0;
            if ((pInstallation.getSelectedSatellites() == null) || (pInstallation.getSelectedSatellites().size() == 0)) {
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.EMPTY_LIST);
                return null;
            }

            // Only the first selected satellite is used, and a longitude of exactly 0 is rejected
            // as missing.
            if (pInstallation.getSelectedSatellites().get(0).longitude == 0) {
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.WRONG_SATELLITE_COORDINATES);
                return null;
            } else {
                sLongitude = pInstallation.getSelectedSatellites().get(0).longitude;
                DebugLog.LOGD("Sat Long Degrees: " + pInstallation.getSelectedSatellites().get(0).longitude + " -- Sat Long Radians: " + sLongitude);
            }

            return calcEmplacementDataForMode(pInstallation, sLongitude, pStatus);
        } catch (Exception e) {
            DebugLog.LOGE(e.getMessage());
            pStatus.append(ServiceManagerFacadeImpl.ErrorCode.INTERNAL_ERROR);
            return null;
        }
    }

    /**
     * Main method to calculate the Emplacement of the LNB for one of the modes.
     *
     * @param pInstallation the current Installation with Latitude, Longitude
     * @param pLongitude    the selected satellite longitue
     * @return Emplacement filled with the required data
     */
    public static Emplacement calcEmplacementDataForMode(Installation pInstallation, double pLongitude, StringBuilder pStatus) {

        double long_result = 0, azimuth = 0, elevation = 0, polarization = 0, Lt = 0, Ln = 0;
        try {
            Lt = Math.toRadians(pInstallation.getUserLatitude());
            Ln = Math.toRadians(pInstallation.getUserLongitude());

            DebugLog.LOGD("Math.toRadians: " + Lt);
            // A latitude or longitude of exactly 0 degrees is treated as absent, so a site on the
            // equator or the prime meridian gets WRONG_COORDINATES.
            if (Lt == 0 || Ln == 0) {
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.WRONG_COORDINATES);
                DebugLog.LOGE("No user coordinates");
                return null;
            }

            DebugLog.LOGD("Calc EMP, User Latitude: " + Lt + "User Longitude: " + Ln);

            // Longitude difference in radians, user minus satellite. Its sign sets the sign of the
            // azimuth offset and of the polarization.
            long_result = (Math.toRadians(pInstallation.getUserLongitude() - pLongitude));

            DebugLog.LOGD("Result Long: " + long_result);

            elevation = Math.toDegrees(Math.atan((r * Math.cos(Lt) * Math.cos(long_result) - 1) / (r * Math.sqrt(1 - Math.pow(Math.cos(Lt), 2) * Math.pow(Math.cos(long_result), 2)))));
            // The base of 180 applies at or north of the equator, and 0 applies south of it.
            // Example: latitude 45, user longitude 2 and satellite longitude 19.2 give a
            // difference of -17.2 degrees. atan(tan(-17.2)/sin 45) is about -23.6, so azimuth is
            // about 156.4. Polarization, atan(sin(-17.2)/tan 45), is about -16.5, and elevation
            // comes out about 35.4.
            azimuth = (Lt < 0 ? 0 : 180) + (Math.toDegrees(Math.atan((Math.tan(long_result)) / Math.sin(Lt))));
            polarization = Math.toDegrees(Math.atan(Math.sin(long_result) / Math.tan(Lt)));

            Emplacement vEmplacement = new Emplacement();

            // The angles are checked in order. The first NaN stops the calculation with
            // WRONG_CALCULATED_VALUES, and the partly filled Emplacement is discarded.
            if (Double.isNaN(azimuth)) {
                DebugLog.LOGE("_azimuth is not a number");
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.WRONG_CALCULATED_VALUES);
                return null;
            } else {
                vEmplacement.azimuth = azimuth;
            }

            if (Double.isNaN(elevation)) {
                DebugLog.LOGE("_elevation is not a number");
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.WRONG_CALCULATED_VALUES);
                return null;
            } else {
                vEmplacement.elevation = elevation;
            }

            if (Double.isNaN(polarization)) {
                DebugLog.LOGE("_polarization is not a number");
                pStatus.append(ServiceManagerFacadeImpl.ErrorCode.WRONG_CALCULATED_VALUES);
                return null;
            } else {
                vEmplacement.polarization = polarization;
            }

            pStatus.append(ServiceManagerFacadeImpl.ErrorCode.OK);
            return vEmplacement;

        } catch (Exception e) {
            DebugLog.LOGE(e.getMessage());
            pStatus.append(ServiceManagerFacadeImpl.ErrorCode.INTERNAL_ERROR);
            return null;
        }
    }
}
