/*
 * Signs an agent in, then queues one contract and one BOL vehicle. It checks that the home screen
 * counts them and that the queue dialog lists the contract. It then checks that the synchro asks
 * for the contract alone, asks for nothing more while that runs, and turns to the BOL vehicle only
 * once the contract's files are stored.
 */
package fr.lannedor.rent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.model.Vehicle;

/** The home screen's synchro: what waits goes to SubmitSynchroService, one at a time, each once. */
@RunWith(RobolectricTestRunner.class)
public class SubmitSynchroServiceTest {

    @Before
    public void start() {
        Background.checkedLately();
    }

    /**
     * Throws ClassCastException for any view that is not a TextView; it serves both the home
     * labels and the cells of a queue row.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void waitingWorkIsSentOneAtATimeEachOnce() throws Exception {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        Background.waitingContract("100103");
        DatabaseHelper db = DatabaseHelper.getInstance(home);
        Vehicle bol = new Vehicle();
        bol.setVehicleId("V3999");
        bol.setNumberPlate("GC-399-NB");
        bol.setCategory("B");
        // The vehicle is inserted, then given status 2 in a second write; the assertions below
        // expect it counted as one BOL vehicle to send and asked for only after the contract.
        db.insertVehicleBol(bol);
        bol.setStatus(2);
        db.updateVehicle(bol);

        Background.comeBack(home);
        // The exact label text, colon and two spaces included, so a change to its format breaks
        // this check.
        assertEquals(":  1", text(home.findViewById(R.id.textViewPickedup)));
        assertEquals("1", text(home.findViewById(R.id.textViewVehicleBolToSend)));
        Device.click(home.findViewById(R.id.tv_contracts_in_queue));
        ListView queue = (ListView) Device.dialog().findViewById(R.id.listView);
        // A null convertView makes the adapter build a fresh row for position 0, the only row
        // expected.
        View row = queue.getAdapter().getView(0, null, queue);
        assertEquals("100103", text(row.findViewById(R.id.number)));
        assertEquals(home.getString(R.string.new_contract), text(row.findViewById(R.id.state)));
        Device.dialog().cancel();

        List<Intent> asked = Background.askedServices();
        // A single request, for the contract and not for the vehicle, which shows the work goes
        // one at a time.
        assertEquals(1, asked.size());
        assertEquals("100103", asked.get(0).getStringExtra("number"));

        // while it sends, the 150 s pass finds it running and asks for nothing more
        Background.running(asked.get(0));
        ShadowLooper.idleMainLooper(150, TimeUnit.SECONDS);
        assertTrue(Background.askedServices().isEmpty());

        // Threads alive before the run, so the check below looks only at the IntentService worker
        // the run starts, found by its thread name and given 5 s to end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Background.run(asked.get(0));
        // done and destroyed, the service leaves no thread behind
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(worker) && worker.getName().equals("IntentService[SubmitService]")) {
                worker.join(5000);
                assertFalse("the service's thread still runs", worker.isAlive());
            }
        }
        // once: the full XML with the agent's signature, the light one with the client's
        List<File> sent = Device.stored("uploads/upload/100103");
        // Four files, read as two uploads of an XML and an image each; the checks expect the
        // agent's signature first and an XML second.
        assertEquals(4, sent.size());
        String xml = Device.read(sent.get(1));
        assertTrue(sent.get(0).getName(), sent.get(0).getName().endsWith("-agentSignature-agent100103.png"));
        assertTrue(xml, xml.contains("<PickupAgent>agent1</PickupAgent>"));
        assertEquals(":  0", text(home.findViewById(R.id.textViewPickedup)));

        // the send done, the BOL vehicle's turn comes
        asked = Background.askedServices();
        assertEquals(1, asked.size());
        assertEquals("VehicleBOL_toSend", asked.get(0).getStringExtra("number"));
        assertEquals("V3999", asked.get(0).getStringExtra("vehicle"));
    }
}
