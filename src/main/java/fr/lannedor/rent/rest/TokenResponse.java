/*
 * Maps the JetonInfo reply of getJeton, whose Jeton string is what later calls pass as jeton.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "JetonInfo")
public class TokenResponse {
    /**
     * Required like Jeton, so a reply lacking either fails to parse; only MessageErreur may be
     * absent.
     */
    @Element(name = "CodeErreur")
    String errorCode;

    @Element(name = "MessageErreur", required = false)
    String errorMessage;

    @Element(name = "Jeton")
    String jeton;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getJeton() {
        return jeton;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setJeton(String jeton) {
        this.jeton = jeton;
    }
}
