/*
 * Wraps a reply whose root boolean element holds only text.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "boolean")
public class NotificationResponse  {

    @Text()
    String isNotificationOk;

    /**
     * parseBoolean gives true only for true in any letter case; null or any other text gives
     * false.
     */
    public Boolean getNotificationOk() {
        return Boolean.parseBoolean(isNotificationOk);
    }

    public void setNotificationOk(Boolean isNotificationOk) {
        this.isNotificationOk = String.valueOf(isNotificationOk);
    }


}
