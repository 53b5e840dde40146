/*
 * Orders Damage objects by ascending position id through one shared, stateless instance, with
 * equal ids comparing as zero. Comparing rather than subtracting keeps the sign right near the int
 * limits.
 */
package fr.lannedor.rent;

import fr.lannedor.rent.model.Damage;

import java.util.Comparator;

public class PriorityComparator implements Comparator<Damage> {

    private static final PriorityComparator instance = new PriorityComparator();

    private PriorityComparator() {
    }

    public static PriorityComparator getInstance() {
        return instance;
    }

    @Override
    public int compare(Damage o1, Damage o2) {
        int priority1 = o1.getPositionId();
        int priority2 = o2.getPositionId();

        return priority1 == priority2 ? 0 : priority1 > priority2 ? 1 : -1;
    }
}
