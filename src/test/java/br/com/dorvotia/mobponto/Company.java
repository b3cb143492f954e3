package br.com.dorvotia.mobponto;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import br.com.dorvotia.mobponto.ui.MenuActivity;
import stubs.WebServiceStub;

/**
 * The company's side for the tests: the web-service stand-in on its own copy of the data, which a
 * test may change, and the marks it received.
 */
public class Company implements Closeable {

	public final Path data;
	public final Path marks;
	private final WebServiceStub ws;

	public Company() throws IOException {
		data = Files.createTempFile("ws-data", ".properties");
		Files.copy(Paths.get("stubs/ws-data.properties"), data, StandardCopyOption.REPLACE_EXISTING);
		marks = Files.createTempFile("ws-marks", ".txt");
		ws = WebServiceStub.start(8765, data, marks);
	}

	/** Sets one key of the data file, as the company would change it on its site. */
	public Company set(String key, String value) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(data, StandardCharsets.UTF_8));
		lines.removeIf(l -> l.startsWith(key + "="));
		lines.add(key + "=" + value);
		Files.write(data, lines, StandardCharsets.UTF_8);
		return this;
	}

	public List<String> marks() throws IOException {
		return Files.readAllLines(marks, StandardCharsets.UTF_8);
	}

	/**
	 * Starts the app and activates the device with the code, answering each sync's dialog with OK,
	 * until the menu shows.
	 */
	public Phone activate(String code) throws Exception {
		Phone phone = new Phone().start();
		phone.click("btnOK");
		phone.click("btnAviso");
		phone.type("edtCodigoApp", code);
		phone.click("btnValidarCodigo");
		for (int i = 0; i < 200 && !(phone.top() instanceof MenuActivity); i++) {
			if (phone.dialog() != null) phone.dialogButton("OK");
			else if (phone.top() instanceof ParceriaActivity) phone.click("btnParceiro");
			else phone.waitSeconds(0.2);
		}
		if (!(phone.top() instanceof MenuActivity)) throw new AssertionError(phone.screen());
		return phone;
	}

	@Override
	public void close() {
		ws.stop();
	}
}
