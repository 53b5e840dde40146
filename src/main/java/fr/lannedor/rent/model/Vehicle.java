/*
 * Describes one rental vehicle: identity, plate, category, fuel and kilometer readings, three
 * damage lists and upload error data. getPhotos and getDeleted create their lists on first use, so
 * they never return null, while getMandatory returns whatever was set, possibly null. toString
 * builds a "plate - description" label once and caches it.
 */
package fr.lannedor.rent.model;

import java.util.ArrayList;

public class Vehicle {
    /**
     * VehicleCategories.getCategoryLevel returns LEVEL_2 for a letter category and LEVEL_1 for
     * anything else.
     */
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    /**
     * Public and starts at -1, which no list position uses; no method in this class changes it.
     */
    public int selectedIndex = -1;
    private int status;
    private String vehicleId;
    private String numberPlate;
    private String category;
    private String description;
    private String gasoline;
    private String color;
    private int km;
    private int gaz;
    private ArrayList<Damage> photos;
    private ArrayList<Damage> mandatory;
    private ArrayList<Damage> deleted;
    private String displayLabel;
    private int uploadError;
    private long errorTimestamp;
    private int syncCount;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUploadError(int error) {
        this.uploadError = error;
    }

    public String getCategory() {
        return category;
    }

    public String getColor() {
        return color;
    }

    /**
     * Lazily created, so repeated calls return the same list and additions persist; after
     * setDeleted(null), the next call creates a fresh empty list.
     */
    public ArrayList<Damage> getDeleted() {
        if (deleted == null)
            deleted = new ArrayList<>();
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public long getErrorTimestamp() {
        return errorTimestamp;
    }

    public String getGasoline() {
        return gasoline;
    }

    public int getGaz() {
        return gaz;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public int getKm() {
        return km;
    }

    public ArrayList<Damage> getMandatory() {
        return mandatory;
    }

    public String getNumberPlate() {
        return numberPlate;
    }

    public ArrayList<Damage> getPhotos() {
        if (photos == null)
            photos = new ArrayList<>();
        return photos;
    }

    public int getStatus() {
        return status;
    }

    public int getUploadError() {
        return uploadError;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDeleted(ArrayList<Damage> deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrorTimestamp(long errorTimestamp) {
        this.errorTimestamp = errorTimestamp;
    }

    public void setGasoline(String gasoline) {
        this.gasoline = gasoline;
    }

    @Override
    public String toString() {
        // Built on the first call only: with plate "AB-123-CD" and description "Clio" it is
        // "AB-123-CD - Clio", and later setNumberPlate or setDescription calls do not change it. A
        // null field at that moment appears as "null".
        if (displayLabel == null)
            displayLabel = numberPlate + " - " + description;
        return displayLabel;
    }

    public void setGaz(int gaz) {
        this.gaz = gaz;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public void setMandatory(ArrayList<Damage> damages) {
        this.mandatory = damages;
    }

    public void setNumberPlate(String numberPlate) {
        this.numberPlate = numberPlate;
    }

    public void setPhotos(ArrayList<Damage> photos) {
        this.photos = photos;
    }

}
