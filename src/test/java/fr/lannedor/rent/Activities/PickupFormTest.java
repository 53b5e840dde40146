/*
 * Robolectric tests of the pickup contract form, MainActivity with tabs, opened through Form.open
 * for contract 100102. They cover the header fields and the vehicle tab's choosers, km, fuel type
 * and gauge. They check the warnings shown when the km entered is below the vehicle's remote km or
 * 501 above it, and reopening the contract from the database while offline. Assertions read the
 * contract the application currently holds, fetched again by contract() after each action.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Form;
import fr.lannedor.rent.model.RentalContract;

/** The contract form of a pickup: opening a new contract, then its vehicle tab. */
@RunWith(RobolectricTestRunner.class)
public class PickupFormTest {

    private static RentalContract contract() {
        // The application holds the current contract, so assertions go to it rather than to the
        // views.
        return ((MainApplication) RuntimeEnvironment.getApplication()).getContract();
    }

    @Test
    public void aChosenNewContractOpensTheFormWithItsHeader() {
        MainActivity form = Form.open("100102").get();
        assertEquals("100102", ((TextView) form.findViewById(R.id.number)).getText().toString());
        assertEquals("NICE01", ((TextView) form.findViewById(R.id.office)).getText().toString());
        assertEquals("Marie", ((TextView) form.findViewById(R.id.clientFirstname)).getText().toString());
        assertEquals("Lefèvre", ((TextView) form.findViewById(R.id.clientLastname)).getText().toString());
        // Five tabs, with the vehicle tab current when the form opens.
        assertEquals(5, form.getTabWidget().getTabCount());
        assertTrue(form.getCurrentActivity() instanceof VehicleTabActivity);
    }

    @Test
    public void theVehicleTabTakesAVehicleByPlateOrCategoryItsKmGaugeAndFuel() {
        MainActivity form = Form.open("100102").get();
        Activity tab = form.getCurrentActivity();
        Device.click(tab.findViewById(R.id.buttonVehicle));
        ListView list = Form.list("the vehicles by plate");
        // The row is found by its numberPlate column, so list order does not matter.
        Device.pick(list, Form.rowOf(list, "numberPlate", "GA-103-NC"));
        assertEquals("V1003", contract().getVehicle().getVehicleId());
        // Choosing the vehicle sets the remote pickup km from it and prefills the km field with
        // the same value.
        assertEquals(9870, contract().getRemotePickupKm());
        assertEquals("9870", ((EditText) tab.findViewById(R.id.mKm)).getText().toString());

        // Kept to check that choosing by category puts a different vehicle object on the contract,
        // even for the same plate.
        Object byPlate = contract().getVehicle();
        Device.click(tab.findViewById(R.id.buttonCategory));
        list = Form.list("the vehicles by category");
        Device.pick(list, Form.rowOf(list, "numberPlate", "GA-103-NC"));
        assertNotSame(byPlate, contract().getVehicle());
        assertEquals("B", ((TextView) tab.findViewById(R.id.buttonCategory)).getText().toString());

        Device.click(tab.findViewById(R.id.buttonFuel));
        Device.pick(Form.list("the fuel types"), 1);
        assertEquals("Diesel", contract().getVehicleGaz());
        ((SeekBar) tab.findViewById(R.id.pickupSeekBar)).setProgress(5);
        // The seek bar's progress goes straight to the pickup gauge: 5 stays 5.
        assertEquals(5, contract().getPickupGaz());

        // The typed km reaches the contract when the tab changes, which is why it is checked after
        // switching to comments.
        Form.typeKm(tab, "9950");
        form.getTabHost().setCurrentTabByTag("comments");
        assertEquals(9950, contract().getPickupKm());
        assertEquals("comments", form.getTabHost().getCurrentTabTag());
    }

    @Test
    public void kmUnderTheVehiclesOrFarAboveItIsWarnedOfOnTabChange() {
        MainActivity form = Form.open("100102").get();
        Activity tab = form.getCurrentActivity();
        // Base for both cases: one km below the remote value, then 501 above it.
        int remote = contract().getRemotePickupKm();

        Form.typeKm(tab, Integer.toString(remote - 1));
        // Leaving the tab with a lower km shows lower_km_warning and keeps vehicle as the current
        // tab.
        form.getTabHost().setCurrentTabByTag("options");
        Dialog warning = Device.dialog();
        assertEquals(tab.getString(R.string.lower_km_warning), ((TextView) warning.findViewById(R.id.message)).getText().toString());
        assertEquals("vehicle", form.getTabHost().getCurrentTabTag());
        Device.click(warning.findViewById(R.id.ok_button));
        // Confirming marks the pickup km as accepted.
        assertTrue(contract().isPickupKmOk());

        // 501 above the remote value brings the huge-mileage warning. Confirming clears the
        // warning flag and keeps the typed km.
        Form.typeKm(tab, Integer.toString(remote + 501));
        form.getTabHost().setCurrentTabByTag("options");
        warning = Device.dialog();
        assertEquals(tab.getString(R.string.huge_pickup_mileage_modification), ((TextView) warning.findViewById(R.id.message)).getText().toString());
        Device.click(warning.findViewById(R.id.ok_button));
        assertFalse(contract().isPickupKmWarning());
        assertEquals(remote + 501, contract().getPickupKm());
    }

    @Test
    public void offlineAChosenNewContractIsReadFromTheDatabaseAndStaysToPickUp() {
        // Opened once online, its vehicle tab's chooser downloads the fleet: the tablet knows the vehicle.
        ActivityController<MainActivity> online = Form.open("100102");
        Device.click(online.get().getCurrentActivity().findViewById(R.id.buttonVehicle));
        Form.list("the vehicles by plate");
        Device.dialog().cancel();
        // The online form is torn down completely before the home screen lists the new contracts
        // again.
        online.pause().stop().destroy();
        Device.click(Form.home.findViewById(R.id.new_button));
        ListView list = Form.list("the new contracts");
        // The network is cut only after the list has loaded, so opening the contract has to read
        // it from the database.
        Device.network(Form.home, null, true);
        MainActivity form = Form.pick(list, "100102").get();

        // Not returning and at state 0: the contract stays a pickup.
        assertFalse(((MainApplication) form.getApplication()).isReturning());
        assertEquals(0, contract().getState());
        assertEquals("Marie", ((TextView) form.findViewById(R.id.clientFirstname)).getText().toString());
    }
}
