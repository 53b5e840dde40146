package fr.lannedor.rent.model;

public class Damage {
    public static final int ACTION_DELETE = 0;
    public static final int ACTION_OLD = 1;
    public static final int ACTION_NEW = 2;
    /**
     * Indexed by actionType, so the ACTION_ constants must stay 0 to 2 in this order.
     */
    private static final String[] actionLabels = {"del", "old", "new"};
    public String name;
    public long date;
    // The type of damage
    private String damage;
    // The shortName of this damage
    public String shortName;
    // Text attached to this damage
    public String note;
    // The position of the damage
    private String position;
    // The position identifier
    private int positionId;
    // The action type: delete, keep an existing damage or create a new one
    public int actionType = ACTION_NEW;

    public Damage() {
    }

    public Damage(String name, long date, String damage, String position, String shortName) {
        this.name = name;
        this.date = date;
        this.damage = damage;
        // A blank or whitespace-only shortName is dropped, so getDisplayName falls back to name.
        if (shortName != null && shortName.trim().length() != 0)
            this.shortName = shortName;
        setPosition(position);
    }

    /**
     * Update the position identifier according to the current position.
     */
    private void updatePositionId() {
        // A null position leaves the previous positionId in place rather than resetting it.
        if (position != null) {
            positionId = DamageCatalog.indexOfDamageText(position);
        }
    }

    public String getDamage() {
        return damage;
    }

    public String getDisplayName() {
        return shortName == null ? name : shortName;
    }

    public String getPosition() {
        return position;
    }

    public String getActionLabel() {
        // An actionType outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return actionLabels[actionType];
    }

    public int getPositionId() {
        return positionId;
    }

    public void setDamage(String damage) {
        this.damage = damage;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(String position) {
        this.position = position;
        // Recomputed on every call. Text that indexOfDamageText does not match gives id 0.
        updatePositionId();
    }
}
