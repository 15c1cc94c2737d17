package com.bririnex.quicksat.ws;

/**
 * This is a CallBack wrapper class for calling Web-Services <br />
 * It should be extended by the class which needs to acces some Web-Service
 * transaction
 */
public class WebServiceCallback {

    /**
     * All methods are empty by default; subclasses override only the events they need.
     */
    public void onSuccess(Object response) {
    }

    public void onFailure(String errormessage) {
    }

    public void onStart() {

    }

    public void onFinish() {

    }
}
