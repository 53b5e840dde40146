/*
 * Holds the state of one vehicle rental contract across pickup and return: customer identity, the
 * vehicle, the agent on each side, dates, kilometer and fuel readings, comments, signatures and
 * checkable options. It also carries screen flags, such as kilometer checks, a dismissed dialog
 * and whether the photos tab has loaded, plus an upload error code and timestamp. Every member is
 * a plain getter or setter without validation, so callers must keep the fields consistent with one
 * another, for example the kilometer readings and the flags that describe them.
 */
package fr.lannedor.rent.model;

import fr.lannedor.rent.OptionSection;

import java.util.ArrayList;

public class RentalContract {
    /**
     * Plain int codes: setStatus accepts any value, so nothing here ensures that status holds one
     * of STATUS_NEW to STATUS_DONE.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_DONE = 2;
    /**
     * The TAB_, SIGNATURE_ and ROLE_ groups reuse the same small values as STATUS_, so a number
     * alone does not tell which group it belongs to.
     */
    public static final int TAB_GENERAL = 0;
    public static final int TAB_DAMAGE = 1;
    public static final int TAB_PHOTOS = 2;
    public static final int TAB_FUEL = 3;
    public static final int TAB_NOTES = 4;
    public static final int SIGNATURE_NONE = 0;
    public static final int SIGNATURE_CLIENT = 1;
    public static final int SIGNATURE_AGENT = 2;

    public static final int ROLE_PICKUP = 0;
    public static final int ROLE_RETURN = 1;
    private String category;
    /**
     * Pickup and return agents are separate references; the setters store the object passed, so
     * later changes to that object show through the contract.
     */
    private AgentCredentials pickupAgent;
    private AgentCredentials returnAgent;
    private String number;
    private String firstname;
    private String lastname;
    private String email;
    private Vehicle vehicle;
    private long pickupDate;
    private long returnDate;
    /**
     * Kilometer and fuel readings are ints with no range checks, while vehicleGaz is a separate
     * String.
     */
    private int pickupKm;
    private int returnKm;
    private int remotePickupKm;
    private int pickupGaz;
    private int returnGaz;
    private String otherEquipment;
    private String comment;
    private String returnComment;
    private String agentSignature;
    private String clientSignature;
    /**
     * options and sections start null and are stored and returned as the same objects, so edits
     * made through getOptions change the contract itself.
     */
    private ArrayList<CheckOption> options;
    private OptionSection[] sections;
    private String office;
    private int allowance;
    private boolean allowanceAccepted;
    private boolean hasAccident;
    private String vehicleGaz;
    private boolean vehiclesLoaded;
    /**
     * The kilometer checks start as passing (true), while the warning, empty and lower flags start
     * false; only their setters change them.
     */
    private boolean isPickupKmOk = true;
    private boolean isReturnKmOk = true;
    // If the return kilometers are let empty
    private boolean isReturnKMEmpty = false;
    private boolean isReturnKMLower = false;
    private boolean isPickupKmWarning = false;
    // Whether the kilometers warning dialog is dismiss or not
    private boolean isDialogReturnKMDismiss;
    // Whether the Photos tab has been loaded
    private boolean isPhotosTabLoaded = false;
    /**
     * An int, not a boolean; the class never increments or interprets it, and setHasBeenEdited
     * simply replaces it.
     */
    private int hasBeenEdited = 0;
    /**
     * status and state are independent fields with their own setters; neither is derived from the
     * other.
     */
    private int status;
    /**
     * uploadError and errorTimestamp are set separately; nothing links them, so recording an error
     * takes both setters.
     */
    private int uploadError;
    private long errorTimestamp;
    private int state;

    public ArrayList<CheckOption> getOptions() {
        return options;
    }

    public void setVehicleGaz(String gaz) {
        this.vehicleGaz = gaz;

    }

    public int getUploadError() {
        return uploadError;
    }

