package com.bririnex.quicksat.ws;

import com.bririnex.quicksat.entity.Satellite;

import java.util.Collection;

/**
 * This is the specification that should be fulfilled by the
 * ServiceManagerFacadeImpl WebService <br/>
 * <b>Background Info: </b>
 * <ul>
 * <li>Transaction hand be handled as a Singleton-Pattern</li>
 * <li>This class has nothing to do with UI interaction. Only Web-Services
 * calls</li>
 * <li>The Web-Service calls in this class are asynchronous and
 * they need to implement a callback. It can return a collection of
 * elements or an specific object</li>
 * <li>A WebService Callback is necessary to get the response of the called
 * procedure.</li>
 * <li>Exceptions and errors must handled through the call back returning an
 * appropriate error code or message</li>
 * </ul>
 */
public interface ServiceManagerFacade {

    /**
     * Returns nothing; results and errors reach the caller only through aCallback, after the
     * request completes.
     */
    void getAllSatelitesByLatLong(double latitude, double longitude, String countryCode, WebServiceCallback aCallback);

    /**
     * satelliteList may be null or empty; only satellite titles are sent.
     */
    void getAntennaEmplacement(Collection<Satellite> satelliteList, double latitude, double longitude,
                               String countryCode, String lang, WebServiceCallback aCallBack);

    void getAdvertisementImagesPath(String deviceType, WebServiceCallback aCallBack);

    /**
     * customSatelliteList entries also send their longitude, while satelliteList entries send
     * titles only.
     */
    void getAntennaEmplacementWithCustomSat(Collection<Satellite> satelliteList, Collection<Satellite> customSatelliteList,
                               double latitude, double longitude, String countryCode, String lang, WebServiceCallback
                               aCallBack);

}
