/*
 * Turns a rental contract or a vehicle record into XML and posts it, with photo and signature
 * image files, to one server URL as a series of multipart POST requests. Each public send method
 * builds two XML strings: a full one describing the whole record, and a light one holding little
 * more than agent credentials and a contract number or vehicle id. It then hands the files one at
 * a time to sendFile. The first request carries the full XML and every later one the light XML,
 * and a method stops at the first file that fails. On any failure sendFile calls
 * reportUploadError, which flags the contract or vehicle last stored in the static currentContract
 * or currentVehicle field and saves it through DatabaseHelper. escapeXml, escapeCdata and
 * appendPhotoXml are the XML helpers shared by all senders.
 */
package fr.lannedor.rent.upload;

import android.content.Context;
import android.util.Log;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.Activities.ValidationTabActivity;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.OptionSection;
import fr.lannedor.rent.R;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.service.SubmitSynchroService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each instance holds only its target URL. The contract, vehicle and application used for error
 * reporting are static, so they are shared by all instances and by every upload in the process.
 */
public class ContractUploader {
	private static final String TAG = ContractUploader.class.getName();

	/**
	 * Compared as text with the response code converted by Integer.toString, so only an exact 200
	 * counts as success; any other status, other 2xx codes included, is reported as an upload
	 * error.
	 */
	private static final String HTTP_OK = "200";
	/**
	 * Prefixed to the boundary to form each part delimiter. The closing delimiter appends two more
	 * hyphens after it, which ends the multipart body.
	 */
	private static final String BOUNDARY_PREFIX = "--";
	/**
	 * The full URL every request is posted to. Its last path segment is what reportUploadError and
	 * the response log read as the action name.
	 */
	private String serverUrl;
	/**
	 * 5 * 60 * 1000 = 300,000 ms, five minutes. It is cast to int for both the connect and the
	 * read timeout, and the value fits easily.
	 */
	private static final long UPLOAD_TIMEOUT_MS = 5 * 60 * 1000;
	/**
	 * Reassigned from the context's application object on each reportUploadError call, just before
	 * pingServer is used on it; the cast expects the application class to be MainApplication.
	 */
	private static MainApplication currentApp;
	/**
	 * reportUploadError reads these two static fields to decide which record gets flagged. They
	 * hold whatever the contract senders or sendBolUpload last stored, across all instances.
	 */
	private static RentalContract currentContract;
	private static Vehicle currentVehicle;

	private static final byte[] CRLF_BYTES = new byte[]{13, 10};
	private static final String CRLF = new String(CRLF_BYTES);

	/**
	 * The URL is stored as given and not checked here. A malformed one only surfaces inside
	 * sendFile, where the exception is caught and reported as an upload failure.
	 */
	public ContractUploader(String url) {
		this.serverUrl = url;
	}

