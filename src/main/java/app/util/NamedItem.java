/*
 * Keeps an optional display name alongside the identifier held by the base model.
 */
package app.util;

public class NamedItem extends BaseModel {
    
    private String name;

    public NamedItem(String id) {
        super(id);
    }

    public String getName() {
        return name;
    }
    
    public NamedItem(String id, String name) {
        this(id);
        this.name = name;
    }
}
