/*
 * Turns XML replies from the rental web services into model objects, strings and database rows
 * using SAX. Each public method builds a fresh handler, runs the one shared parser over the stream
 * and returns what the handler gathered; if an exception is thrown, it prints it and returns null
 * or false instead. The handlers share one pattern: startElement switches text collection on for
 * the leaf elements they read, characters appends to a buffer, and endElement copies the buffer
 * into the current object and empties it. The synchronising handlers write to DatabaseHelper
 * during the parse, after first adjusting stored rows in startDocument. They report through
 * isActive whether their writes went through, and the MODE_ constants pick their tag names and
 * insert methods.
 */
package fr.lannedor.rent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.ReferenceCode;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.upload.ContractUploader;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only the SAXParser is kept between calls; each public method makes a new handler, so results and
 * flags from one parse do not reach the next.
 */
public class RentXmlParser {
    /**
     * Built once in the constructor and reused by every parse method; a SAXParser is not required
     * to be thread-safe, so two parses must not run on the same RentXmlParser at the same time.
     */
    private SAXParser saxParser;

    //
    // Appels Web services ws par reponse
    //

    public RentXmlParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Replies are not checked against a DTD or schema, so the handlers skip any element name
        // they do not match instead of rejecting the document.
        factory.setValidating(false);
        // The handlers match localName, which a parser fills only when it is namespace aware.
        factory.setNamespaceAware(true);
        // Parser creation can fail with ParserConfigurationException or SAXException, which the
        // constructor passes on rather than catching, so an instance only exists with a working
        // parser.
        saxParser = factory.newSAXParser();
    }

    /**
     * Returns the CodeSociete of the Agence whose Code equals code, or null when none matches or
     * the parse throws. As a side effect the handler stores the number of Agence elements in
     * shared preferences when there are two or more.
     */
    public String parseSelectedAgence(InputStream in, String code, DatabaseHelper db) {
        try {
            AgenceSelectHandler handler = new AgenceSelectHandler(code, db);
            saxParser.parse(in, handler);
            return handler.getSelectedCode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the text of the last non-empty Url element, or null when there is none or the parse
     * throws.
     */
    public String parseUrl(InputStream in) {
        try {
            UrlHandler handler = new UrlHandler();
            saxParser.parse(in, handler);
            return handler.getUrl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the contract of the last Contract element with its vehicle, photos and options
     * attached, or null when the reply holds no Contract or the parse throws.
     */
    public RentalContract parseContract(InputStream in) {
        try {
            ContractHandler handler = new ContractHandler();
            saxParser.parse(in, handler);
            return handler.getContract();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the text of the last Jeton element, or null when no Jeton appears or the parse
     * throws; an empty Jeton yields an empty string.
     */
    public String parseJeton(InputStream in) {
        try {
            JetonHandler handler = new JetonHandler();
            saxParser.parse(in, handler);
            return handler.getJeton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //
    // Synchronisation des contrats
    //

    public boolean syncContracts(InputStream in, DatabaseHelper db, String state, int status) {
        try {
            // MODE_ADD makes the handler read Contract elements, accept a nested Vehicle or
            // Vehicule, and ignore the vehicle detail and allowance fields. The result is false
            // when a database write or a recoverable parse error stopped the handler; rows written
            // before that point stay in the database.
            ContractSyncHandler handler = new ContractSyncHandler(db, state, MODE_ADD, status);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean syncAllContracts(InputStream in, DatabaseHelper db, String state, int status) {
        try {
            // MODE_SYNC switches the handler to ContractAll elements, accepts only Vehicle, and
            // also reads plate, description, fuel, gas, kilometres and allowance fields. The
            // startDocument clean-up for the given state runs as in syncContracts.
            ContractSyncHandler handler = new ContractSyncHandler(db, state, MODE_SYNC, status);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    //
    // Appels Web services boolean
    //

    public boolean parseBooleanResponse(InputStream in) {
        try {
            BooleanHandler handler = new BooleanHandler();
            saxParser.parse(in, handler);
            // A reply whose boolean element says false and a parse that threw both come back as
            // false.
            return handler.getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    //
    // Appels Web services ArrayList<String>
    //

    public ArrayList<String> parseUpdateInfo(InputStream in) {
        try {
            UpdateInfoHandler handler = new UpdateInfoHandler();
            saxParser.parse(in, handler);
            // getResult runs inside the try, so an exception while it assembles the list, such as
            // a non-numeric update value, also ends in null.
            return handler.getResult();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //
    // Appels Web services ArrayList<Damage>
    //

    public ArrayList<Damage> parsePhotos(InputStream in) {
        try {
            PhotosHandler handler = new PhotosHandler();
            saxParser.parse(in, handler);
            // Returns the photos listed under Photos, each with its parsed date and note, or null
            // when the reply has no Photos element or the parse throws.
            return handler.getPhotos();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //
    // Synchronisation des véhicules
    //

    public boolean importVehicles(InputStream in, DatabaseHelper db) {
        try {
            // MODE_ADD with status 0: startDocument first resets the stored vehicle statuses and,
            // when that call returns nonzero, deletes vehicles with status 1; plates not yet
            // stored then go through insertVehicle.
            VehicleSyncHandler handler = new VehicleSyncHandler(db, MODE_ADD, 0);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean importVehiclesWithStatus(InputStream in, DatabaseHelper db, int status) {
        try {
            // MODE_REPLACE gives each parsed vehicle the caller's status and works on the Bol
            // vehicles: resetVehiclesBolStatus and deleteVehiclesBolWithStatus(1) run before
            // reading, and new plates go through insertVehicleBol.
            VehicleSyncHandler handler = new VehicleSyncHandler(db, MODE_REPLACE, status);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean importVehiclesOnly(InputStream in, DatabaseHelper db) {
        try {
            // MODE_UPDATE runs no startDocument clean-up and inserts new plates with
            // insertVehicleEol; stored plates only get the status-3 reset.
            VehicleSyncHandler handler = new VehicleSyncHandler(db, MODE_UPDATE, 0);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean importVehiclesAll(InputStream in, DatabaseHelper db) {
        try {
            // MODE_SYNC also runs no clean-up and inserts new plates with insertVehicleWithPhotos,
            // passing the vehicle with the Photo entries parsed inside its Vehicle element.
            VehicleSyncHandler handler = new VehicleSyncHandler(db, MODE_SYNC, 0);
            saxParser.parse(in, handler);
            return handler.isActive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    //
    // Parseurs SAX
    //

    private static class AgenceSelectHandler extends DefaultHandler {
        private DatabaseHelper database;
        private ReferenceCode agence;
        private String selectedCode;
        /**
         * Code of the agency being looked for; compared with each Agence's Code when that Agence's
         * CodeSociete ends.
         */
        private String office;
        private boolean active;

        /**
         * True between the start and end of an Agence, so Code, CodeSociete and Libelle are only
         * applied to the current ReferenceCode inside one.
         */
        private boolean inAgence = false;
        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();
        /**
         * Number of Agence start tags seen; it starts at 0 because each parse method call creates
         * a new handler.
         */
        private int count = 0;

        public AgenceSelectHandler(String code, DatabaseHelper db) {
            office = code;
            database = db;
        }

        public String getSelectedCode() {
            return selectedCode;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!active) {
                return;

            } else if (collecting) {
                // SAX may split one text node over several characters calls, so the pieces are
                // appended and only read whole in endElement.
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value;

            if (!active) {
                return;
            }

            if (localName.equals(AGENCE_TAG)) {
                try {
                    // Leaving the Agence stops its children from being applied to this
                    // ReferenceCode; the next Agence start replaces it.
                    inAgence = false;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    active = false;
                }

            } else if (inAgence) {
                if (localName.equals(CODE_TAG)) {
                    agence.code = text.toString();

                } else if (localName.equals(CODE_SOCIETE_TAG)) {
                    agence.societyCode = text.toString();
                    // agence.code is read here, so inside an Agence the Code element has to end
                    // before CodeSociete. When several agencies share the office code, the last
                    // one read wins.
                    if (agence.code.equals(office)) {
                        selectedCode = agence.societyCode;
                    }

                } else if (localName.equals(LIBELLE_TAG)) {
                    agence.label = text.toString();
                }

            } else if (localName.equals(AGENCES_TAG)) {
                // Stored only for two or more agencies: three Agence elements give nbAgence 3,
                // while with one nothing is written and any value stored earlier stays.
                if (count > 1) {
                    // Enregistrement de la presence du multi-agence
                    Context context = MainApplication.getAppContext();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("nbAgence", count);
                    // commit writes synchronously on the parsing thread and returns once the value
                    // has been stored.
                    editor.commit();
                }
            }

            // While active, each end tag stops collection and empties the buffer, so text from one
            // element never runs into the next.
            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
            // A recoverable error clears active; later callbacks return at once and selectedCode
            // keeps whatever it held at that point.
            active = false;
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            // active is only set here, so no element is handled before the document has started.
            collecting = false;
            text.setLength(0);

            selectedCode = null;
            agence = null;
            active = true;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!active) {
                return;

            } else if (localName.equals(AGENCES_TAG)) {
                collecting = false;

            } else if (localName.equals(AGENCE_TAG)) {
                agence = new ReferenceCode();
                // Each Agence start replaces the current ReferenceCode and adds one to count,
                // which the Agences end tag compares with 1.
                count = count + 1;
                inAgence = true;
                collecting = false;

            } else if (inAgence) {
                if (localName.equals(CODE_TAG)) {
                    collecting = true;

                } else if (localName.equals(CODE_SOCIETE_TAG)) {
                    collecting = true;

                } else if (localName.equals(LIBELLE_TAG)) {
                    collecting = true;
                }

            } else if (localName.equals(CODE_TAG)) {
                collecting = true;

            } else {
                collecting = false;
            }
        }
    }

    private static class AgenceListHandler extends DefaultHandler {
        private ArrayList<ReferenceCode> agences;
        private ReferenceCode agence;

        private boolean inAgences = false;
        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public ArrayList<ReferenceCode> getAgences() {
            return agences;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(CODE_TAG)) {
                if (inAgences) {
                    agence.code = text.toString();
                }

            } else if (localName.equals(CODE_SOCIETE_TAG)) {
                agence.societyCode = text.toString();

            } else if (localName.equals(LIBELLE_TAG)) {
                if (inAgences) {
                    agence.label = text.toString();
                }

            } else if (localName.equals(AGENCES_TAG)) {
                inAgences = false;
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            agences = null;
            agence = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(AGENCES_TAG)) {
                agences = new ArrayList<ReferenceCode>();
                collecting = false;
                inAgences = true;

            } else if (localName.equals(AGENCE_TAG)) {
                agence = new ReferenceCode();
                agences.add(agence);
                collecting = false;

            } else if (localName.equals(CODE_TAG)) {
                if (inAgences) {
                    collecting = true;
                }

            } else if (localName.equals(CODE_SOCIETE_TAG)) {
                collecting = true;

            } else if (localName.equals(LIBELLE_TAG)) {
                if (inAgences) {
                    collecting = true;
                }
            }
        }
    }

    private static class AgenceDetailHandler extends DefaultHandler {
        private DatabaseHelper database;
        private ReferenceCode agence;
        private boolean active;

        private boolean inAgences = false;
        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public AgenceDetailHandler(DatabaseHelper db) {
            database = db;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!active) {
                return;

            } else if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (!active) {
                return;
            }

            if (localName.equals(AGENCE_TAG)) {
                // Fin d'une agence : aucun traitement

            } else if (localName.equals(CODE_TAG)) {
                if (inAgences) {
                    agence.code = text.toString();
                }

            } else if (localName.equals(CODE_SOCIETE_TAG)) {
                agence.societyCode = text.toString();

            } else if (localName.equals(LIBELLE_TAG)) {
                if (inAgences) {
                    agence.label = text.toString();
                }

            } else if (localName.equals(AGENCES_TAG)) {
                inAgences = false;
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
            active = false;
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            agence = null;
            active = true;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!active) {
                return;

            } else if (localName.equals(AGENCES_TAG)) {
                collecting = false;
                inAgences = true;

            } else if (localName.equals(AGENCE_TAG)) {
                agence = new ReferenceCode();
                collecting = false;

            } else if (localName.equals(CODE_TAG)) {
                if (inAgences) {
                    collecting = true;
                }

            } else if (localName.equals(CODE_SOCIETE_TAG)) {
                collecting = true;

            } else if (localName.equals(LIBELLE_TAG)) {
                if (inAgences) {
                    collecting = true;
                }
            }
        }
    }

    /**
     * Reads Vehicle elements and writes each to the database when its end tag arrives: a new plate
     * goes through the insert method chosen by mode, and a stored plate only has a Bol status of 3
     * set back to 0. Photo children become Damage entries on the current vehicle. For MODE_ADD and
     * MODE_REPLACE, startDocument clears earlier rows before any vehicle is read.
     */
    private static class VehicleSyncHandler extends DefaultHandler {
        private DatabaseHelper database;
        private Vehicle vehicle;
        /**
         * One of the MODE_ constants; it selects the startDocument clean-up and the insert method,
         * and is passed to hasVehicle and updateVehicleStatus.
         */
        private int mode;
        /**
         * Status given to each Vehicle created in startElement, so inserted rows carry it.
         */
        private int status;
        /**
         * Cleared by a SAX error or a failed database call; isActive reports it and later
         * callbacks stop.
         */
        private boolean active;
        /**
         * Last Photo started; a Note end tag writes its text here.
         */
        private Damage photo;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public VehicleSyncHandler(DatabaseHelper db, int md, int stat) {
            database = db;
            mode = md;
            status = stat;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!active) {
                return;

            } else if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (!active) {
                return;
            }

            if (localName.equals(ID_TAG)) {
                vehicle.setVehicleId(text.toString());

            } else if (localName.equals(CATEGORY_TAG)) {
                vehicle.setCategory(text.toString());

            } else if (localName.equals(NUMBER_PLATE_TAG)) {
                vehicle.setNumberPlate(text.toString());

            } else if (localName.equals(DESCR_TAG)) {
                // Only the description is trimmed; plate, category, fuel and colour keep any
                // surrounding whitespace.
                vehicle.setDescription(text.toString().trim());

            } else if (localName.equals(GASOLINE_TAG)) {
                vehicle.setGasoline(text.toString());

            } else if (localName.equals(GAS_TAG)) {
                int val;

                try {
                    // Gas and Km are trimmed before parsing, so " 42 " gives 42; text such as
                    // "42.5" or an empty element throws NumberFormatException, which is printed
                    // and leaves the vehicle's value as it was.
                    val = Integer.parseInt(text.toString().trim());
                    vehicle.setGaz(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(KM_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    vehicle.setKm(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(COLOR_TAG)) {
                vehicle.setColor(text.toString());

            } else if (localName.equals(VEHICLE_TAG)) {
                // The vehicle is written only at its end tag, after all its children have been
                // read; hasVehicle decides by number plate between the status check and an insert.
                if (database.hasVehicle(mode, vehicle.getNumberPlate())) {
                    // Vehicule deja present en base
                    try {
                        // For a plate already stored, none of the parsed fields are written; the
                        // Bol status read back here decides whether anything changes.
                        if (database.getVehicleBolByPlate(vehicle.getNumberPlate()).getStatus() == 3) {
                            // Statut 3 : remettre son status a zero
                            database.updateVehicleStatus(mode, vehicle.getNumberPlate(), 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failing lookup or update stops the handler; vehicles already written
                        // stay in the database and the calling import method returns false.
                        active = false;
                    }

                } else {
                    // Ajouter vehicule a la base selon le mode
                    try {
                        // With a mode outside the four constants no case matches and the vehicle
                        // is not stored, without any error.
                        switch (mode) {
                            case MODE_ADD:
                                database.insertVehicle(vehicle);
                                break;

                            case MODE_REPLACE:
                                database.insertVehicleBol(vehicle);
                                break;

                            case MODE_UPDATE:
                                database.insertVehicleEol(vehicle);
                                break;

                            case MODE_SYNC:
                                database.insertVehicleWithPhotos(vehicle);
                                break;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        active = false;
                    }
                }

            } else if (localName.equals(NOTE_TAG)) {
                // The note goes to the most recently started Photo, which is already in the
                // vehicle's photo list, so no second add is needed.
                photo.setNote(text.toString());
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
            active = false;
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
            active = false;
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            vehicle = null;
            active = true;
            photo = null;

            // Before any vehicle is read, MODE_REPLACE and MODE_ADD reset the stored statuses of
            // their own table, and when the reset returns nonzero the rows with status 1 are
            // deleted. MODE_UPDATE and MODE_SYNC leave stored rows alone here.
            if (mode == MODE_REPLACE) {
                if (database.resetVehiclesBolStatus() != 0) {
                    database.deleteVehiclesBolWithStatus(1);
                }

            } else if (mode == MODE_ADD) {
                if (database.resetVehiclesStatus() != 0) {
                    database.deleteVehiclesWithStatus(1);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!active) {
                return;

            } else if (localName.equals(ID_TAG)) {
                collecting = true;

            } else if (localName.equals(NUMBER_PLATE_TAG)) {
                collecting = true;

            } else if (localName.equals(DESCR_TAG)) {
                collecting = true;

            } else if (localName.equals(GASOLINE_TAG)) {
                collecting = true;

            } else if (localName.equals(CATEGORY_TAG)) {
                collecting = true;

            } else if (localName.equals(GAS_TAG)) {
                collecting = true;

            } else if (localName.equals(KM_TAG)) {
                collecting = true;

            } else if (localName.equals(COLOR_TAG)) {
                collecting = true;

            } else if (localName.equals(VEHICLE_TAG)) {
                vehicle = new Vehicle();
                // Each parsed vehicle takes the constructor status: 0 for importVehicles,
                // importVehiclesOnly and importVehiclesAll, the caller's value for
                // importVehiclesWithStatus.
                vehicle.setStatus(status);
                collecting = false;

            } else if (localName.equals(VEHICLES_TAG)) {
                collecting = false;

            } else if (localName.equals(NOTE_TAG)) {
                collecting = true;

            } else if (localName.equals(PHOTO_TAG)) {
                long date;

                try {
                    // The Date attribute is read with ContractUploader.DATE_MINUTE_FORMAT only; an
                    // unparseable date is kept as 0 rather than dropping the photo.
                    date = ContractUploader.DATE_MINUTE_FORMAT.parse(attributes.getValue(DATE_TAG)).getTime();

                } catch (ParseException ex) {
                    ex.printStackTrace();
                    date = 0;
                }

                photo = new Damage(attributes.getValue(NAME_TAG), date, attributes.getValue(DAMAGE_TAG),
                        attributes.getValue(POSITION_TAG), attributes.getValue(SMALL_TAG));
                // A Photo is attached to the vehicle opened by the enclosing Vehicle element, so
                // Photo elements have to sit inside one.
                vehicle.getPhotos().add(photo);
                collecting = false;

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Reads contracts for one state. startDocument first processes the local contracts for that
     * state. Each contract is then inserted, or, if its Number is already in the database, only
     * its state is updated. The state passed to the constructor is compared against PENDING and
     * PICKEDUP, and passed to insertContract.
     */
    private static class ContractSyncHandler extends DefaultHandler {
        private DatabaseHelper database;
        private RentalContract contract;
        private Vehicle vehicle;
        /**
         * State this sync covers; startDocument maps it to 0, 1 or -1 for deleteContractsByState,
         * and insertContract receives it unchanged.
         */
        private String state;
        /**
         * Status set on each contract created in startElement and passed again to insertContract.
         */
        private int status;
        private int mode;
        private boolean active;

        /**
         * True inside a vehicle element, so Category goes to the vehicle rather than the contract.
         */
        private boolean inVehicle;
        /**
         * Element names that open a contract and a vehicle, recomputed from mode at the top of
         * both startElement and endElement.
         */
        private String contractTag;
        private String vehicleTag;
        /**
         * In MODE_SYNC this is never assigned and stays null; equals(null) returns false, so only
         * Vehicle opens a vehicle in that mode.
         */
        private String vehiculeTag;
        private String category;
        /**
         * Set when the Number of the current contract is already in the database; cleared when the
         * next contract starts.
         */
        private boolean exists = false;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public ContractSyncHandler(DatabaseHelper db, String contractState, int md, int stat) {
            database = db;
            state = contractState;
            mode = md;
            status = stat;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!active) {
                return;

            } else if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (!active) {
                return;
            }

            if (mode == MODE_ADD) {
                contractTag = CONTRACT_TAG;
                vehicleTag = VEHICLE_TAG;
                vehiculeTag = VEHICULE_TAG;

            } else {
                contractTag = CONTRACT_ALL_TAG;
                vehicleTag = VEHICLE_TAG;
            }

            // A contract is written when its end tag arrives: a stored number only gets the parsed
            // state through updateContractState, while a new one is inserted whole with the sync
            // state and status.
            if (localName.equals(contractTag)) {
                if (exists) {
                    // Contrat existe deja, maj de son status
                    try {
                        database.updateContractState(contract.getNumber(), contract.getState());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        active = false;
                    }

                } else {
                    // Ajout du contrat
                    try {
                        database.insertContract(contract, state, status);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        active = false;
                    }
                }

            } else if (localName.equals(NUMBER_TAG)) {
                // The database lookup runs as soon as Number ends, so exists is settled before the
                // contract closes.
                contract.setNumber(text.toString());

                // Verifier que ce contrat n'a pas deja ete charge
                if (database.hasContract(contract.getNumber())) {
                    exists = true;
                }

            } else if (localName.equals(STATE_TAG)) {
                // Mise a jour du statut du contrat
                String val = text.toString();

                // PENDING maps to 0 and PICKEDUP to 1; any other text, such as CLOSED, leaves the
                // contract's state as constructed.
                if (val.equals(PENDING_VALUE)) {
                    contract.setState(0);

                } else if (val.equals(PICKEDUP_VALUE)) {
                    contract.setState(1);
                }

            } else if (localName.equals(OFFICE_TAG)) {
                contract.setOffice(text.toString());

            } else if (localName.equals(CATEGORY_TAG)) {
                // The same Category element name fills the vehicle inside a vehicle element and
                // the contract's own category outside it.
                if (inVehicle) {
                    vehicle.setCategory(text.toString());

                } else {
                    contract.setCategory(text.toString());
                }

            } else if (localName.equals(vehicleTag) || localName.equals(vehiculeTag)) {
                // Closing the vehicle attaches it to the contract and sends later Category
                // elements back to the contract.
                contract.setVehicle(vehicle);
                inVehicle = false;

            } else if (localName.equals(ID_TAG)) {
                vehicle.setVehicleId(text.toString());

            } else if (localName.equals(FIRST_NAME_TAG)) {
                contract.setFirstname(text.toString());

            } else if (localName.equals(LAST_NAME_TAG)) {
                contract.setLastname(text.toString());

            } else if (localName.equals(EMAIL_TAG)) {
                contract.setEmail(text.toString());

            } else if (mode == MODE_SYNC) {
                // Reached only in MODE_SYNC; in MODE_ADD these elements fall through, and
                // startElement never starts collecting text for them.
                if (localName.equals(NUMBER_PLATE_TAG)) {
                    vehicle.setNumberPlate(text.toString());

                } else if (localName.equals(DESCR_TAG)) {
                    vehicle.setDescription(text.toString().trim());

                } else if (localName.equals(GASOLINE_TAG)) {
                    vehicle.setGasoline(text.toString());

                } else if (localName.equals(GAS_TAG)) {
                    int val;

                    try {
                        val = Integer.parseInt(text.toString().trim());
                        vehicle.setGaz(val);

                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                } else if (localName.equals(KM_TAG)) {
                    int val;

                    try {
                        val = Integer.parseInt(text.toString().trim());
                        vehicle.setKm(val);

                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                } else if (localName.equals(ALLOWANCE_TAG)) {
                    int val;

                    try {
                        val = Integer.parseInt(text.toString().trim());
                        contract.setAllowance(val);

                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                } else if (localName.equals(ALLOWANCE_ACCEPTED_TAG)) {
                    String val;

                    val = text.toString();
                    // Accepted when the text equals yes, oui or y in any case: OUI and Y give
                    // true, while no or an empty element gives false.
                    contract.setAllowanceAccepted(val.equalsIgnoreCase(YES_VALUE) || val.equalsIgnoreCase(OUI_VALUE) ||
                            val.equalsIgnoreCase(Y_VALUE));
                }
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
            active = false;
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
            active = false;
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            contract = null;
            vehicle = null;
            inVehicle = false;
            active = true;

            // Traitement des contrats locaux ayant cet etat
            if (database.updateContractsStatus(state) != 0) {
                // When updateContractsStatus for this state returns nonzero, the state is mapped
                // to a number and deleteContractsByState(val, 1) runs; for PICKEDUP the call is
                // deleteContractsByState(1, 1), and a state other than PENDING or PICKEDUP maps to
                // -1.
                int val;

                if (state.equals(PENDING_VALUE)) {
                    val = 0;

                } else if (state.equals(PICKEDUP_VALUE)) {
                    val = 1;

                } else {
                    val = -1;
                }

                database.deleteContractsByState(val, 1);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!active) {
                return;
            }

            if (mode == MODE_ADD) {
                contractTag = CONTRACT_TAG;
                vehicleTag = VEHICLE_TAG;
                vehiculeTag = VEHICULE_TAG;

            } else {
                contractTag = CONTRACT_ALL_TAG;
                vehicleTag = VEHICLE_TAG;
            }

            if (localName.equals(contractTag)) {
                contract = new RentalContract();
                // Each contract gets the constructor status, and exists is cleared so the previous
                // contract's lookup does not carry over.
                contract.setStatus(status);
                collecting = false;
                exists = false;

            } else if (localName.equals(NUMBER_TAG)) {
                collecting = true;

            } else if (localName.equals(STATE_TAG)) {
                collecting = true;

            } else if (localName.equals(OFFICE_TAG)) {
                collecting = true;

            } else if (localName.equals(CATEGORY_TAG)) {
                collecting = true;

            } else if (localName.equals(vehicleTag) || localName.equals(vehiculeTag)) {
                // A new Vehicle replaces the previous one for each vehicle element, and inVehicle
                // routes Category to it until the element closes.
                vehicle = new Vehicle();
                collecting = false;
                inVehicle = true;

            } else if (localName.equals(ID_TAG)) {
                collecting = true;

            } else if (localName.equals(FIRST_NAME_TAG)) {
                collecting = true;

            } else if (localName.equals(LAST_NAME_TAG)) {
                collecting = true;

            } else if (localName.equals(EMAIL_TAG)) {
                collecting = true;

            } else if (mode == MODE_SYNC) {
                // These fields collect text only in MODE_SYNC, matching the MODE_SYNC branch of
                // endElement.
                if (localName.equals(NUMBER_PLATE_TAG)) {
                    collecting = true;

                } else if (localName.equals(DESCR_TAG)) {
                    collecting = true;

                } else if (localName.equals(GASOLINE_TAG)) {
                    collecting = true;

                } else if (localName.equals(GAS_TAG)) {
                    collecting = true;

                } else if (localName.equals(KM_TAG)) {
                    collecting = true;

                } else if (localName.equals(ALLOWANCE_TAG)) {
                    collecting = true;

                } else if (localName.equals(ALLOWANCE_ACCEPTED_TAG)) {
                    collecting = true;
                }

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Reads a boolean element; if several appear, the last one wins.
     */
    private static class BooleanHandler extends DefaultHandler {
        private boolean value;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public boolean getValue() {
            return value;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(BOOLEAN_TAG)) {
                // Boolean.parseBoolean accepts true in any case after trimming: " TRUE " gives
                // true, while 1, yes or any other text gives false.
                value = Boolean.parseBoolean(text.toString().trim());
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            // false unless a boolean element says otherwise, so a reply without one reads as
            // false.
            value = false;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(BOOLEAN_TAG)) {
                collecting = true;

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Keeps the text of the last Url element that had content.
     */
    private static class UrlHandler extends DefaultHandler {
        private String url;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public String getUrl() {
            return url;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(URL_TAG)) {
                // An empty Url element does not erase a URL read earlier in the same document;
                // with no non-empty Url the field stays null.
                if (text.length() != 0) {
                    url = text.toString();
                }
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            url = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(URL_TAG)) {
                collecting = true;

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Keeps the text of the last Jeton element.
     */
    private static class JetonHandler extends DefaultHandler {
        private String jeton;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public String getJeton() {
            return jeton;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(JETON_TAG)) {
                // Unlike Url, an empty Jeton overwrites any earlier value with an empty string.
                jeton = text.toString();
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            jeton = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(JETON_TAG)) {
                collecting = true;

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Collects the update flag, next_update, version and release_note of an update reply, and
     * turns them into a list of two or four strings in getResult.
     */
    private static class UpdateInfoHandler extends DefaultHandler {
        // MAJ
        private String update;
        // Prochaine demande MAJ
        private String nextUpdate;
        // Version de la nouvelle appli
        private String version;
        // Explication de la MAJ
        private String releaseNote;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        /**
         * Meant to be called after the parse: it reads the collected fields, normalises update and
         * builds the list.
         */
        public ArrayList<String> getResult() {
            Log.d(RentXmlParser.class.getSimpleName(), nextUpdate);

            // An update value of 2 is reported as 1: update 2 with next_update 7 gives the list 1,
            // 7, version, release_note.
            if (update.equals("2")) {
                update = "1";
            }

            ArrayList<String> res = new ArrayList<String>();
            res.add(update);
            res.add(nextUpdate);

            // Integer.valueOf throws on a non-numeric update, and the exception reaches
            // parseUpdateInfo, which returns null. With update 0 the list holds only update and
            // next_update.
            if (Integer.valueOf(update) == 1) {
                // Version et release_note ne sont ajoutees que s'il y a mise a jour
                Log.d(RentXmlParser.class.getSimpleName(), String.valueOf(version));
                Log.d(RentXmlParser.class.getSimpleName(), String.valueOf(releaseNote));

                res.add(version);
                res.add(releaseNote);
            }

            return res;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // These element names are lowercase and matched exactly, so Update or Version in
            // another case are not read here.
            if (localName.equals(NEXT_UPDATE_TAG)) {
                nextUpdate = text.toString();

            } else if (localName.equals(RELEASE_NOTE_TAG)) {
                releaseNote = text.toString();

            } else if (localName.equals(UPDATE_ELEMENT_TAG)) {
                update =  text.toString();

            } else if (localName.equals(VERSION_ELEMENT_TAG)) {
                version = text.toString();
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            nextUpdate = null;
            releaseNote = null;
            update = null;
            version = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(NEXT_UPDATE_TAG) || localName.equals(RELEASE_NOTE_TAG) || localName.equals(UPDATE_ELEMENT_TAG) || localName.equals(VERSION_ELEMENT_TAG)) {
                collecting = true;

            } else {
                collecting = false;
            }
        }
    }

    /**
     * Builds a Damage list from the Photo elements under Photos and attaches each Note to the most
     * recent photo.
     */
    private static class PhotosHandler extends DefaultHandler {
        private ArrayList<Damage> photos;
        private Damage currentPhoto;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public ArrayList<Damage> getPhotos() {
            return photos;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(NOTE_TAG)) {
                currentPhoto.setNote(text.toString());
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            photos = null;
            currentPhoto = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The list is created at the Photos start tag, so getPhotos returns null when the
            // reply has no Photos element.
            if (localName.equals(PHOTOS_TAG)) {
                photos = new ArrayList<Damage>();
                collecting = false;

            } else if (localName.equals(PHOTO_TAG)) {
                long date;

                try {
                    // The Date attribute is tried with DATE_SECOND_FORMAT first and then with
                    // DATE_MINUTE_FORMAT; when both fail the date stays 0.
                    date = ContractUploader.DATE_SECOND_FORMAT.parse(attributes.getValue(DATE_TAG)).getTime();

                } catch (ParseException ex) {
                    ex.printStackTrace();
                    date = 0;
                }

                // The fallback keys on 0, the value set in the catch above, so the second format
                // runs only after the first one failed.
                if (date == 0) {
                    try {
                        date = ContractUploader.DATE_MINUTE_FORMAT.parse(attributes.getValue(DATE_TAG)).getTime();

                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }

                currentPhoto = new Damage(attributes.getValue(NAME_TAG), date, attributes.getValue(DAMAGE_TAG),
                        attributes.getValue(POSITION_TAG), attributes.getValue(SMALL_TAG));
                // Photos are added at their start tag, so a later Note end tag updates the photo
                // already in the list.
                photos.add(currentPhoto);
                collecting = false;

            } else if (localName.equals(NOTE_TAG)) {
                collecting = true;
            }
        }
    }

    /**
     * Builds one RentalContract with its vehicle, photos and options from a contract reply,
     * without touching the database. A photo is created at its Photo start tag and joins the
     * vehicle at its end tag, and Options creates the list that each Option fills.
     */
    private static class ContractHandler extends DefaultHandler {
        private RentalContract contract;
        private Vehicle vehicle;
        private Damage photo;
        /**
         * True inside Vehicle, so Category goes to the vehicle instead of the contract.
         */
        private boolean inVehicle;

        private boolean collecting = false;
        private StringBuilder text = new StringBuilder();

        public RentalContract getContract() {
            return contract;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collecting) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals(NUMBER_TAG)) {
                contract.setNumber(text.toString());

            } else if (localName.equals(STATE_TAG)) {
                String val;

                val = text.toString();
                if (val.equals(PENDING_VALUE)) {
                    contract.setState(0);

                } else if (val.equals(PICKEDUP_VALUE)) {
                    contract.setState(1);
                }

            } else if (localName.equals(OFFICE_TAG)) {
                contract.setOffice(text.toString());

            } else if (localName.equals(PICKUP_DATE_TAG)) {
                try {
                    String dateText;
                    long date;

                    dateText = text.toString().trim();
                    // The trimmed PickupDate is read with DATE_MINUTE_FORMAT; an unparseable date
                    // is printed and leaves the contract's pickup date as it was.
                    date = ContractUploader.DATE_MINUTE_FORMAT.parse(dateText).getTime();
                    contract.setPickupDate(date);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();

                } catch (ParseException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(PICKUP_GAZ_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    contract.setPickupGaz(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(PICKUP_KM_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    // PickupKm fills both pickupKm and remotePickupKm, and the vehicle's Km also
                    // writes remotePickupKm, so whichever ends later wins: PickupKm 1200 followed
                    // by Km 1250 leaves pickupKm 1200 and remotePickupKm 1250.
                    contract.setPickupKm(val);
                    contract.setRemotePickupKm(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(PICKUP_COMMENT_TAG)) {
                contract.setComment(text.toString());

            } else if (localName.equals(FIRST_NAME_TAG)) {
                contract.setFirstname(text.toString());

            } else if (localName.equals(LAST_NAME_TAG)) {
                contract.setLastname(text.toString());

            } else if (localName.equals(EMAIL_TAG)) {
                contract.setEmail(text.toString());

            } else if (localName.equals(PICKUP_AGENT_TAG)) {
                AgentCredentials agent;

                // Only the first AgentCredentials field comes from the element text; the other
                // four are null.
                agent = new AgentCredentials(text.toString(), null, null, null, null);
                contract.setPickupAgent(agent);

            } else if (localName.equals(CATEGORY_TAG)) {
                if (inVehicle) {
                    vehicle.setCategory(text.toString());

                } else {
                    contract.setCategory(text.toString());
                }

            } else if (localName.equals(VEHICLE_TAG)) {
                contract.setVehicle(vehicle);
                inVehicle = false;

            } else if (localName.equals(ID_TAG)) {
                vehicle.setVehicleId(text.toString());

            } else if (localName.equals(NUMBER_PLATE_TAG)) {
                vehicle.setNumberPlate(text.toString());

            } else if (localName.equals(DESCR_TAG)) {
                vehicle.setDescription(text.toString().trim());

            } else if (localName.equals(GASOLINE_TAG)) {
                vehicle.setGasoline(text.toString());

            } else if (localName.equals(GAS_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    vehicle.setGaz(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(KM_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    vehicle.setKm(val);
                    // The vehicle's kilometres also become the contract's remote pickup value,
                    // overriding an earlier PickupKm.
                    contract.setRemotePickupKm(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(ALLOWANCE_TAG)) {
                int val;

                try {
                    val = Integer.parseInt(text.toString().trim());
                    contract.setAllowance(val);

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else if (localName.equals(ALLOWANCE_ACCEPTED_TAG)) {
                String val;

                val = text.toString();
                // Accepted when the text equals yes, oui or y in any case; any other text gives
                // false.
                contract.setAllowanceAccepted(val.equalsIgnoreCase(YES_VALUE) || val.equalsIgnoreCase(OUI_VALUE) || val.equalsIgnoreCase(Y_VALUE));

            } else if (localName.equals(OTHER_EQUIP_TAG)) {
                contract.setOtherEquipment(text.toString());

            } else if (localName.equals(PHOTO_TAG)) {
                // The photo built at the Photo start tag joins the current vehicle's list only
                // here, after any Note inside it has been applied.
                vehicle.getPhotos().add(photo);

            } else if (localName.equals(NOTE_TAG)) {
                photo.setNote(text.toString());
            }

            collecting = false;
            text.setLength(0);
        }

        @Override
        public void error(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException e) {
            e.printStackTrace();
        }

        @Override
        public void startDocument() {
            collecting = false;
            text.setLength(0);

            contract = null;
            vehicle = null;
            photo = null;
            inVehicle = false;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals(CONTRACT_TAG)) {
                contract = new RentalContract();
                collecting = false;

            } else if (localName.equals(NUMBER_TAG)) {
                collecting = true;

            } else if (localName.equals(STATE_TAG)) {
                collecting = true;

            } else if (localName.equals(OFFICE_TAG)) {
                collecting = true;

            } else if (localName.equals(CATEGORY_TAG)) {
                collecting = true;

            } else if (localName.equals(PICKUP_DATE_TAG)) {
                collecting = true;

            } else if (localName.equals(PICKUP_GAZ_TAG)) {
                collecting = true;

            } else if (localName.equals(PICKUP_KM_TAG)) {
                collecting = true;

            } else if (localName.equals(PICKUP_COMMENT_TAG)) {
                collecting = true;

            } else if (localName.equals(FIRST_NAME_TAG)) {
                collecting = true;

            } else if (localName.equals(LAST_NAME_TAG)) {
                collecting = true;

            } else if (localName.equals(EMAIL_TAG)) {
                collecting = true;

            } else if (localName.equals(PICKUP_AGENT_TAG)) {
                collecting = true;

            } else if (localName.equals(VEHICLE_TAG)) {
                vehicle = new Vehicle();
                collecting = false;
                inVehicle = true;

            } else if (localName.equals(ID_TAG)) {
                collecting = true;

            } else if (localName.equals(NUMBER_PLATE_TAG)) {
                collecting = true;

            } else if (localName.equals(DESCR_TAG)) {
                collecting = true;

            } else if (localName.equals(GASOLINE_TAG)) {
                collecting = true;

            } else if (localName.equals(GAS_TAG)) {
                collecting = true;

            } else if (localName.equals(KM_TAG)) {
                collecting = true;

            } else if (localName.equals(ALLOWANCE_TAG)) {
                collecting = true;

            } else if (localName.equals(ALLOWANCE_ACCEPTED_TAG)) {
                collecting = true;

            } else if (localName.equals(OTHER_EQUIP_TAG)) {
                collecting = true;

            } else if (localName.equals(NOTE_TAG)) {
                collecting = true;

            } else if (localName.equals(PHOTO_TAG)) {
                long date;

                try {
                    // Unlike PhotosHandler, only the minute format is tried here; a failed parse
                    // keeps the photo with date 0.
                    date = ContractUploader.DATE_MINUTE_FORMAT.parse(attributes.getValue(DATE_TAG)).getTime();

                } catch (ParseException ex) {
                    ex.printStackTrace();
                    date = 0;
                }

                photo = new Damage(attributes.getValue(NAME_TAG), date, attributes.getValue(DAMAGE_TAG),
                        attributes.getValue(POSITION_TAG), attributes.getValue(SMALL_TAG));
                collecting = false;

            } else if (localName.equals(OPTIONS_TAG)) {
                // Options starts a fresh list on the contract that each Option appends to, so
                // Option elements have to come after an Options start.
                contract.setOptions(new ArrayList<CheckOption>());
                collecting = false;

            } else if (localName.equals(OPTION_TAG)) {
                CheckOption option;

                // An Option carries its content in the Value attribute, not as text, so no
                // collection is started.
                option = new CheckOption(attributes.getValue(VALUE_TAG));
                contract.getOptions().add(option);
                collecting = false;

            } else {
                collecting = false;
            }
        }
    }

    //
    // Chaines de parsing Web XML
    //

    public static final String NAME_TAG = "Name";
    /**
     * Name, Date, Damage, Position and Small are attributes of a Photo element and feed the Damage
     * constructor; Note is a child element holding the photo's text.
     */
    public static final String DATE_TAG = "Date";
    public static final String DAMAGE_TAG = "Damage";
    public static final String POSITION_TAG = "Position";
    public static final String SMALL_TAG = "Small";
    public static final String NOTE_TAG = "Note";

    // Tags
    public static final String CONTRACTS_ALL_TAG = "ContractsAll";
    /**
     * Replaces Contract as the contract element name when ContractSyncHandler runs in MODE_SYNC.
     */
    public static final String CONTRACT_ALL_TAG = "ContractAll";
    public static final String CONTRACTS_TAG = "Contracts";
    public static final String CONTRACT_TAG = "Contract";
    public static final String NUMBER_TAG = "Number";
    public static final String STATE_TAG = "State";
    public static final String OFFICE_TAG = "Office";
    public static final String PICKUP_DATE_TAG = "PickupDate";
    public static final String PICKUP_GAZ_TAG = "PickupGaz";
    public static final String PICKUP_KM_TAG = "PickupKm";
    public static final String PICKUP_COMMENT_TAG = "PickupComment";
    public static final String FIRST_NAME_TAG = "FirstName";
    public static final String LAST_NAME_TAG = "LastName";
    public static final String EMAIL_TAG = "Email";
    /**
     * Matched exactly, so replies have to use this lowercase spelling.
     */
    public static final String PICKUP_AGENT_TAG = "pickupagent";
    public static final String ALLOWANCE_TAG = "Allowance";
    public static final String ALLOWANCE_ACCEPTED_TAG = "AllowanceAccepted";
    public static final String OTHER_EQUIP_TAG = "OtherEquip";
    // Values
    public static final String PENDING_VALUE = "PENDING";
    /**
     * Compared exactly with State text and with the state given to ContractSyncHandler; PENDING
     * maps to 0 and PICKEDUP to 1.
     */
    public static final String PICKEDUP_VALUE = "PICKEDUP";
    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    public static final String OPTIONS_TAG = "Options";
    public static final String OPTION_TAG = "Option";
    public static final String VALUE_TAG = "Value";

    // Tags
    public static final String VEHICLES_TAG = "Vehicles";
    public static final String VEHICLE_TAG = "Vehicle";
    /**
     * Alternate vehicle element name, accepted by ContractSyncHandler in MODE_ADD only.
     */
    public static final String VEHICULE_TAG = "Vehicule";
    public static final String ID_TAG = "Id";
    public static final String NUMBER_PLATE_TAG = "Nplate";
    public static final String DESCR_TAG = "Descr";
    public static final String GASOLINE_TAG = "Gasoline";
    public static final String CATEGORY_TAG = "Category";
    public static final String COLOR_TAG = "Color";
    public static final String GAS_TAG = "Gas";
    public static final String KM_TAG = "Km";

    // Tags
    public static final String PHOTOS_TAG = "Photos";
    public static final String PHOTO_TAG = "Photo";

    // Tags autre
    private static final String UPDATE_TAG = "Update";
    private static final String MCONTRACTS_TAG = "Mcontracts";
    private static final String URL_TAG = "Url";
    private static final String VERSION_TAG = "Version";
    private static final String JETON_TAG = "Jeton";
    /**
     * next_update, release_note, update and version are the lowercase element names read by
     * UpdateInfoHandler.
     */
    private static final String NEXT_UPDATE_TAG = "next_update";
    private static final String AGENCES_TAG = "Agences";
    private static final String RELEASE_NOTE_TAG = "release_note";
    private static final String AGENCE_TAG = "Agence";
    private static final String UPDATE_ELEMENT_TAG = "update";
    private static final String CODE_TAG = "Code";
    private static final String VERSION_ELEMENT_TAG = "version";
    private static final String CODE_SOCIETE_TAG = "CodeSociete";
    private static final String LIBELLE_TAG = "Libelle";
    /**
     * Lowercase element name read by BooleanHandler.
     */
    private static final String BOOLEAN_TAG = "boolean";

    // Values
    public static final String YES_VALUE = "yes";
    /**
     * yes, oui and y are compared ignoring case when AllowanceAccepted is read.
     */
    public static final String OUI_VALUE = "oui";
    public static final String Y_VALUE = "y";

    // Modes de traitement des données
    public static final int MODE_ADD = 0;
    /**
     * The four modes choose the tag names in ContractSyncHandler and the clean-up and insert
     * method in VehicleSyncHandler; for contracts only MODE_ADD and MODE_SYNC are passed.
     */
    public static final int MODE_REPLACE = 1;
    public static final int MODE_UPDATE = 2;
    public static final int MODE_SYNC = 3;
}