	/**
	 * Minute precision, twelve digits with no separators, used for the pickup and return dates in
	 * contract XML. The pattern has no zone, so the device's default time zone applies.
	 */
	public static final SimpleDateFormat DATE_MINUTE_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmm");
	/**
	 * Second precision, fourteen digits, used for the Date attribute of each photo. Both formats
	 * are single static instances used by every call.
	 */
	public static final SimpleDateFormat DATE_SECOND_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Replaces the five characters XML reserves with entity references and copies every other
	 * character unchanged, so the result can sit inside element text or a double-quoted attribute
	 * without ending it. Example: a&"b"<c becomes a&amp;&quot;b&quot;&lt;c. String.valueOf turns a
	 * null argument into the four letters null instead of throwing.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A CDATA section ends at the first ]]>, so each occurrence is split across two sections:
	 * x]]>y becomes x]]]]><![CDATA[>y, which a parser reads back as x]]>y. A null value throws
	 * here, so every caller checks for null first.
	 */
	private static String escapeCdata(String value) {
		return value.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Appends one Photo element; callers wrap runs of them in a Photos element. appendNote is
	 * false for deleted and mandatory entries, so those never carry a Note even when one is set.
	 */
	private static void appendPhotoXml(StringBuilder xml, final Damage photo,
			boolean appendNote) {

		String dateTxt;

		xml.append("<Photo");
		xml.append(" Name=\"");
		xml.append(escapeXml(photo.name));
		xml.append("\"");

		// photo.date is read as epoch milliseconds and rendered as fourteen digits.
		dateTxt = DATE_SECOND_FORMAT.format(new Date(photo.date));
		xml.append(" Date=\"");
		xml.append(dateTxt);
		xml.append("\"");

		// A null damage gives an empty attribute, not the text null that escapeXml would produce.
		if (photo.getDamage() == null) {
			xml.append(" Damage=\"\"");
		} else {
			xml.append(" Damage=\"");
			xml.append(escapeXml(photo.getDamage()));
			xml.append("\"");
		}

		// Position and Status go through escapeXml(Object), so a null value here is written as the
		// word null.
		xml.append(" Position=\"");
		xml.append(escapeXml(photo.getPosition()));
		xml.append("\"");

		xml.append(" Status=\"");
		xml.append(escapeXml(photo.getActionLabel()));
		xml.append("\"");

		xml.append(">");

		// The note goes into CDATA, so line breaks and markup characters in it pass without entity
		// escaping.
		if (appendNote && photo.note != null) {
			xml.append("<Note><![CDATA[");
			xml.append(escapeCdata(photo.note));
			xml.append("]]></Note>");
		}

		xml.append("</Photo>");
	}

	/**
	 * Uploads a file as multipart form data together with the xml datas.
	 * The content name "empty" sends the blank signature resource instead of a file.
	 */
	private boolean sendFile(String urlString, final String xmlStr,
							 final String type,
							 String fileName,
							 String mimeType,
							 final String path,
							 final AgentCredentials agent,
							 Context context) throws Exception {
		String lineEnd;

		// Only the XML length is logged; the XML text itself holds the agent token.
		MainApplication.logCall("Client.send_string", "datas=" + xmlStr.length());

		HttpURLConnection conn;
		DataOutputStream dos = null;
		String boundary;
		String delimiter;
		InputStream is = null;
		int bytesRead;
		byte[] buffer;
		int bufferSize;

		// The boundary changes with the current time on each request. Its text must not occur
		// inside the XML or the file bytes, or the server would split the body at that point.
		boundary = "******" + System.currentTimeMillis() + "******";

		delimiter = BOUNDARY_PREFIX + boundary;

		AppLogger logger = AppLogger.getInstance();

		conn = null;

		try {

			String contentName;

			// contentName is the form field name of the file part. It equals type except in the
			// blank-image case below.
			contentName = type;

			// For type empty, the fileName and path arguments are ignored, so callers may pass
			// null for both. The bytes come from a drawable bundled with the app and are sent as
			// empty.png under the field photo.
			if (type.equals("empty")) {
				fileName = "empty.png";
				contentName = "photo";
				is = context.getResources().openRawResource(R.drawable.bgsign300);
			} else {
				// The file is looked up as path, a slash, then fileName: a directory photos and a
				// name p1.jpg give photos/p1.jpg.
				File file = new File(path + "/" + fileName);

				// A missing file is reported and fails the upload before any connection is opened.
				if (!file.isFile()) {
					Log.e("uploadFile", "Source File Does not exist");
					reportUploadError(context, urlString);

					return false;
				}

				is = new FileInputStream(file);
			}

			// Open a HTTP  connection to  the URL
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setConnectTimeout((int) UPLOAD_TIMEOUT_MS);
			conn.setReadTimeout((int) UPLOAD_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			// Asks the server not to keep the socket open; the finally block also calls
			// disconnect.
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			// This header declares the multipart body and the boundary the parts below are split
			// on.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// getOutputStream opens the connection, so every request property must be set before
			// this line.
			dos = new DataOutputStream(conn.getOutputStream());

			lineEnd = "\r\n";
			// The body opens with an empty line before the first delimiter; multipart parsers skip
			// text ahead of the first delimiter.
			dos.writeBytes(lineEnd);
			dos.writeBytes(delimiter + lineEnd);

			// xml datas payload

			dos.write(("Content-Disposition: form-data;" + " name=\"datas\";"
					+ "\r\n\r\n" + xmlStr + "\r\n").getBytes("UTF-8"));

			// The second part holds the file, with its field name, file name and MIME type in the
			// part headers and a blank line before the raw bytes. These header lines go through
			// writeBytes, which sends only the low byte of each char, whereas the datas part above
			// was encoded as UTF-8.
			dos.writeBytes(delimiter + lineEnd);
			dos.writeBytes("Content-Disposition: form-data;" + " name=\""
					+ contentName + "\";" + " filename=\"" + fileName + "\"" + lineEnd);
			dos.writeBytes("Content-Type: " + mimeType + lineEnd);
			dos.writeBytes(lineEnd);

			// The read size follows is.available(), capped at 1024 * 1024 = 1,048,576 bytes. The
			// loop stops once a read returns 0 or -1, and writes only the bytes each read returned.
			bufferSize = Math.min(is.available(), 1024 * 1024);
			buffer = new byte[bufferSize];

			// Read file
			bytesRead = is.read(buffer, 0, bufferSize);

			// Upload  file to server
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bufferSize = Math.min(is.available(), 1024 * 1024);
				bytesRead = is.read(buffer, 0, bufferSize);
			}

			// send multipart form data necessary after file data
			dos.writeBytes(lineEnd);
			// Ends the body; nothing may be written after this delimiter.
			dos.writeBytes(delimiter + "--" + lineEnd);

			// The whole body is written by now. getResponseCode below completes the request and
			// waits for the status line, bounded by the read timeout.
			conn.connect();

			int serverResponseCode = conn.getResponseCode();
			String responseCodeStr = Integer.toString(serverResponseCode);

			Log.e("ServerResponseCode", Integer.toString(serverResponseCode));

			String action;

			// action is the URL's last path segment, e.g. a URL ending in /uploadBOL gives
			// uploadBOL. It only labels the log entry.
			action = urlString.substring(urlString.lastIndexOf("/") + 1,
					urlString.length());

			MainApplication.logResponse("Client.send_string", "serverResponseCode=" + responseCodeStr);
			logger.logWebService(TAG, AppLogger.LogCategory.Background,
					AppLogger.BackgroundPhase.ServerResponse, action,
					responseCodeStr);

			// close the streams //
			is.close();
			// The streams are closed before the status check, so both the success return and the
			// error return leave them closed.
			dos.flush();
			dos.close();

			// Any status other than 200, for example 201 or 500, flags the record and fails this
			// file.
			if (!responseCodeStr.equals(HTTP_OK)) {
				reportUploadError(context, urlString);

				return false;
			}

			return true;
		} catch (Exception err) {
			// Any exception inside the try, such as a malformed URL, a timeout or an I/O error, is
			// logged and reported. It then becomes a false result at the end of the method instead
			// of being thrown.
			MainApplication.logCall("Client.send_string", "err=" + err.getMessage());
			err.printStackTrace();
			reportUploadError(context, urlString);
		} finally {
			// Runs on every path, including the early return for a missing file, where conn is
			// still null. The streams are closed here too when an exception skipped their close.
			try {
				if (is != null) {
					is.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// conn stays null when the method returned before opening a connection, so disconnect
			// runs only for an opened one.
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}

		// Reached only after the catch block, since every path through the try returns.
		return false;
	}

	/**
	 * Sends the contract with its new photos and both signatures, reporting progress to the task if any.
	 * Only the first upload carries the full xml, the next ones carry the light one.
	 */
	public boolean sendContractAsync(final ValidationTabActivity.SyncTask task,
									 final RentalContract contract,
									 final String locale,
									 boolean onReturn,
									 boolean isEarlyReturn,
									 final String photosDir,
									 final Context context
	) throws Exception {
		// Uploads in a fixed order: new photos, then the agent signature, then the client
		// signature. It stops at the first failed file and returns false, and files already sent
		// stay on the server. Progress codes sent to the task are 1 once the XML is built, 200 + n
		// before each photo, 2 after the photos, 3 after the agent signature and 4 at the end.
		// Stored so reportUploadError can flag this contract when one of its files fails.
		currentContract = contract;
		StringBuilder sb;
		StringBuilder light;
		ArrayList<Damage> photos;
		String xmlStr;
		String lightStr;
		OptionSection[] sections;
		int photoCount;
		Boolean hasTask;
		boolean fullXmlPending;

		// Every progress report is guarded by hasTask, so task may be null when the caller needs
		// no progress.
		hasTask = (task != null) ? Boolean.TRUE : Boolean.FALSE;

		AgentCredentials agent;

		// The agent whose token and codes go into both XMLs is the return agent on return and the
		// pickup agent otherwise; the chosen one must be non-null or the appends below throw.
		if (onReturn) {
			agent = contract.getReturnAgent();
		} else {
			agent = contract.getPickupAgent();
		}

		// sb collects the full description. light repeats only the locale, credentials and
		// contract number, and is sent with every file after the first.
		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		light = new StringBuilder();
		light.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		MainApplication.logCall("Client.send_async", "contract=" + contract.getNumber());

		// SPECIFIC for return
		if (onReturn) {
			// The return document: state, return agent, date, fuel, km, accident flag, options
			// still out, every photo that is not old, and the return comment.
			sb.append("<Update>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");
			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);
			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id></Vehicle>");
			// EARLY for an early return, RETURNED otherwise; the pickup branch always sends
			// PICKEDUP.
			if (isEarlyReturn) {
				sb.append("<State>");
				sb.append("EARLY");
				sb.append("</State>");
			} else {
				sb.append("<State>");
				sb.append("RETURNED");
				sb.append("</State>");
			}

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<ReturnAgent>");
			sb.append(contract.getReturnAgent().username);
			sb.append("</ReturnAgent>");
			sb.append("<ReturnDate>");
			// The return date is held in epoch milliseconds and rendered as twelve digits.
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getReturnDate())));
			sb.append("</ReturnDate>");
			sb.append("<ReturnGaz>");
			sb.append(contract.getReturnGaz());
			sb.append("</ReturnGaz>");
			sb.append("<ReturnKm>");
			sb.append(contract.getReturnKm());
			sb.append("</ReturnKm>");
			sb.append("<Accident>");
			// The accident flag is sent as 1 or 0, not as true or false.
			sb.append(contract.isHasAccident() ? "1" : "0");
			sb.append("</Accident>");

			// add options not returned
			sb.append("<Options>");

			// A null section array gives an empty Options element.
			sections = contract.getSections();

			if (sections != null) {
				for (OptionSection section : sections) {
					for (CheckOption opt : section.options) {
						// A checked option that is already returned is left out, so only options
						// still out are listed.
						if (opt.isChecked() && !opt.isReturned()) {
							sb.append("<Option Value=\"");
							sb.append(escapeXml(opt.getDescr()));
							sb.append("\"/>");
						}
					}
				}
			}

			sb.append("</Options>");
			sb.append("<Photos>");

			if ((photos = contract.getVehicle().getPhotos()) != null) {
				for (final Damage photo : photos) {
					// old photos (action type 1) came from the server and are not sent back
					if (photo.actionType != Damage.ACTION_OLD) {
						appendPhotoXml(sb, photo, true);
					}
				}
			}
			sb.append("</Photos>");

			// When the comment is null the element is left out entirely rather than sent empty.
			if (contract.getReturnComment() != null) {
				sb.append("<ReturnComment><![CDATA[");
				sb.append(escapeCdata(contract.getReturnComment()));
				sb.append("]]></ReturnComment>");
			}
			sb.append("</Contract>");
			sb.append("</Update>");

			// The light Update has locale, credentials and contract number only.
			light.append("<Update>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Update>");
		} else {

			// The pickup document: vehicle fuel when it changed, pickup agent, date, fuel and km,
			// client identity, all checked options, every photo, and deleted photos.
			sb.append("<Upload>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");

			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);

			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id>");

			// Gasoline is sent only when the contract's value is set and differs from the
			// vehicle's own; equal values send nothing.
			if (contract.getVehicleGaz() != null) {
				if (!contract.getVehicleGaz().equals(contract.getVehicle().getGasoline())) {
					sb.append("<Gasoline>");
					sb.append(contract.getVehicleGaz());
					sb.append("</Gasoline>");
				}
			}

			sb.append("</Vehicle>");

			sb.append("<State>");
			sb.append("PICKEDUP");
			sb.append("</State>");

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<PickupAgent>");
			// On this branch agent came from the same getPickupAgent call, so the username and the
			// credentials belong to one agent.
			sb.append(contract.getPickupAgent().username);
			sb.append("</PickupAgent>");
			sb.append("<PickupDate>");
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getPickupDate())));
			sb.append("</PickupDate>");
			sb.append("<PickupGaz>");
			sb.append(contract.getPickupGaz());
			sb.append("</PickupGaz>");
			sb.append("<PickupKm>");
			sb.append(contract.getPickupKm());
			sb.append("</PickupKm>");

			sb.append("<Client>");

			// Client fields are escaped. The office, date, fuel and km values above are appended
			// as they are.
			sb.append("<FirstName>");
			sb.append(escapeXml(contract.getFirstname()));
			sb.append("</FirstName>");

			sb.append("<LastName>");
			sb.append(escapeXml(contract.getLastname()));
			sb.append("</LastName>");

			sb.append("<Email>");
			sb.append(escapeXml(contract.getEmail()));
			sb.append("</Email>");

			sb.append("</Client>");

			sb.append("<Options>");

			sections = contract.getSections();

			if (sections != null) {
				for (OptionSection section : sections) {
					for (CheckOption opt : section.options) {
						// On pickup every checked option is listed, with no returned check.
						if (opt.isChecked()) {
							sb.append("<Option Value=\"");
							sb.append(escapeXml(opt.getDescr()));
							sb.append("\"/>");
						}
					}
				}
			}

			sb.append("</Options>");

			sb.append("<Photos>");

			// Old photos are listed here too, unlike in the return branch.
			if ((photos = contract.getVehicle().getPhotos()) != null) {

				for (final Damage photo : photos) {
					appendPhotoXml(sb, photo, true);
				}
			}

			// Deleted photos follow the current ones, without notes, and each is logged by display
			// name and file name.
			if ((photos = contract.getVehicle().getDeleted()) != null) {
				for (final Damage photo : photos) {
					MainApplication.logCall("Client.send async",
							"photo deleted=" + photo.getDisplayName() + "/name=" + photo.name);

					appendPhotoXml(sb, photo, false);
				}
			}

			sb.append("</Photos>");

			// The pickup comment and the other equipment are each added only when non-null, inside
			// CDATA.
			if (contract.getComment() != null) {
				sb.append("<PickupComment><![CDATA[");
				sb.append(escapeCdata(contract.getComment()));
				sb.append("]]></PickupComment>");
			}

			if (contract.getOtherEquipment() != null) {
				sb.append("<OtherEquip><![CDATA[");
				sb.append(escapeCdata(contract.getOtherEquipment()));
				sb.append("]]></OtherEquip>");
			}

			sb.append("</Contract>");
			sb.append("</Upload>");

			light.append("<Upload>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Upload>");
		}

		// xmlStr is what the next sendFile call carries. It is overwritten with lightStr once the
		// full XML has gone out.
		xmlStr = sb.toString();
		lightStr = light.toString();

		if (hasTask) {
			// Progress 1: both XML strings are ready and no file has been sent yet.
			task.reportProgress(1);
		}

		// Upload des photos
		fullXmlPending = true;

		// photoCount starts at 1 and rises only after a new photo is sent, so photos that are not
		// new repeat the current code: photos old, new, old report 201, 201, 202.
		photoCount = 1;

		// Every photo is iterated for progress, but only ACTION_NEW files are uploaded; the others
		// appear in the XML without their files.
		for (final Damage photo : contract.getVehicle().getPhotos()) {
			if (hasTask) {
				task.reportProgress(200 + photoCount);
			}

			// action type 2: photo to upload
			if (photo.actionType == Damage.ACTION_NEW) {
				// The first new photo takes the full XML and clears the flag, and every later file
				// switches to lightStr. With two new photos, the first carries the full XML and
				// the second photo and both signatures carry the light one.
				if (fullXmlPending) {
					fullXmlPending = false;
				} else {
					xmlStr = lightStr;
				}

				MainApplication.logCall("Client.send_async", "new photo");
				// On a failed photo the method returns at once, so the signatures are not sent;
				// sendFile has already flagged the contract.
				if (!sendFile(this.serverUrl, xmlStr, "photo",
						photo.name, "image/jpeg", photosDir, agent, context)) {
					return false;
				}

				photoCount++;
			}
		}

		if (hasTask) {
			task.reportProgress(2);
		}

		// With no new photo the flag is still set here, so the agent signature carries the full
		// XML instead.
		if (fullXmlPending) {
			fullXmlPending = false;
		} else {
			xmlStr = lightStr;
		}

		// Upload de la signature de l'agent
		MainApplication.logCall("Client.send_async", "agent_signature");
		// The agent signature's file name is resolved inside photosDir like a photo's and sent as
		// PNG under the field agentSignature.
		if (!sendFile(this.serverUrl, xmlStr, "agentSignature",
				contract.getAgentSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}

		if (hasTask) {
			task.reportProgress(3);
		}

		// fullXmlPending is always false by this point, so the client signature always carries the
		// light XML.
		if (fullXmlPending) {
			xmlStr = xmlStr;
		} else {
			xmlStr = lightStr;
		}

		MainApplication.logCall("Client.send_async", "client_signature");

		// Progress 4 follows only when this last file also returned true.
		if (!sendFile(this.serverUrl, xmlStr, "clientSignature",
				contract.getClientSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}

		if (hasTask) {
			task.reportProgress(4);
		}

		// true means each new photo and both signatures got a 200 response.
		return true;
	}

	/**
	 * Records a failed upload on currentContract, or on currentVehicle when the URL's last segment
	 * is "uploadBOL", and saves it to the database. The matching static field must have been set
	 * beforehand. An end-of-lease upload ("uploadEOL") has no record to flag: its screen shows
	 * the failure.
	 */
	private static void reportUploadError(Context context, String baseUrl) {
		AppLogger logger = AppLogger.getInstance();
		DatabaseHelper appDbHelper = DatabaseHelper.getInstance(context);
		currentApp = (MainApplication) context.getApplicationContext();
		// The reachability check runs before the URL is examined, so it also runs for uploadEOL,
		// whose result is then discarded.
		boolean isOnline = currentApp.pingServer("8.8.4.4");

		// funcName is the URL's last path segment and selects which static record is flagged.
		String funcName = baseUrl.substring(baseUrl.lastIndexOf("/") + 1, baseUrl.length());
		if (funcName.equals("uploadEOL")) {
			return;
		}

		// When pingServer succeeds, the record gets error code 2, the UPLOAD_ERROR_OTHER log type
		// and the current time as its error timestamp.
		if (isOnline) {
			// Any segment other than uploadBOL and uploadEOL counts as a contract upload, so
			// currentContract must have been set by the sending method.
			if (!funcName.equals("uploadBOL")) {
				logger.logErrorWithNumber(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.UPLOAD_ERROR_OTHER, currentContract.getNumber());
				currentContract.setUploadError(2);
				currentContract.setErrorTimestamp(System.currentTimeMillis());
				appDbHelper.updateContract(currentContract);
				Log.e("Contract", "UPLOAD_ERROR_OTHER set");
			} else {
				logger.logErrorWithNumber(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.UPLOAD_ERROR_OTHER, currentVehicle.getNumberPlate());
				currentVehicle.setUploadError(2);
				currentVehicle.setErrorTimestamp(System.currentTimeMillis());
				appDbHelper.updateVehicle(currentVehicle);
				Log.e("Vehicle", "UPLOAD_ERROR_OTHER set");
			}
		} else {
			// When pingServer fails, the record gets code 1 and the UPLOAD_ERROR_SERVER log type,
			// and its error timestamp is left as it was.
			if (!funcName.equals("uploadBOL")) {
				logger.logErrorWithNumber(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.UPLOAD_ERROR_SERVER, currentContract.getNumber());
				currentContract.setUploadError(1);
				appDbHelper.updateContract(currentContract);
				Log.d("Contract", "UPLOAD_ERROR_SERVER set");
			} else {
				logger.logErrorWithNumber(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.UPLOAD_ERROR_SERVER, currentVehicle.getNumberPlate());
				currentVehicle.setUploadError(1);
				appDbHelper.updateVehicle(currentVehicle);
				Log.d("Vehicle", "UPLOAD_ERROR_SERVER set");
			}
		}
	}

	/**
	 * Sends the selected vehicle's end of lease photos.
	 */
	public boolean sendLease(final MainApplication app,
							 final Context context) throws Exception {
		boolean fullXmlPending;
		StringBuilder sb;

		MainApplication.logCall("sendLease", "");

		Vehicle vehicle;
		String photosDir;
		AgentCredentials agent;

		// The vehicle, photo directory and agent come from the application's current selection,
		// not from parameters, so they must be set before this call.
		vehicle = app.getSelectedVehicle();
		photosDir = app.getPhotosDir();
		// This method stores nothing in currentContract or currentVehicle. reportUploadError
		// returns before reading them only when the URL's last segment is uploadEOL.
		agent = app.getCurrentAgent();

		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		StringBuilder light = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// Root VehicleEOL, with the vehicle's id, colour and km and every photo entry.
		sb.append("<VehicleEOL>");

		sb.append("<Locale>");
		sb.append(app.getLocale());
		sb.append("</Locale>");

		sb.append("<Authentification>");
		sb.append("<Jeton>");
		sb.append(agent.token);
		sb.append("</Jeton>");
		sb.append("<CodeSociete>");
		sb.append(agent.societyCode);
		sb.append("</CodeSociete>");
		sb.append("<CodeAgence>");
		sb.append(agent.office);

		sb.append("</CodeAgence>");

		sb.append("</Authentification>");

		sb.append("<Vehicle>");

		sb.append("<Id>");
		sb.append(vehicle.getVehicleId());
		sb.append("</Id>");

		sb.append("<Color>");
		sb.append(vehicle.getColor());
		sb.append("</Color>");

		sb.append("<Km>");
		sb.append(vehicle.getKm());
		sb.append("</Km>");

		// Append photos
		sb.append("<Photos>");

		ArrayList<Damage> damages;

		// Regular photos keep their notes; the mandatory and deleted entries below are written
		// without notes.
		if ((damages = vehicle.getPhotos()) != null) {
			for (final Damage photo : damages) {
				appendPhotoXml(sb, photo, true);
			}
		}

		// Mandatory photos are listed here and are also all uploaded below, whatever their action
		// type.
		if ((damages = vehicle.getMandatory()) != null) {
			for (final Damage photo : damages) {
				appendPhotoXml(sb, photo, false);
			}
		}

		if ((damages = vehicle.getDeleted()) != null) {
			for (final Damage photo : damages) {
				MainApplication.logCall("Client.sendLease",
						"photo deleted=" + photo.getDisplayName() + "/name=" + photo.name);
				appendPhotoXml(sb, photo, false);
			}
		}

		sb.append("</Photos>");

		sb.append("</Vehicle>");

		sb.append("</VehicleEOL>");

		// This light XML has no Locale element, unlike the contract ones. It carries credentials
		// and the vehicle id only.
		light.append("<VehicleEOL>");

		light.append("<Authentification>");
		light.append("<Jeton>");
		light.append(agent.token);
		light.append("</Jeton>");
		light.append("<CodeSociete>");
		light.append(agent.societyCode);
		light.append("</CodeSociete>");
		light.append("<CodeAgence>");
		light.append(agent.office);
		light.append("</CodeAgence>");
		light.append("</Authentification>");

		light.append("<Vehicle>");

		light.append("<Id>");
		light.append(vehicle.getVehicleId());
		light.append("</Id>");

		light.append("</Vehicle>");

		light.append("</VehicleEOL>");

		String xmlStr;
		String lightStr;

		xmlStr = sb.toString();
		lightStr = light.toString();

		// The first file sent, whether mandatory or new, carries the full XML; each later file
		// carries the light XML.
		fullXmlPending = true;

		// Upload les photos des dommages obligatoirs
		for (final Damage photo : vehicle.getMandatory()) {

			// Each mandatory photo is sent, with no action-type filter.
			if (fullXmlPending) {
				fullXmlPending = false;
			} else {
				xmlStr = lightStr;
			}

			if (!sendFile(this.serverUrl, xmlStr, "photo",
					photo.name, "image/jpeg",
					photosDir, agent, context)) {
				return false;
			}
		}

		// Upload les photos
		for (final Damage photo : vehicle.getPhotos()) {
			// Among regular photos, only ACTION_NEW ones are uploaded.
			if (photo.actionType == Damage.ACTION_NEW) {
				// The first file sent carries the full XML, the others the light one.
				if (fullXmlPending) {
					fullXmlPending = false;
				} else {
					xmlStr = lightStr;
				}
				if (!sendFile(this.serverUrl, xmlStr, "photo",
						photo.name, "image/jpeg",
						photosDir, agent, context)) {
					return false;
				}
			}
		}
		// With no mandatory photo and no new photo, no request is made and true is still returned.
		return true;
	}

	/**
	 * Sends the contract with its new photos and both signatures, reporting progress to the task if any.
	 */
	public boolean sendOnSubmit(final ChoiceActivity.SubmitAsyncTask task,
								final RentalContract contract,
								final String locale,
								boolean onReturn,
								boolean isEarlyReturn,
								final String photosDir,
								final Context context
	) throws Exception {

		// Stored in currentContract so a failed file flags this contract. The XML built below
		// matches what sendContractAsync builds.
		MainApplication.logCall("sendOnSubmit", "contract=" + contract.getNumber());
		currentContract = contract;

		StringBuilder sb;
		StringBuilder light;
		ArrayList<Damage> photos;
		String xmlStr;
		String lightStr;
		OptionSection[] sections;
		int photoCount;
		Boolean hasTask;
		boolean fullXmlPending;

		// task may be null. The progress codes match sendContractAsync but go through
		// publishValue.
		hasTask = (task != null) ? Boolean.TRUE : Boolean.FALSE;

		AgentCredentials agent;

		// The return agent's credentials are used on return, the pickup agent's otherwise; the
		// chosen agent must be non-null.
		if (onReturn) {
			agent = contract.getReturnAgent();
		} else {
			agent = contract.getPickupAgent();
		}

		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		light = new StringBuilder();
		light.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// SPECIFIC for return
		if (onReturn) {
			// Return document, with the same elements as in sendContractAsync.
			sb.append("<Update>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");
			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);
			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id></Vehicle>");
			// EARLY or RETURNED, chosen by isEarlyReturn.
			if (isEarlyReturn) {
				sb.append("<State>");
				sb.append("EARLY");
				sb.append("</State>");
			} else {
				sb.append("<State>");
				sb.append("RETURNED");
				sb.append("</State>");
			}

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<ReturnAgent>");
			sb.append(contract.getReturnAgent().username);
			sb.append("</ReturnAgent>");
			sb.append("<ReturnDate>");
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getReturnDate())));
			sb.append("</ReturnDate>");
			sb.append("<ReturnGaz>");
			sb.append(contract.getReturnGaz());
			sb.append("</ReturnGaz>");
			sb.append("<ReturnKm>");
			sb.append(contract.getReturnKm());
			sb.append("</ReturnKm>");
			sb.append("<Accident>");
			// Accident flag as 1 or 0.
			sb.append(contract.isHasAccident() ? "1" : "0");
			sb.append("</Accident>");

            // add options not returned
			sb.append("<Options>");

			sections = contract.getSections();

			if (sections != null) {
                for (OptionSection section : sections) {
                    for (CheckOption opt : section.options) {
                        // Options already returned are skipped, as on the other return paths.
                        if (opt.isChecked() && !opt.isReturned()) {
                            sb.append("<Option Value=\"");
                            sb.append(escapeXml(opt.getDescr()));
                            sb.append("\"/>");
                        }
                    }
                }
			}

			sb.append("</Options>");
			sb.append("<Photos>");

			if ((photos = contract.getVehicle().getPhotos()) != null) {
				for (final Damage photo : photos) {
					// old photos (action type 1) came from the server and are not sent back
					if (photo.actionType != Damage.ACTION_OLD) {
						// Old photos are left out of the return XML.
						appendPhotoXml(sb, photo, true);
					}
				}
			}
			sb.append("</Photos>");

			// The return comment is omitted when null.
			if (contract.getReturnComment() != null) {
				sb.append("<ReturnComment><![CDATA[");
				sb.append(escapeCdata(contract.getReturnComment()));
				sb.append("]]></ReturnComment>");
			}
			sb.append("</Contract>");
			sb.append("</Update>");

			light.append("<Update>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Update>");
		} else {

			// Pickup document, with the same elements as in sendContractAsync.
			sb.append("<Upload>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");

			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);

			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id>");

			// Gasoline only when set and different from the vehicle's value.
			if (contract.getVehicleGaz() != null) {
				if (!contract.getVehicleGaz().equals(contract.getVehicle().getGasoline())) {
					sb.append("<Gasoline>");
					sb.append(contract.getVehicleGaz());
					sb.append("</Gasoline>");
				}
			}

			sb.append("</Vehicle>");

			sb.append("<State>");
			sb.append("PICKEDUP");
			sb.append("</State>");

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<PickupAgent>");
			sb.append(contract.getPickupAgent().username);
			sb.append("</PickupAgent>");
			sb.append("<PickupDate>");
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getPickupDate())));
			sb.append("</PickupDate>");
			sb.append("<PickupGaz>");
			sb.append(contract.getPickupGaz());
			sb.append("</PickupGaz>");
			sb.append("<PickupKm>");
			sb.append(contract.getPickupKm());
			sb.append("</PickupKm>");

			sb.append("<Client>");

			sb.append("<FirstName>");
			// Client names and email are escaped; the numeric fields above are not.
			sb.append(escapeXml(contract.getFirstname()));
			sb.append("</FirstName>");

			sb.append("<LastName>");
			sb.append(escapeXml(contract.getLastname()));
			sb.append("</LastName>");

			sb.append("<Email>");
			sb.append(escapeXml(contract.getEmail()));
			sb.append("</Email>");

			sb.append("</Client>");

			sb.append("<Options>");

			sections = contract.getSections();

			if (sections != null) {
                for (OptionSection section : sections) {
                    for (CheckOption opt : section.options) {
                        // Every checked option is listed on pickup.
                        if (opt.isChecked()) {
                            sb.append("<Option Value=\"");
                            sb.append(escapeXml(opt.getDescr()));
                            sb.append("\"/>");
                        }
                    }
                }
			}

			sb.append("</Options>");

			sb.append("<Photos>");

			if ((photos = contract.getVehicle().getPhotos()) != null) {

				for (final Damage photo : photos) {
					appendPhotoXml(sb, photo, true);
				}
			}

			// Deleted photos are listed without notes.
			if ((photos = contract.getVehicle().getDeleted()) != null) {
				for (final Damage photo : photos) {
					MainApplication.logCall("Client.sendOnSubmit",
							"photo deleted=" + photo.getDisplayName() + "/name=" + photo.name);

					appendPhotoXml(sb, photo, false);
				}
			}

			sb.append("</Photos>");

			// Each CDATA block is added only for a non-null value.
			if (contract.getComment() != null) {
				sb.append("<PickupComment><![CDATA[");
				sb.append(escapeCdata(contract.getComment()));
				sb.append("]]></PickupComment>");
			}

			if (contract.getOtherEquipment() != null) {
				sb.append("<OtherEquip><![CDATA[");
				sb.append(escapeCdata(contract.getOtherEquipment()));
				sb.append("]]></OtherEquip>");
			}

			sb.append("</Contract>");
			sb.append("</Upload>");

			light.append("<Upload>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Upload>");
		}

		xmlStr = sb.toString();
		lightStr = light.toString();

		if (hasTask) {
			// Progress 1 once both strings are built.
			task.publishValue(1);
		}

		// Upload des photos
		fullXmlPending = true;

		photoCount = 1;

		for (final Damage photo : contract.getVehicle().getPhotos()) {
			if (hasTask) {
				// 200 + photoCount, as in sendContractAsync: the count rises only after a new
				// photo is sent.
				task.publishValue(200 + photoCount);
			}

			// action type 2: photo to upload
			if (photo.actionType == Damage.ACTION_NEW) {
				// The first new photo carries the full XML, and later files carry lightStr.
				if (fullXmlPending) {
					fullXmlPending = false;
				} else {
					xmlStr = lightStr;
				}

				if (!sendFile(this.serverUrl, xmlStr, "photo",
						photo.name, "image/jpeg", photosDir, agent, context)) {
					return false;
				}

				photoCount++;
			}
		}

		if (hasTask) {
			task.publishValue(2);
		}

		// With no new photo sent, the agent signature carries the full XML.
		if (fullXmlPending) {
			fullXmlPending = false;
		} else {
			xmlStr = lightStr;
		}

		// Upload de la signature de l'agent
		if (!sendFile(this.serverUrl, xmlStr, "agentSignature",
				contract.getAgentSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}

		if (hasTask) {
			task.publishValue(3);
		}

		// fullXmlPending is always false by this point, so the client signature always carries the
		// light XML.
		if (fullXmlPending) {
			xmlStr = xmlStr;
		} else {
			xmlStr = lightStr;
		}

		// The client signature is the last file; progress 4 and true follow only if it succeeds.
		if (!sendFile(this.serverUrl, xmlStr, "clientSignature",
				contract.getClientSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}

		if (hasTask) {
			task.publishValue(4);
		}

		return true;
	}

	/**
	 * Builds the same two XML strings as sendOnSubmit and uploads in the same order: new photos,
	 * agent signature, client signature, with the full XML on the first file. No progress is
	 * reported.
	 */
	public boolean sendSubmitSynchro(final SubmitSynchroService task,
								final RentalContract contract,
								final String locale,
								boolean onReturn,
								boolean isEarlyReturn,
								final String photosDir,
								final Context context
	) throws Exception {

		// currentContract is set before any upload, so reportUploadError flags this contract.
		MainApplication.logCall("sendOnSubmit2", "contract=" + contract.getNumber());
		currentContract = contract;

		StringBuilder sb;
		StringBuilder light;
		ArrayList<Damage> photos;
		String xmlStr;
		String lightStr;
		OptionSection[] sections;
		// A boxed Boolean here, but only ever assigned true or false, so unboxing in the checks
		// below never meets null.
		Boolean fullXmlPending;

		AgentCredentials agent;

		// The agent is chosen by onReturn, as in the other contract senders.
		if (onReturn) {
			agent = contract.getReturnAgent();
		} else {
			agent = contract.getPickupAgent();
		}

		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		light = new StringBuilder();
		light.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// SPECIFIC for return
		if (onReturn) {
			// Return document, as in sendOnSubmit.
			sb.append("<Update>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");
			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);
			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id></Vehicle>");
			if (isEarlyReturn) {
				sb.append("<State>");
				sb.append("EARLY");
				sb.append("</State>");
			} else {
				sb.append("<State>");
				sb.append("RETURNED");
				sb.append("</State>");
			}

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<ReturnAgent>");
			sb.append(contract.getReturnAgent().username);
			sb.append("</ReturnAgent>");
			sb.append("<ReturnDate>");
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getReturnDate())));
			sb.append("</ReturnDate>");
			sb.append("<ReturnGaz>");
			sb.append(contract.getReturnGaz());
			sb.append("</ReturnGaz>");
			sb.append("<ReturnKm>");
			sb.append(contract.getReturnKm());
			sb.append("</ReturnKm>");
			sb.append("<Accident>");
			sb.append(contract.isHasAccident() ? "1" : "0");
			sb.append("</Accident>");

			// add options not returned
			sb.append("<Options>");

			sections = contract.getSections();

			if (sections != null) {
				for (OptionSection section : sections) {
					for (CheckOption opt : section.options) {
						// Only options still out are listed on return.
						if (opt.isChecked() && !opt.isReturned()) {
							sb.append("<Option Value=\"");
							sb.append(escapeXml(opt.getDescr()));
							sb.append("\"/>");
						}
					}
				}
			}

			sb.append("</Options>");
			sb.append("<Photos>");

			if ((photos = contract.getVehicle().getPhotos()) != null) {
				for (final Damage photo : photos) {
					// old photos (action type 1) came from the server and are not sent back
					if (photo.actionType != Damage.ACTION_OLD) {
						// Photos of every action type except old are listed.
						appendPhotoXml(sb, photo, true);
					}
				}
			}
			sb.append("</Photos>");

			if (contract.getReturnComment() != null) {
				sb.append("<ReturnComment><![CDATA[");
				sb.append(escapeCdata(contract.getReturnComment()));
				sb.append("]]></ReturnComment>");
			}
			sb.append("</Contract>");
			sb.append("</Update>");

			light.append("<Update>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Update>");
		} else {

			// Pickup document, as in sendOnSubmit.
			sb.append("<Upload>");

			sb.append("<Locale>");
			sb.append(locale);
			sb.append("</Locale>");

			sb.append("<Authentification>");
			sb.append("<Jeton>");
			sb.append(agent.token);
			sb.append("</Jeton>");
			sb.append("<CodeSociete>");
			sb.append(agent.societyCode);
			sb.append("</CodeSociete>");
			sb.append("<CodeAgence>");
			sb.append(agent.office);

			sb.append("</CodeAgence>");
			sb.append("</Authentification>");

			sb.append("<Contract>");

			sb.append("<Number>");
			sb.append(contract.getNumber());
			sb.append("</Number>");

			sb.append("<Vehicle><Id>");
			sb.append(contract.getVehicle().getVehicleId());
			sb.append("</Id>");

			if (contract.getVehicleGaz() != null) {
				// Gasoline only when set and different from the vehicle's value.
				if (!contract.getVehicleGaz().equals(contract.getVehicle().getGasoline())) {
					sb.append("<Gasoline>");
					sb.append(contract.getVehicleGaz());
					sb.append("</Gasoline>");
				}
			}

			sb.append("</Vehicle>");

			sb.append("<State>");
			sb.append("PICKEDUP");
			sb.append("</State>");

			sb.append("<Office>");
			sb.append(contract.getOffice());
			sb.append("</Office>");
			sb.append("<PickupAgent>");
			sb.append(contract.getPickupAgent().username);
			sb.append("</PickupAgent>");
			sb.append("<PickupDate>");
			sb.append(DATE_MINUTE_FORMAT
					.format(new Date(contract.getPickupDate())));
			sb.append("</PickupDate>");
			sb.append("<PickupGaz>");
			sb.append(contract.getPickupGaz());
			sb.append("</PickupGaz>");
			sb.append("<PickupKm>");
			sb.append(contract.getPickupKm());
			sb.append("</PickupKm>");

			sb.append("<Client>");

			sb.append("<FirstName>");
			sb.append(escapeXml(contract.getFirstname()));
			sb.append("</FirstName>");

			sb.append("<LastName>");
			sb.append(escapeXml(contract.getLastname()));
			sb.append("</LastName>");

			sb.append("<Email>");
			sb.append(escapeXml(contract.getEmail()));
			sb.append("</Email>");

			sb.append("</Client>");

			sb.append("<Options>");

			sections = contract.getSections();

			if (sections != null) {
				for (OptionSection section : sections) {
					for (CheckOption opt : section.options) {
						// Every checked option is listed on pickup.
						if (opt.isChecked()) {
							sb.append("<Option Value=\"");
							sb.append(escapeXml(opt.getDescr()));
							sb.append("\"/>");
						}
					}
				}
			}

			sb.append("</Options>");

			sb.append("<Photos>");

			if ((photos = contract.getVehicle().getPhotos()) != null) {

				for (final Damage photo : photos) {
					appendPhotoXml(sb, photo, true);
				}
			}

			// Deleted photos are listed without notes.
			if ((photos = contract.getVehicle().getDeleted()) != null) {
				for (final Damage photo : photos) {
					MainApplication.logCall("Client.sendOnSubmitBOL",
							"photo deleted=" + photo.getDisplayName() + "/name=" + photo.name);

					appendPhotoXml(sb, photo, false);
				}
			}

			sb.append("</Photos>");

			if (contract.getComment() != null) {
				sb.append("<PickupComment><![CDATA[");
				sb.append(escapeCdata(contract.getComment()));
				sb.append("]]></PickupComment>");
			}

			if (contract.getOtherEquipment() != null) {
				sb.append("<OtherEquip><![CDATA[");
				sb.append(escapeCdata(contract.getOtherEquipment()));
				sb.append("]]></OtherEquip>");
			}

			sb.append("</Contract>");
			sb.append("</Upload>");

			light.append("<Upload>");

			light.append("<Locale>");
			light.append(locale);
			light.append("</Locale>");

			light.append("<Authentification>");
			light.append("<Jeton>");
			light.append(agent.token);
			light.append("</Jeton>");
			light.append("<CodeSociete>");
			light.append(agent.societyCode);
			light.append("</CodeSociete>");
			light.append("<CodeAgence>");
			light.append(agent.office);

			light.append("</CodeAgence>");
			light.append("</Authentification>");

			light.append("<Contract>");

			light.append("<Number>");
			light.append(contract.getNumber());
			light.append("</Number>");

			light.append("</Contract>");
			light.append("</Upload>");
		}

		xmlStr = sb.toString();
		lightStr = light.toString();

		// Upload des photos
		fullXmlPending = true;
		// The first ACTION_NEW photo carries the full XML and later ones the light XML.
		for (final Damage photo : contract.getVehicle().getPhotos()) {
			// action type 2: photo to upload
			if (photo.actionType == Damage.ACTION_NEW) {
				if (fullXmlPending) {
					fullXmlPending = false;
				} else {
					xmlStr = lightStr;
				}

				if (!sendFile(this.serverUrl, xmlStr, "photo",
						photo.name, "image/jpeg", photosDir, agent, context)) {
					return false;
				}
			}
		}

		// With no new photo, the agent signature carries the full XML.
		if (fullXmlPending) {
			fullXmlPending = false;
		} else {
			xmlStr = lightStr;
		}

		// Upload de la signature de l'agent
		if (!sendFile(this.serverUrl, xmlStr, "agentSignature",
				contract.getAgentSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}

		// fullXmlPending is always false by this point, so the client signature always carries the
		// light XML.
		if (fullXmlPending) {
			xmlStr = xmlStr;
		} else {
			xmlStr = lightStr;
		}

		// The last file; true is returned only if every upload succeeded.
		if (!sendFile(this.serverUrl, xmlStr, "clientSignature",
				contract.getClientSignature(), "image/png",
				photosDir, agent, context)) {
			return false;
		}
		return true;
	}

	/**
	 * Sends a vehicle record and its new photos inside an Upload document shaped like a pickup
	 * contract. A failure is charged to currentVehicle when the URL's last segment is uploadBOL.
	 * When no new photo is sent, one request still goes out, carrying the full XML with the blank
	 * image.
	 */
	public boolean sendBolUpload(final SubmitSynchroService task,
								final Vehicle vehicle,
								final String locale,
								final String pickupDate,
								final String photosDir,
								final AgentCredentials agent,
								final Context context
	) throws Exception {
		boolean fullXmlPending;

		MainApplication.logCall("sendOnSubmitBOL", "contract=" + vehicle.getNumberPlate());

		StringBuilder sb;
		StringBuilder light;
		// Set before any upload, so a failing file below is charged to this vehicle.
		currentVehicle = vehicle;

		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		light = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		sb.append("<Upload>");

		sb.append("<Locale>");
		sb.append(locale);
		sb.append("</Locale>");

		sb.append("<Authentification>");
		sb.append("<Jeton>");
		sb.append(agent.token);
		sb.append("</Jeton>");
		sb.append("<CodeSociete>");
		sb.append(agent.societyCode);
		sb.append("</CodeSociete>");
		sb.append("<CodeAgence>");
		sb.append(agent.office);

		sb.append("</CodeAgence>");
		sb.append("</Authentification>");

		sb.append("<Contract>");

		sb.append("<Number>");
		// The contract number is the constant text 1 in both the full and the light XML.
		sb.append("1");
		sb.append("</Number>");

		sb.append("<Vehicle>");

		sb.append("<Id>");
		sb.append(vehicle.getVehicleId());
		sb.append("</Id>");

		sb.append("<Color>");
		sb.append(vehicle.getColor());
		sb.append("</Color>");

		// Unlike the contract pickup, Gasoline is always sent here, along with Gaz, colour and km.
		sb.append("<Gasoline>");
		sb.append(vehicle.getGasoline());
		sb.append("</Gasoline>");

		sb.append("<Gaz>");
		sb.append(vehicle.getGaz());
		sb.append("</Gaz>");

		sb.append("<Km>");
		sb.append(vehicle.getKm());
		sb.append("</Km>");

		sb.append("</Vehicle>");

		sb.append("<PickupDate>");
		// pickupDate is appended exactly as the caller formatted it, without escaping.
		sb.append(pickupDate);
		sb.append("</PickupDate>");

		sb.append("<Photos>");

		ArrayList<Damage> damages;

		// Current photos keep their notes and deleted ones are written without notes.
		if ((damages = vehicle.getPhotos()) != null) {

			for (final Damage photo : damages) {
				appendPhotoXml(sb, photo, true);
			}
		}

		if ((damages = vehicle.getDeleted()) != null) {
			for (final Damage photo : damages) {
				MainApplication.logCall("Client.sendOnSubmitBOL",
						"photo deleted=" + photo.getDisplayName() + "/name=" + photo.name);

				appendPhotoXml(sb, photo, false);
			}
		}

		sb.append("</Photos>");

		sb.append("</Contract>");
		sb.append("</Upload>");

		// The light XML has no Locale element; it carries credentials and the number 1.
		light.append("<Upload>");
		light.append("<Authentification>");
		light.append("<Jeton>");
		light.append(agent.token);
		light.append("</Jeton>");
		light.append("<CodeSociete>");
		light.append(agent.societyCode);
		light.append("</CodeSociete>");
		light.append("<CodeAgence>");
		light.append(agent.office);
		light.append("</CodeAgence>");
		light.append("</Authentification>");
		light.append("<Contract>");
		light.append("<Number>");
		light.append("1");
		light.append("</Number>");
		light.append("</Contract>");
		light.append("</Upload>");

		String fullStr;
		String lightStr;

		// fullStr is replaced by lightStr after the first new photo, as xmlStr is in the other
		// senders.
		fullStr = sb.toString();
		lightStr = light.toString();

		fullXmlPending = true;

		// Upload des photos
		if (vehicle.getPhotos().size() > 0) {
			fullXmlPending = true;

			// Only ACTION_NEW photos are uploaded, and the first of them carries the full XML.
			for (final Damage photo : vehicle.getPhotos()) {
				// action type 2: photo to upload
				if (photo.actionType == Damage.ACTION_NEW) {
					if (fullXmlPending) {
						fullXmlPending = false;
					} else {
						fullStr = lightStr;
					}

					if (!sendFile(this.serverUrl, fullStr, "photo",
							photo.name, "image/jpeg", photosDir, agent, context)) {
						return false;
					}
				}
			}
		}

		// no photo sent: the datas go with a blank image
		if (fullXmlPending) {
			// Runs when the list is empty or none of its photos is new. Type empty makes sendFile
			// send the bundled blank image, so null is accepted for fileName and path.
			if (!sendFile(this.serverUrl, fullStr, "empty",
					null, "image/png", null, agent, context)) {
				return false;
			}
		}

		// true when each new photo, or the single blank request, got a 200 response.
		return true;
	}

}
