/*
 * Sends JSON POST requests to a remote web service and reports each outcome through a
 * WebServiceCallback. One shared instance, created by getInstance, keeps the HTTP client, the Gson
 * parser, the application Context and the base URL in static fields, so those fields stay unset
 * until the first getInstance call. Every request method follows the same path: it puts string
 * parameters in a HashMap, wraps the map in a JSONObject, and sends it as a StringEntity to
 * BASE_URL joined with an endpoint path read from string resources. An anonymous
 * TextHttpResponseHandler then passes start and finish straight to the callback. On success it
 * parses the body with Gson and checks the reply's errorCode against the name of ErrorCode.OK
 * before calling onSuccess or onFailure.
 */
package com.bririnex.quicksat.ws;

import android.content.Context;
import android.text.TextUtils;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.AdvertisementImagesResponse;
import com.bririnex.quicksat.entity.EmplacementResponse;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.entity.SatellitesResponse;
import com.bririnex.quicksat.utils.DebugLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class ServiceManagerFacadeImpl implements ServiceManagerFacade {

    /**
     * Created on the first getInstance call and never replaced after that, so every caller shares
     * the same client, context and base URL.
     */
    private static ServiceManagerFacade instance;
    private static String BASE_URL = "";

    /**
     * Static and shared by all four request methods; the constructor assigns it.
     */
    private static AsyncHttpClient client;
    private static Gson gsonInstance;
    private static Context appContext;

    /**
     * Private, so getInstance is the only way to build the object. Every static field is set here,
     * which is why no request can run before getInstance.
     */
    private ServiceManagerFacadeImpl(String baseURL, Context context) {
        // setting connection parameters
        client = new AsyncHttpClient();
        // AsyncHttpClient takes this timeout in milliseconds, so it is 10 seconds.
        client.setTimeout(10000);
        BASE_URL = baseURL;
        appContext = context;
        gsonInstance = new GsonBuilder().create();
    }

    /**
     * Only the first call's baseURL and context take effect; later calls return the existing
     * instance and ignore their arguments.
     */
    public static ServiceManagerFacade getInstance(String baseURL, Context context) {
        if (instance == null) {
            instance = new ServiceManagerFacadeImpl(baseURL, context);
        }
        return instance;
    }

    @Override
    public void getAllSatelitesByLatLong(double latitude, double longitude, String countryCode, final
    WebServiceCallback aCallback) {
        DebugLog.LOGD(("waiting service data: " + BASE_URL.concat(appContext.getString(R.string
                .WS_GET_SATELLITE_LIST)) + " " + String.valueOf
                (latitude)+ " " + String.valueOf(longitude)));

        // The values are put as strings, so latitude 40.5 goes into the JSON as "40.5", not as a
        // number. The key names are sent as written and must match what the service reads.
        HashMap<String, String> obj = new HashMap<String, String>();
        obj.put("aLatitud", String.valueOf(latitude));
        obj.put("aLongitud", String.valueOf(longitude));
        obj.put("aCountryCode", countryCode);
        JSONObject jsonObj = new JSONObject(obj);

        // other post params (JSON type)
        StringEntity params = null;

        // creating params
        try {
            // The single-argument StringEntity constructor is used here, so no charset is given,
            // unlike the two emplacement methods.
            params = new StringEntity(jsonObj.toString());
        } catch (UnsupportedEncodingException e) {
            // The exception is only logged and execution continues to the post below, with params
            // as it stands.
            DebugLog.LOGE(e.getMessage());
        }

        // requesting WebService
        client.post(appContext, BASE_URL.concat(appContext.getString(R.string
                .WS_GET_SATELLITE_LIST)), params, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                aCallback.onStart();
            }

            @Override
            public void onFinish() {
                aCallback.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                // Network errors and non-2xx HTTP statuses both arrive here. The callback gets
                // only the text "INTERNAL_ERROR"; the status code, body and throwable are dropped.
                aCallback.onFailure(ErrorCode.INTERNAL_ERROR.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Catches Gson parse errors and NullPointerExceptions from a reply that lacks
                // satelliteListObj or errorCode, and passes the exception message to onFailure.
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // response is ok...
                        SatellitesResponse msg = gsonInstance.fromJson(response, SatellitesResponse
                                .class);
                        DebugLog.LOGD(response);
                        // compareTo returning 0 means exact, case-sensitive equality with "OK",
                        // the enum constant's name. A server value of "ok" therefore takes the
                        // error branch.
                        if (msg.satelliteListObj.errorCode.compareTo(ErrorCode.OK.toString()) == 0) {
                            // The collection reaches the callback as a plain Object, so the
                            // receiver must cast it back to Collection<Satellite>.
                            Collection<Satellite> servicesDataList = msg
                                    .satelliteListObj.satellites;


                            // returning data through callback
                            aCallback.onSuccess(servicesDataList);
                        } else {
                            // there is WebService error show...
                            DebugLog.LOGE("getAllSatelitesByLatLong: ERROR_CODE: " + msg.satelliteListObj.errorCode);
                            // returning error code...
                            aCallback.onFailure(msg.satelliteListObj.errorCode);
                        }
                    } else {
                        // response is not available..
                        aCallback.onFailure("Web Service response empty message");
                        DebugLog.LOGE("getAllSatelitesByLatLong: " +
                                "Empty response!!!!!!");
                    }
                } catch (Exception ex) {
                    // returning error message...
                    aCallback.onFailure(ex.getMessage());
                }

            }
        });
    }

    @Override
    public void getAntennaEmplacement(Collection<Satellite> satelliteList, double latitude, double longitude,
                                      String countryCode, String lang, final WebServiceCallback aCallBack) {

        // This method and the custom-satellite variant send one extra key, aLang, alongside the
        // coordinates and country code.
        DebugLog.LOGI("wait service calc data...");

        // create request object
        HashMap<String, String> obj = new HashMap<String, String>();
        obj.put("aLatitud", String.valueOf(latitude));
        obj.put("aLongitud", String.valueOf(longitude));
        obj.put("aCountryCode", countryCode);
        obj.put("aLang", lang);

        // other post params (JSON type)
        StringEntity params = null;

        // satellite list processing
        StringBuilder builderSat = new StringBuilder();
        // A null list skips the loop, so aSatelliteList is sent as an empty string.
        if (satelliteList != null) {
            for (Satellite satellite : satelliteList) {
                // Titles are joined with '*'. Titles "A" and "B" build "A*B*", and the trailing
                // star is removed below to give "A*B".
                builderSat.append(satellite.getTitle() + "*");
            }
            // An empty list leaves the builder empty. lastIndexOf would then return -1, and
            // deleteCharAt(-1) would throw, so this guard is required.
            if (builderSat.length() > 0)
                builderSat.deleteCharAt(builderSat.lastIndexOf("*"));
        }
        // The key is always present, even when its value is the empty string.
        obj.put("aSatelliteList", builderSat.toString());
        // create object by HashMap
        JSONObject jsonObj = new JSONObject(obj);

        // creating params
        try {

            // This constructor sets the entity's content type and encodes it as UTF-8, so
            // non-ASCII titles or language codes reach the server intact.
            params = new StringEntity(jsonObj.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.LOGE(e.getMessage());
        }

        // requesting WebService
        client.post(appContext, BASE_URL.concat(appContext.getString(R.string
                .WS_GET_EMPLACEMENT_DATA)), params, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                aCallBack.onStart();
            }

            @Override
            public void onFinish() {
                aCallBack.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DebugLog.LOGE(ErrorCode.INTERNAL_ERROR.toString());
                // This passes the throwable's own message, not the INTERNAL_ERROR text that the
                // satellite-list request uses. Throwable.getMessage can return null.
                aCallBack.onFailure(throwable.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // response is ok...
                        EmplacementResponse msg = gsonInstance.fromJson(response, EmplacementResponse
                                .class);
                        DebugLog.LOGD(response);
                        // The same OK-name check as the satellite list. Here the failure branch
                        // hands the server's errorMessage to the callback, not its errorCode.
                        if (msg.emplacementObj.errorCode.compareTo(ErrorCode.OK.toString()) == 0) {
                            // returning data through callback
                            aCallBack.onSuccess(msg.emplacementObj.emplacement);
                        } else {
                            // there is WebService error show...
                            DebugLog.LOGE("getAntennaEmplacement ERROR_CODE: " + msg.emplacementObj.errorCode);
                            // returning error message...
                            aCallBack.onFailure(msg.emplacementObj.errorMessage);
                        }
                    } else {
                        // response is not available..
                        aCallBack.onFailure("Web Service response empty message");
                        DebugLog.LOGE("getAntennaEmplacement: Empty response!!!!!!");
                    }
                } catch (Exception ex) {
                    // returning error message...
                    aCallBack.onFailure(ex.getMessage());
                }

            }
        });
    }

    @Override
    public void getAntennaEmplacementWithCustomSat(Collection<Satellite> satelliteList,
                                                   Collection<Satellite> customSatelliteList,
                                                   double latitude, double longitude,
                                                   String countryCode, String lang,
                                                   final WebServiceCallback aCallBack) {
        DebugLog.LOGI("wait service calc data...");

        // create request object
        HashMap<String, String> obj = new HashMap<String, String>();
        obj.put("aLatitud", String.valueOf(latitude));
        obj.put("aLongitud", String.valueOf(longitude));
        obj.put("aCountryCode", countryCode);
        obj.put("aLang", lang);
        // other post params (JSON type)
        StringEntity params = null;

        // satellite list processing
        StringBuilder builderSat = new StringBuilder();
        // Besides the null check, an empty collection is also skipped, which leaves aSatelliteList
        // as "".
        if (satelliteList != null && satelliteList.isEmpty() == false) {
            for (Satellite satellite : satelliteList) {
                builderSat.append(satellite.getTitle() + "*");
            }
            if (builderSat.length() > 0)
                builderSat.deleteCharAt(builderSat.lastIndexOf("*"));
        }
        obj.put("aSatelliteList", builderSat.toString());

        // custom sat list processing
        StringBuilder builderCustomSat = new StringBuilder();
        if (customSatelliteList != null) {
            if (customSatelliteList.size() > 0) {
                for (Satellite satellite : customSatelliteList) {
                    // Each custom satellite is encoded as title|longitude and entries are
                    // separated by '*'. Titles "X" and "Y" with longitudes that print as 19.2 and
                    // -5.0 build "X|19.2*Y|-5.0*", which becomes "X|19.2*Y|-5.0" below.
                    builderCustomSat.append(satellite.getTitle() + "|" + satellite
                            .getLongitude() + "*");
                }
                // No guard is needed here because size() > 0 means at least one '*' was appended.
                builderCustomSat.deleteCharAt(builderCustomSat.lastIndexOf("*"));
                obj.put("aNewSatelliteList", builderCustomSat.toString());
                DebugLog.LOGD(builderCustomSat.toString());
            } else {
                // A null list and an empty list both send aNewSatelliteList as "", so the key is
                // always present in the request.
                obj.put("aNewSatelliteList", "");
            }
        } else {
            obj.put("aNewSatelliteList", "");
        }
        // create object by HashMap
        JSONObject jsonObj = new JSONObject(obj);

        // creating params
        try {

            params = new StringEntity(jsonObj.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.LOGE(e.getMessage());
        }

        // requesting WebService
        client.post(appContext, BASE_URL.concat(appContext.getString(R.string
                .WS_GET_EMPLACEMENT_DATA_WITH_CUSTOM_SAT)), params, "application/json", new TextHttpResponseHandler
                () {
            @Override
            public void onStart() {
                aCallBack.onStart();
            }

            @Override
            public void onFinish() {
                aCallBack.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport failures are reported with an "Error : " prefix before the throwable's
                // message.
                aCallBack.onFailure("Error : " + throwable.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // response is ok...
                        EmplacementResponse msg = gsonInstance.fromJson(response, EmplacementResponse
                                .class);
                        DebugLog.LOGD(response);
                        if (msg.emplacementObj.errorCode.compareTo(ErrorCode.OK.toString()) == 0) {
                            // returning data through callback
                            aCallBack.onSuccess(msg.emplacementObj.emplacement);
                        } else {
                            // there is WebService error show...
                            DebugLog.LOGE("getAntennaEmplacement ERROR_CODE: " + msg.emplacementObj.errorCode);
                            // returning error message...
                            aCallBack.onFailure(msg.emplacementObj.errorMessage);
                        }
                    } else {
                        // response is not available..
                        aCallBack.onFailure("Web Service response empty message");
                        DebugLog.LOGE("getAntennaEmplacement: Empty response!!!!!!");
                    }
                } catch (Exception ex) {
                    // returning error message...
                    aCallBack.onFailure(ex.getMessage());
                }

            }
        });
    }

    @Override
    public void getAdvertisementImagesPath(String deviceType, final WebServiceCallback
            aCallBack) {
        DebugLog.LOGI("wait service calc data...");

        // create request object
        HashMap<String, String> obj = new HashMap<String, String>();
        // The device type is the only parameter sent; no coordinates or language are included.
        obj.put("aDeviceType", deviceType);
        // create object by HashMap
        JSONObject jsonObj = new JSONObject(obj);

        // other post params (JSON type)
        StringEntity params = null;


        // creating params
        try {

            // Like the satellite-list request, this uses the single-argument constructor with no
            // explicit charset.
            params = new StringEntity(jsonObj.toString());
        } catch (UnsupportedEncodingException e) {
            DebugLog.LOGE(e.getMessage());
        }

        // requesting WebService
        client.post(appContext, BASE_URL.concat(appContext.getString(R.string
                .WS_GET_ADCERTISEMENT_IMAGES)), params, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                aCallBack.onStart();
            }

            @Override
            public void onFinish() {
                aCallBack.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DebugLog.LOGE(ErrorCode.INTERNAL_ERROR.toString());
                aCallBack.onFailure(throwable.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // response is ok...
                        AdvertisementImagesResponse msg = gsonInstance.fromJson(response,
                                AdvertisementImagesResponse.class);
                        DebugLog.LOGD(response);
                        // On OK, the images field of the parsed reply is passed to onSuccess as an
                        // Object.
                        if (msg.advertisementImagesObj.errorCode.compareTo(ErrorCode.OK.toString()) == 0) {
                            // returning data through callback
                            aCallBack.onSuccess(msg.advertisementImagesObj.images);
                        } else {
                            // there is WebService error show...
                            DebugLog.LOGE("getAntennaEmplacement ERROR_CODE: " + msg.advertisementImagesObj.errorCode);
                            // returning error message...
                            aCallBack.onFailure(msg.advertisementImagesObj.errorMessage);
                        }
                    } else {
                        // response is not available..
                        aCallBack.onFailure("Web Service response empty message");
                        DebugLog.LOGE("getAntennaEmplacement: Empty response!!!!!!");
                    }
                } catch (Exception ex) {
                    // returning error message...
                    aCallBack.onFailure("Error : " + ex.getMessage());
                }

            }
        });
    }

    /**
     * Codes are compared by their names through toString. In this class only OK is matched against
     * replies, and INTERNAL_ERROR's name is the text reported on HTTP failure in the
     * satellite-list request.
     */
    public enum ErrorCode {
        OK,
        INVALID_PARAMETERS,
        EMPTY_LIST,
        VISIO_SAT_EXCEPTION,
        INTERNAL_ERROR,
        WRONG_COORDINATES,
        WRONG_SATELLITE_COORDINATES,
        WRONG_CALCULATED_VALUES
    }

}
