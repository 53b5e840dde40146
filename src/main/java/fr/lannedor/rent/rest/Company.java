/*
 * Maps a Societe element to its required Code and Libelle strings.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Societe")
public class Company {
    @Element(name = "Code")
    String code;

    @Element(name="Libelle")
    String libelle;
}
