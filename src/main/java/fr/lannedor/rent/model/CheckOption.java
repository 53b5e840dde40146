/*
 * Models an option that can be checked and, separately, marked as returned, with a description and
 * an integer type.
 */
package fr.lannedor.rent.model;

/**
 * One checkable option.
 */
public class CheckOption {
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    private String descr;
    private boolean checked;
    private boolean returned;
    private int type;

    /**
     * With this constructor checked and returned start false and type stays 0, which matches
     * neither TYPE_ONE nor TYPE_TWO.
     */
    public CheckOption(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }

    public int getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isReturned() {
        return returned;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    /**
     * Unlike the one-argument constructor, this one sets the type; returned still starts false and
     * changes only through setReturned.
     */
    public CheckOption(String descr, boolean checked, int type) {
        this.descr = descr;
        this.checked = checked;
        this.type = type;
    }

}
