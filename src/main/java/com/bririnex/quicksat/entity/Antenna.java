/*
 * Plain mutable holder for an antenna's title, mode and an integer alpha, filled field by field
 * through setters after the no-argument constructor or all at once through the three-argument one.
 */
package com.bririnex.quicksat.entity;

/**
 * An {@link Antenna} object which contains Antenna related information
 * 
 */
public class Antenna {

    /**
     * Enum representing the supported {@link Antenna} mode
     * 
     */
    public static enum CahorsMode {
        /**
         * UNKNOW is kept as spelled; renaming it changes the constant's name() and valueOf lookup.
         */
        MONO, MULTI, UNKNOW
    };

    private String      title;
    private CahorsMode  mode;
    private int         alpha;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CahorsMode getMode() {
        return mode;
    }

    public void setMode(CahorsMode mode) {
        this.mode = mode;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public Antenna() {
    }

    public Antenna(String title, CahorsMode mode, int alpha) {
        this.title = title;
        this.mode = mode;
        this.alpha = alpha;
    }
}
