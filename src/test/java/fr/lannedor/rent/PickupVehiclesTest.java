/*
 * Robolectric test that fills the database with four category-2A vehicles and three BOL rows, then
 * checks the plates two vehicle queries return.
 */
package fr.lannedor.rent;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.lannedor.rent.model.Vehicle;

/** The vehicles a pickup may take: the fleet of the contract's category group, less the BOL vehicles waiting for upload. */
@RunWith(RobolectricTestRunner.class)
public class PickupVehiclesTest {

    /**
     * Builds a category-2A vehicle whose id is "ID-" plus the plate, with the status the caller
     * gives.
     */
    private static Vehicle vehicle(String plate, int status) {
        Vehicle v = new Vehicle();
        v.setVehicleId("ID-" + plate);
        v.setNumberPlate(plate);
        v.setCategory("2A");
        v.setStatus(status);
        return v;
    }

    private static List<String> plates(Cursor c) {
        List<String> plates = new ArrayList<>();
        while (c.moveToNext()) {
            // Column 1 of both queries holds the plate; the cursor is closed once it has been
            // read.
            plates.add(c.getString(1));
        }
        c.close();
        return plates;
    }

    @Test
    public void everyBolVehicleWaitingForUploadIsLeftOut() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String plate : new String[] {"AA-001-AA", "AA-002-AA", "AA-003-AA", "AA-004-AA"}) {
            db.insertVehicle(vehicle(plate, 0));
        }
        // AA-001-AA and AA-002-AA get BOL rows with status 2, AA-003-AA one with status 0, and
        // AA-004-AA none.
        db.insertVehicleBol(vehicle("AA-001-AA", 2));
        db.insertVehicleBol(vehicle("AA-002-AA", 2));
        db.insertVehicleBol(vehicle("AA-003-AA", 0));

        // Only status-2 BOL rows remove a vehicle, so AA-003-AA stays despite its row; both
        // queries return the same two plates in the same order.
        assertEquals(Arrays.asList("AA-003-AA", "AA-004-AA"), plates(db.queryAvailableVehicles("2A")));
        assertEquals(Arrays.asList("AA-003-AA", "AA-004-AA"), plates(db.queryVehiclesByCategory("2A")));
    }
}
