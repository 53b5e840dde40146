/*
 * Wraps one string id, set only by the constructor.
 */
package app.util;

public class BaseModel {

    private String id;

    public BaseModel(String id) {
        this.id = id;
    }
}
