/*
 * Holds a code with its society code and label as public fields; the no-argument constructor
 * leaves all three null.
 */
package fr.lannedor.rent.model;

public class ReferenceCode {
    public String code;
    public String societyCode;
    public String label;

    @SuppressWarnings("unused")
    public ReferenceCode() {
    }

    public ReferenceCode(String code, String societyCode, String label) {
        this.code = code;
        this.societyCode = societyCode;
        this.label = label;
    }
}
