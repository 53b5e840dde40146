/*
 * Provides fixed reference data for damage reporting: a list of damage kinds and two lists of
 * place/detail pairs, a full one and a short one that swaps some details. indexOfDamageLabel,
 * indexInPositions and indexInShortPositions return array indices and give -1 on a miss.
 * Separately, indexOfDamageText turns a "place - detail" text into a numeric id from 1 to 37, and
 * getPlaceName maps that id back to its place, so those two must be changed together. Every member
 * is static, and the getters hand out the shared arrays themselves.
 */
package fr.lannedor.rent.model;

public class DamageCatalog {

    /**
     * Order matters: indexOfDamageLabel returns positions in this array, so inserting a label
     * shifts the index of every label after it.
     */
    private static final String[] damageLabels = {"Brûlé", "Cassé", "Enfoncé", "Rayé", "Rayé et enfoncé", "Poc",
            "Éclat", "Voir Note"};

    /**
     * Each entry pairs a place with a detail; indexInPositions returns the position of an equal
     * pair, so ("État général", "Vue 2") gives 1.
     */
    private static final DamagePosition[] fullPositions = {new DamagePosition("État général", "Vue 1"),
            new DamagePosition("État général", "Vue 2"), new DamagePosition("Côté conducteur", "Feu avant"),
            new DamagePosition("Côté conducteur", "Feu arrière"), new DamagePosition("Côté conducteur", "Aile avant"),
            new DamagePosition("Côté conducteur", "Aile arrière"), new DamagePosition("Côté conducteur", "Porte avant"),
            new DamagePosition("Côté conducteur", "Porte arrière"),
            new DamagePosition("Côté conducteur", "Rétroviseur"),
            new DamagePosition("Côté conducteur", "Jante avant"),
            new DamagePosition("Côté conducteur", "Jante arrière"),
            new DamagePosition("Côté passager", "Feu avant"), new DamagePosition("Côté passager", "Feu arrière"),
            new DamagePosition("Côté passager", "Aile avant"), new DamagePosition("Côté passager", "Aile arrière"),
            new DamagePosition("Côté passager", "Porte avant"), new DamagePosition("Côté passager", "Porte arrière"),
            new DamagePosition("Côté passager", "Rétroviseur"), new DamagePosition("Côté passager", "Jante avant"),
            new DamagePosition("Côté passager", "Jante arrière"), new DamagePosition("Partie centrale", "Pare choc avant"),
            new DamagePosition("Partie centrale", "Capot"), new DamagePosition("Partie centrale", "Pare-Brise avant"),
            new DamagePosition("Partie centrale", "Toit"), new DamagePosition("Partie centrale", "Lunette arrière"),
            new DamagePosition("Partie centrale", "Pare choc arrière"),
            new DamagePosition("Partie centrale", "Coffre (ou hayon)"),
            new DamagePosition("Intérieur", "Fauteuil conducteur"),
            new DamagePosition("Intérieur", "Fauteuil passager"),
            new DamagePosition("Intérieur", "Banquette arrière"), new DamagePosition("Intérieur", "Autre")};

    /**
     * Short variant: on the driver side "Flanc" replaces "Porte arrière"; on the passenger side
     * "Porte latérale" and "Flanc" replace "Porte arrière"; the central part has left and right
     * rear doors instead of "Lunette arrière" and "Hayon" instead of "Coffre (ou hayon)"; the
     * interior has no "Banquette arrière".
     */
    private static final DamagePosition[] shortPositions = {new DamagePosition("État général", "Vue 1"),
            new DamagePosition("État général", "Vue 2"), new DamagePosition("Côté conducteur", "Feu avant"),
            new DamagePosition("Côté conducteur", "Feu arrière"), new DamagePosition("Côté conducteur", "Aile avant"),
            new DamagePosition("Côté conducteur", "Aile arrière"), new DamagePosition("Côté conducteur", "Porte avant"),
            new DamagePosition("Côté conducteur", "Flanc"), new DamagePosition("Côté conducteur", "Rétroviseur"),
            new DamagePosition("Côté conducteur", "Jante avant"), new DamagePosition("Côté conducteur", "Jante arrière"),
            new DamagePosition("Côté passager", "Feu avant"), new DamagePosition("Côté passager", "Feu arrière"),
            new DamagePosition("Côté passager", "Aile avant"), new DamagePosition("Côté passager", "Aile arrière"),
            new DamagePosition("Côté passager", "Porte avant"), new DamagePosition("Côté passager", "Porte latérale"),
            new DamagePosition("Côté passager", "Flanc"), new DamagePosition("Côté passager", "Rétroviseur"),
            new DamagePosition("Côté passager", "Jante avant"), new DamagePosition("Côté passager", "Jante arrière"),
            new DamagePosition("Partie centrale", "Pare choc avant"), new DamagePosition("Partie centrale", "Capot"),
            new DamagePosition("Partie centrale", "Pare-Brise avant"), new DamagePosition("Partie centrale", "Toit"),
            new DamagePosition("Partie centrale", "Porte arrière gauche"),
            new DamagePosition("Partie centrale", "Porte arrière droite"),
            new DamagePosition("Partie centrale", "Pare choc arrière"), new DamagePosition("Partie centrale", "Hayon"),
            new DamagePosition("Intérieur", "Fauteuil conducteur"),
            new DamagePosition("Intérieur", "Fauteuil passager"), new DamagePosition("Intérieur", "Autre")};

