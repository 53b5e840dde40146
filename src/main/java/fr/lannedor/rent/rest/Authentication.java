/*
 * Maps the Authentification reply of the login call. Every element is optional, so after parsing
 * any string and either list may be null. Callers read it through getters and should check
 * errorCode and errorMessage before relying on the user fields.
 */
package fr.lannedor.rent.rest;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Authentification")
public class Authentication {
    @Element(name = "Groupe", required = false)
    String userGroup;

    @Element(name = "NomUtilisateur", required = false)
    String userName;

    /**
     * Kept as text as received; any numeric use needs parsing by the caller.
     */
    @Element(name = "MaxPhotos", required = false)
    String maxPhotos;

    /**
     * Not inline, so the agencies sit inside an Agences wrapper; without that wrapper the list
     * stays null rather than empty.
     */
    @ElementList(name = "Agences", required = false)
    List<Agency> agencies;

    @Element(name = "CodeErreur", required = false)
    String errorCode;

    @Element(name = "MessageErreur", required = false)
    String errorMessage;

    /**
     * Same wrapper rule, with Company entries under Societes.
     */
    @ElementList(name = "Societes", required = false)
    List<Company> societies;

    public List<Agency> getAgencies() {
        return agencies;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMaxPhotos() {
        return maxPhotos;
    }

    public List<Company> getSocieties()
    {
        return societies;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public String getUserName() {
        return userName;
    }

    public void setAgencies(List<Agency> agencies) {
        this.agencies = agencies;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setMaxPhotos(String maxPhotos) {
        this.maxPhotos = maxPhotos;
    }

    public void setSocieties(List<Company> societies)
    {
        this.societies = societies;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
