/*
 * Holds relative request paths for the remote service operations, each starting with a slash. It
 * also holds two identifying strings, a radical string that starts empty and may be reassigned at
 * run time, and a retry limit.
 */
package fr.lannedor.rent;

public class Endpoints {

    public static final String tabletCode = "YOUR_APP_ID";
    public static final String appAlias = "YOUR_APP_SECRET";
    /**
     * Unlike every other field here it is not final, so it is mutable state shared by all callers.
     */
    public static String radical="";

    public static final String notificationPath = "/notification";
    public static final String vehiclesPath = "/vehicles";
    public static final String contractsPath = "/contrats";
    public static final String downloadPendingPath = "/downloadpending";
    public static final String downloadPickedUpPath = "/downloadpickedup2";
    public static final String imagePath = "/img";
    public static final String vehiclesBolPath = "/vehiclesBOL";
    public static final String vehiclesEolPath = "/vehiclesEOL";
    public static final String uploadBolPath = "/uploadBOL";
    public static final String uploadEolPath = "/uploadEOL";
    public static final String uploadPath = "/upload";
    public static final String updatePath = "/update";
    public static final String getUrlPath = "/GetUrl";
    public static final String getTokenPath = "/GetJeton";
    public static final String authenticationPath = "/authentificationv2";
    public static final String vehiclePhotosPath = "/vehiclephotos";
    public static final String vehiclePhotosDepartPath = "/vehiclephotosdepart";

    /**
     * A static final int is a compile-time constant, so code that reads it inlines the value and
     * must be recompiled if it changes.
     */
    public static final int retryLimit = 40;

}