    public void setVehiclesLoaded(boolean done) {
        this.vehiclesLoaded = done;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getVehicleGaz() {
        return vehicleGaz;
    }

    public boolean isHasAccident() {
        return hasAccident;
    }

    public int getHasBeenEdited() {
        return hasBeenEdited;
    }

    public boolean isDialogReturnKMDismiss() {
        return isDialogReturnKMDismiss;
    }

    public boolean isPhotosTabLoaded() {
        return isPhotosTabLoaded;
    }

    public boolean isPickupKmOk() {
        return isPickupKmOk;
    }

    public boolean isPickupKmWarning() {
        return isPickupKmWarning;
    }

    public boolean isReturnKMEmpty() {
        return isReturnKMEmpty;
    }

    public boolean isReturnKMLower() {
        return isReturnKMLower;
    }

    public boolean isReturnKmOk() {
        return isReturnKmOk;
    }

    public boolean isVehiclesLoaded() {
        return vehiclesLoaded;
    }

    public void setAgentSignature(String sign) {
        this.agentSignature = sign;

    }

    public void setAllowance(int diff) {
        this.allowance = diff;
    }

    public void setAllowanceAccepted(boolean accepted) {
        this.allowanceAccepted = accepted;
    }

    public void setCategory(String category) {
        this.category = category;

    }

    public void setEmail(String email) {
        this.email = email;

    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;

    }

    public void setLastname(String last) {
        this.lastname = last;

    }

    public void setClientSignature(String sign) {
        this.clientSignature = sign;

    }

    public void setDialogReturnKMDismiss(boolean dismiss) {
        this.isDialogReturnKMDismiss = dismiss;
    }

    public void setErrorTimestamp(long errorTimestamp) {
        this.errorTimestamp = errorTimestamp;
    }

    public void setHasAccident(boolean hasAccident) {
        this.hasAccident = hasAccident;
    }

    public void setHasBeenEdited(int edited) {
        this.hasBeenEdited = edited;
    }

    public String getAgentSignature() {
        return agentSignature;
    }

    public void setPhotosTabLoaded(boolean loaded) {
        this.isPhotosTabLoaded = loaded;
    }

    public int getAllowance() {
        return allowance;
    }

    public void setPickupKmWarning(boolean value) {
        this.isPickupKmWarning = value;

    }

    public boolean isAllowanceAccepted() {
        return allowanceAccepted;
    }

    public void setReturnKMEmpty(boolean value) {
        this.isReturnKMEmpty = value;

    }

    public String getCategory() {
        return category;
    }

    public void setReturnKMLower(boolean value) {
        this.isReturnKMLower = value;

    }

    public String getEmail() {
        return email;
    }

    public void setNumber(String number) {
        this.number = number;

    }

    public String getFirstname() {
        return firstname;
    }

    public void setOffice(String office) {
        this.office = office;

    }

    public String getLastname() {
        return lastname;
    }

    public void setOtherEquipment(String other) {
        this.otherEquipment = other;
    }

    public String getClientSignature() {
        return clientSignature;
    }

    public long getErrorTimestamp() {
        return errorTimestamp;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNumber() {
        return number;
    }

    public void setPickupDate(long date) {
        this.pickupDate = date;
    }

    public String getOffice() {
        return office;
    }

    public void setPickupGaz(int gaz) {
        this.pickupGaz = gaz;
    }

    public String getOtherEquipment() {
        return otherEquipment;
    }

    public void setPickupKm(int km) {
        this.pickupKm = km;
    }

    public AgentCredentials getPickupAgent() {
        return pickupAgent;
    }

    public void setPickupKmOk(boolean value) {
        this.isPickupKmOk = value;
    }

    public String getComment() {
        return comment;
    }

    public void setRemotePickupKm(int remote) {
        this.remotePickupKm = remote;
    }

    public long getPickupDate() {
        return pickupDate;

    }

    public void setReturnAgent(AgentCredentials agent) {
        this.returnAgent = agent;
    }

    public int getPickupGaz() {
        return pickupGaz;
    }

    public void setReturnComment(String comment) {
        this.returnComment = comment;
    }

    public int getPickupKm() {
        return pickupKm;
    }

    public void setReturnDate(long date) {
        this.returnDate = date;
    }

    public int getRemotePickupKm() {
        return remotePickupKm;
    }

    public void setReturnGaz(int gaz) {
        this.returnGaz = gaz;
    }

    public AgentCredentials getReturnAgent() {
        return returnAgent;
    }

    public String getReturnComment() {
        return returnComment;
    }

    public void setReturnKmOk(boolean value) {
        this.isReturnKmOk = value;
    }

    public long getReturnDate() {
        return returnDate;
    }

    public void setSections(OptionSection[] sections) {
        this.sections = sections;
    }

    public int getReturnGaz() {
        return returnGaz;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getReturnKm() {
        return returnKm;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public OptionSection[] getSections() {
        return sections;
    }

    /**
     * Until this is called, getOptions returns null, unlike the lazily created damage lists in
     * Vehicle.
     */
    public void setOptions(ArrayList<CheckOption> ops) {
        this.options = ops;

    }

    public int getState() {
        return state;
    }

    public void setUploadError(int error) {
        this.uploadError = error;
    }

    public int getStatus() {
        return status;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setPickupAgent(AgentCredentials agent) {
        this.pickupAgent = agent;
    }

    public void setReturnKm(int km) {
        this.returnKm = km;
    }
}