    /**
     * Returns the internal array itself, so a caller that writes into it changes what
     * indexOfDamageLabel finds.
     */
    public static final String[] getDamageLabels() {
        return damageLabels;
    }

    /**
     * Return the index of the damage in the list of damage labels.
     *
     * @param damage The damage to find
     * @return The index, or -1 when not found
     */
    public static int indexOfDamageLabel(String damage) {
        // Exact, case-sensitive match; damage must not be null because equals is called on it. For
        // example, "Poc" gives 5 and "poc" gives -1.
        for (int i = 0; i < damageLabels.length; i++) {
            if (damage.equals(damageLabels[i]))
                return i;
        }
        return -1;
    }

    /**
     * Linear search through DamagePosition.equals, so a match needs both place and detail to be
     * equal; position and its two fields must be non-null, or equals throws.
     */
    private static int indexIn(DamagePosition position, DamagePosition[] where) {
        for (int i = 0; i < where.length; i++) {
            if (position.equals(where[i]))
                return i;
        }
        return -1;
    }

    /**
     * A pair that only the full list has, such as ("Intérieur", "Banquette arrière"), is found
     * here but gives -1 in indexInShortPositions.
     */
    public static int indexInPositions(DamagePosition position) {
        return indexIn(position, fullPositions);
    }

    /**
     * Indices drift once the two lists diverge: ("Côté passager", "Rétroviseur") is 17 in the full
     * list but 18 here, because "Porte latérale" and "Flanc" come before it.
     */
    public static int indexInShortPositions(DamagePosition position) {
        return indexIn(position, shortPositions);
    }

    /**
     * Like the other getters, this returns the shared array itself, not a copy, so element writes
     * affect indexInPositions.
     */
    public static final DamagePosition[] getFullPositions() {
        return fullPositions;
    }

    public static final DamagePosition[] getShortPositions() {
        return shortPositions;
    }

