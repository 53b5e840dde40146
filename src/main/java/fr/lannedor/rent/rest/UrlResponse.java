/*
 * Maps the GetUrl reply of getUrl: CodeErreur and Url are required, so a reply missing either
 * fails to parse, while MessageErreur may be absent and then reads as null.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GetUrl")
public class UrlResponse {
    @Element(name = "CodeErreur")
    String errorCode;

    @Element(name = "MessageErreur", required = false)
    String errorMessage;

    @Element(name = "Url")
    String url;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
