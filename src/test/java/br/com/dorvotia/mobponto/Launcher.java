/*
 * Runs this class's single test through JUnit from main, so Robolectric sets up the Android
 * environment, then reads commands line by line from standard input and drives the app through a
 * Phone. The screen is printed after each command. The web-service stub and GreenMail live in
 * static fields so the ws and smtp commands can stop and restart them mid-session, and session()
 * stops both in its finally block. main sets ended before its own System.exit, so the shutdown
 * hook only speaks when something else ended the JVM first.
 */
package br.com.dorvotia.mobponto;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import stubs.WebServiceStub;

/**
 * The start: runs the app under Robolectric as the phone's launcher does, prints the screen and
 * takes the user's commands from standard input (see README.md). It also starts the stand-ins (the
 * web service in stubs/ and GreenMail as the SMTP server) and stops them when it ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Volatile so the shutdown hook's thread sees the value main wrote just before System.exit.
	 */
	static volatile boolean ended;

	static GreenMail mail;
	/**
	 * Index of the first received mail not yet announced; it is reset to 0 whenever smtp on starts
	 * a new server.
	 */
	static int mailsSeen;
	static WebServiceStub ws;

	public static void main(String[] args) throws Exception {
		// The hook runs on every JVM exit, but it prints only while ended is still false, that is,
		// when System.exit came from inside the test run.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!ended) System.out.println("[launcher] the app called System.exit: the launcher ends");
		}));
		// Failures are printed with their trace instead of being rethrown, so an error in the
		// session shows up in the same output as the screens.
		for (Failure f : JUnitCore.runClasses(Launcher.class).getFailures()) {
			System.out.println("[launcher] failed: " + f.getTrace());
		}
		ended = true;
		// Exits with status 0 whether or not the run failed; the failures have already been
		// printed above.
		System.exit(0);
	}

	@Test
	public void session() throws Exception {
		// Port 8765 and these two paths are the same ones the ws command uses when it starts the
		// stub again.
		ws = WebServiceStub.start(8765, Paths.get("stubs/ws-data.properties"), Paths.get("target/ws-marks.txt"));
		mail = startMail();
		try {
			// Phone.start grants the permissions and launches Main before the first command is
			// read.
			session(new Phone().start());
		} finally {
			mail.stop();
			ws.stop();
		}
	}

	/** GreenMail as the SMTP server of ShowError's constants (stubs/hosts points its name here). */
	static GreenMail startMail() {
		// Only SMTP is served, on port 587, so mails the app sends land in this instance's
		// received list, which session() and the mails command read.
		GreenMail greenMail = new GreenMail(new ServerSetup(587, null, ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("app@company.example", "app@company.example", "PLACEHOLDER_PASSWORD");
		greenMail.start();
		return greenMail;
	}

	/** As sqlite3 in the phone's shell: runs one statement on the app's database. */
	private static void sql(String statement) {
		// Opens the app's database by its file path on every call and closes it afterwards. Flags
		// 0 means read-write without creating the file, so the statement runs against the data the
		// app currently holds.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("MOBPONTODB").getPath(), null, 0);
		try { db.execSQL(statement); } finally { db.close(); }
	}

	private static void session(Phone phone) throws Exception {
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// Stops at end of input or on quit. Blank lines are skipped, and lines starting with # are
		// echoed without being run, so a script's notes appear in the transcript.
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("quit")) break;
			if (!line.isEmpty()) {
				if (line.startsWith("#")) {
					System.out.println(line);
				} else {
					System.out.println("> " + line);
					// A failing command is printed and the loop goes on, so a mistyped id or a
					// missing argument does not end the session.
					try {
						run(phone, line);
					} catch (Exception e) {
						System.out.println("[launcher] " + e);
					}
					System.out.print(phone.screen());
					MimeMessage[] got = mail.getReceivedMessages();
					// Announces only mails that are new since the last command: with 3 received
					// and mailsSeen 1, mails 1 and 2 are printed and mailsSeen ends at 3.
					for (; mailsSeen < got.length; mailsSeen++) {
						System.out.println("[smtp] mail received: " + got[mailsSeen].getSubject() + "  (type  mails  to read)");
					}
				}
				// Ends the session once the app has finished its last activity.
				if (phone.closed()) break;
			}
		}
		// Runs on quit, at end of input and when the app closes, destroying any services still
		// running.
		phone.shutdown();
	}

	private static void run(Phone phone, String line) throws Exception {
		// The limit of 3 keeps the rest of the line whole: "type edtCodigoApp a b" gives w[2] = "a
		// b", so typed text may contain spaces.
		String[] w = line.split("\\s+", 3);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "click": phone.click(arg); break;
			case "type": phone.type(arg, w.length > 2 ? w[2] : ""); break;
			// A missing row number throws here and is printed by session().
			case "row": phone.row(arg, Integer.parseInt(w[2])); break;
			// The dialog, menu, scan and sql commands skip their own keyword by its length, so
			// button texts and titles may contain spaces: "dialog Sim" gives "Sim".
			case "dialog": phone.dialogButton(line.substring(6).trim()); break;
			case "menu": phone.menu(line.substring(4).trim()); break;
			case "back": phone.back(); break;
			// With no argument the wait lasts 1 second.
			case "wait": phone.waitSeconds(arg.isEmpty() ? 1 : Double.parseDouble(arg)); break;
			case "png": phone.png(arg); System.out.println("[launcher] saved " + arg); break;
			case "scan": phone.scan(line.substring(4).trim()); break;
			case "cancel": phone.cancelScan(); break;
			case "location":
				// This is split again without a limit, so p[3] is the optional provider, which
				// defaults to gps.
				String[] p = line.split("\\s+");
				phone.location(Double.parseDouble(p[1]), Double.parseDouble(p[2]), p.length > 3 ? p[3] : "gps");
				break;
			case "provider": phone.provider(arg, "on".equals(w[2])); break;
			case "deny": phone.deny(arg); break;
			case "date":
				// The text is read day first, as dd/mm/yyyy; Phone.date does the zero-based month
				// conversion.
				String[] d = w[2].split("/");
				phone.date(arg, Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
				break;
			case "time":
				String[] t = w[2].split(":");
				phone.time(arg, Integer.parseInt(t[0]), Integer.parseInt(t[1]));
				break;
			case "restart": phone.restart(); break;
			case "ws": if (arg.equals("off")) ws.stop(); else ws = WebServiceStub.start(8765, Paths.get("stubs/ws-data.properties"), Paths.get("target/ws-marks.txt")); break;
			// smtp on replaces the server and restarts the count, so mails received before it are
			// not announced again.
			case "smtp": if (arg.equals("off")) mail.stop(); else { mail = startMail(); mailsSeen = 0; } break;
			case "sql": sql(line.substring(3).trim()); break;
			// Does nothing, so session() just prints the screen again.
			case "screen": break;
			case "mails":
				for (MimeMessage m : mail.getReceivedMessages()) {
					System.out.println("---- to " + String.join(",", GreenMailUtil.getAddressList(m.getAllRecipients())) + ": " + m.getSubject());
					System.out.println(m.getContent());
				}
				break;
			default:
				// Any unknown word, help included, prints this list.
				System.out.println("commands: click <id> | type <id> <text> | row <listId> <n> | dialog <button text> | menu <title>"
						+ " | back | wait <seconds> | png <file> | scan <code> | cancel | location <lat> <lon> [gps|network]"
						+ " | provider <gps|network> <on|off> | deny <permission> | date <id> <dd/mm/yyyy> | time <id> <hh:mm> | mails | restart | ws <on|off> | smtp <on|off> | sql <statement> | screen | quit");
		}
	}
}