    /**
     * Return the index in the list of places where a damage can occur matching the provided text.
     *
     * @param text The text in the format "place - detail" given by toString of {@link DamagePosition}.
     * @return the index or 0 when not found.
     */
    public static int indexOfDamageText(String text) {
        // Null and any unmatched text both give 0, so 0 means unknown, and getPlaceName(0) yields
        // "".
        if (text == null)
            return 0;
        // Tests use startsWith, so text after the detail is ignored: "Intérieur - Autre (siège)"
        // still gives 37. The ids follow their own order, not array indices: "État général - Vue
        // 1" is 1 here but 0 in both position lists. A new text that begins with an earlier tested
        // text would never be reached, so longer texts must be tested first.
        if (text.startsWith("État général - Vue 1"))
            return 1;
        if (text.startsWith("État général - Vue 2"))
            return 2;
        if (text.startsWith("Côté conducteur - Feu arrière"))
            return 3;
        if (text.startsWith("Côté conducteur - Aile arrière"))
            return 4;
        if (text.startsWith("Côté conducteur - Jante arrière"))
            return 5;
        // The ids cover the union of both lists: "Côté conducteur - Porte arrière" (full list
        // only) gives 6 and "Côté conducteur - Flanc" (short list only) gives 7. Each toString
        // text from either list gets a distinct id.
        if (text.startsWith("Côté conducteur - Porte arrière"))
            return 6;
        if (text.startsWith("Côté conducteur - Flanc"))
            return 7;
        if (text.startsWith("Côté conducteur - Porte avant"))
            return 8;
        if (text.startsWith("Côté conducteur - Aile avant"))
            return 9;
        if (text.startsWith("Côté conducteur - Jante avant"))
            return 10;
        if (text.startsWith("Côté conducteur - Rétroviseur"))
            return 11;
        if (text.startsWith("Côté conducteur - Feu avant"))
            return 12;
        // Ids 13 to 15 sit between the driver and passenger blocks but belong to "Partie
        // centrale", which is why getPlaceName lists that place twice.
        if (text.startsWith("Partie centrale - Pare choc avant"))
            return 13;
        if (text.startsWith("Partie centrale - Capot"))
            return 14;
        if (text.startsWith("Partie centrale - Pare-Brise avant"))
            return 15;
        if (text.startsWith("Côté passager - Feu avant"))
            return 16;
        if (text.startsWith("Côté passager - Aile avant"))
            return 17;
        if (text.startsWith("Côté passager - Rétroviseur"))
            return 18;
        if (text.startsWith("Côté passager - Jante avant"))
            return 19;
        if (text.startsWith("Côté passager - Porte avant"))
            return 20;
        if (text.startsWith("Côté passager - Porte arrière"))
            return 21;
        if (text.startsWith("Côté passager - Porte latérale"))
            return 22;
        if (text.startsWith("Côté passager - Flanc"))
            return 23;
        if (text.startsWith("Côté passager - Aile arrière"))
            return 24;
        if (text.startsWith("Côté passager - Jante arrière"))
            return 25;
        if (text.startsWith("Côté passager - Feu arrière"))
            return 26;
        if (text.startsWith("Partie centrale - Pare choc arrière"))
            return 27;
        if (text.startsWith("Partie centrale - Porte arrière gauche"))
            return 28;
        if (text.startsWith("Partie centrale - Porte arrière droite"))
            return 29;
        if (text.startsWith("Partie centrale - Hayon"))
            return 30;
        if (text.startsWith("Partie centrale - Coffre (ou hayon)"))
            return 31;
        if (text.startsWith("Partie centrale - Lunette arrière"))
            return 32;
        if (text.startsWith("Partie centrale - Toit"))
            return 33;
        if (text.startsWith("Intérieur - Fauteuil passager"))
            return 34;
        if (text.startsWith("Intérieur - Fauteuil conducteur"))
            return 35;
        if (text.startsWith("Intérieur - Banquette arrière"))
            return 36;
        if (text.startsWith("Intérieur - Autre"))
            return 37;
        return 0;
    }

    /**
     * Return the place name of the damage given its identifier.
     *
     * @param whereId The damage identifier
     * @return The place name
     */
    public static String getPlaceName(int whereId) {
        // Ranges mirror indexOfDamageText: 1–2 État général, 3–12 driver side, 13–15 and 27–33
        // central part, 16–26 passenger side, 34–37 interior. For example, "Partie centrale -
        // Toit" gives 33, which maps back to "Partie centrale". 0, negatives and values above 37
        // fall through to "".
        switch (whereId) {
            case 1:
            case 2:
                return "État général";
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return "Côté conducteur";
            case 13:
            case 14:
            case 15:
                return "Partie centrale";
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return "Côté passager";
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                return "Partie centrale";
            case 34:
            case 35:
            case 36:
            case 37:
                return "Intérieur";
        }
        return "";
    }

    /**
     * Plain place/detail pair; its toString output is the text indexOfDamageText reads, so ("Côté
     * passager", "Flanc") becomes "Côté passager - Flanc", which gives 23.
     */
    public static class DamagePosition {
        public String place;
        public String detail;

        @SuppressWarnings("WeakerAccess")
        public DamagePosition(String place, String detail) {
            this.place = place;
            this.detail = detail;
        }

        @Override
        public boolean equals(Object o) {
            // Past the identity shortcut, place and detail must both match by String.equals; a
            // null place or detail on this instance throws. Subclass instances also pass the
            // instanceof test.
            if (o == this)
                return true;
            if (!(o instanceof DamagePosition))
                return false;
            DamagePosition other = (DamagePosition) o;
            return place.equals(other.place) && detail.equals(other.detail);
        }

        @Override
        public String toString() {
            return place + " - " + detail;
        }
    }

}
