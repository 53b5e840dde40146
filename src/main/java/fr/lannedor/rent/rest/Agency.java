/*
 * Holds one agency as read from an Agence XML element, whose Code, CodeSociete and Libelle
 * children are all required. Simple XML fills the annotated fields directly, and callers read or
 * replace them through plain getters and setters.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Agence")
public class Agency {
    @Element(name = "Code")
    String code;

    @Element(name="CodeSociete")
    String codeSociete;

    @Element(name="Libelle")
    String libelle;

    public Agency(String code, String codeSociety, String libelle)
    {
        this.code = code;
        this.codeSociete = codeSociety;
        this.libelle = libelle;
    }

    public String getCode() {
        return code;
    }

    public String getCodeSociete()
    {
        return codeSociete;
    }

    public String getLibelle()
    {
        return libelle;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeSociete(String codeSociety)
    {
        this.codeSociete = codeSociety;
    }

    public void setLibelle(String libelle)
    {
        this.libelle = libelle;
    }

    /**
     * Gives the XML reader an empty instance to fill field by field.
     */
    public Agency() {
    }
}
