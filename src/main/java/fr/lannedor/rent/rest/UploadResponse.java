/*
 * Maps the upload reply: an upload root with one required status string, kept private and read
 * through getStatus.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "upload")
public class UploadResponse {

    @Element(name = "status")
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
