/*
 * Stand-in for the company's web service, written from the app's callers (ws/HttpConn, ws/method/*,
 * WSController.processResponseWS and the DbAdapter methods that store each sync), for local runs and tests.
 * JDK only. It answers POST <base>/ws/<method> (form-encoded, UTF-8) with the app's envelope
 * "<status>$<data>" (0 FAIL, 1 SUCCESS, 2 ERROR, 3 EMPTY), records '#', fields '|' (README.md, "Web-service
 * envelope"). Every reply is computed from the request and the plain data file (java.util.Properties,
 * re-read on every request).
 * syncMarkingsDroid appends each received mark to the marks file, one line per mark, tab-separated:
 *   received(yyyy-MM-dd HH:mm:ss) user cod_cel uid version android_version droid_api marca numero imei operadora
 *   then the 19 mark fields as DbAdapter.loadPontosToSend writes them (id_local, id_empregador, id_empregado,
 *   cod_cel, dh_ponto, dh_manual, latitude, longitude, time, parada, num_atendimento, info_dh, info_gps,
 *   offline, nota_subs, photo, dh_ponto_cel, id_etapa, justificativa).
 * consultarPontos reads that file back for one employee and month.
 * Run alone: java stubs/java/stubs/WebServiceStub.java [port] [dataFile] [marksFile]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WebServiceStub {

	/** Parameters each method sends (README.md, "Web-service envelope"); a missing one is answered with 2$. */
	private static final Map<String, String[]> REQUIRED = new HashMap<>();
	static {
		String[] lists = {"user", "cod_cel", "version", "android_version"};
		REQUIRED.put("syncCodeMobile", new String[] {"cod_cel", "version", "uid", "runAS", "android_version"});
		REQUIRED.put("syncConfigs", new String[] {"user", "cod_cel", "runAS", "uid", "android_version"});
		REQUIRED.put("syncDateHour", new String[] {"user", "cod_cel", "version", "android_version", "uid"});
		REQUIRED.put("syncDateHourTZ", new String[] {"user", "cod_cel", "version", "android_version", "uid", "timezone"});
		REQUIRED.put("syncWorkplace", lists);
		REQUIRED.put("syncStage", lists);
		REQUIRED.put("syncEmployee", lists);
		REQUIRED.put("syncHorarios", lists);
		REQUIRED.put("syncLogoParceiro", new String[] {"user", "cod_cel", "runAS", "android_version"});
		REQUIRED.put("syncMarkingsDroid", new String[] {"user", "cod_cel", "marks", "version", "uid", "url_ws_sync",
				"android_version", "droid_api", "marca", "numero", "imei", "operadora"});
		REQUIRED.put("consultarPontos", new String[] {"user", "cod_cel", "cpf", "mes", "ano"});
	}

	/** The 30 fields of syncCodeMobile, in the order SyncCodeWSActivity reads them. */
	private static final String[] CODE_FIELDS = {"user", "cfg.listCpf", "cfg.tipoCliente", "cfg.useLogo",
			"cfg.qtdeMarcacoes", "cfg.useNetLocation", "cfg.timeOutGps", "cfg.tempoMarcacoes", "cfg.useDescanso",
			"cfg.useAtendimento", "cfg.atendObrigatorio", "cfg.isRevenda", "cfg.fullscreen", "cfg.useGps",
			"cfg.multiLeitura", "cfg.spyModule", "cfg.senhaPonto", "cfg.useSubstituto", "cfg.syncDataHora",
			"cfg.solDhManual", "cfg.gpsObrigatorio", "cfg.takePhoto", "cfg.useEtapa", "masterPass", "cfg.useFrontCam",
			"cfg.syncDhFim", "cfg.localFicticio", "cfg.qrcodeLocal", "cfg.justificar", "cfg.timeSync"};

	private static final String[] EMPLOYEE_FIELDS = {"cpf", "nome", "cracha", "senha", "useQtde", "qtdeMarcacoes",
			"hrEntrada", "hrAlmoco", "hrRetorno", "hrSaida", "entradaDifSemana", "entradaDifHora", "saidaDifSemana",
			"saidaDifHora", "tolerancia"};

	private static final int DEVICE_COLUMNS = 11;
	private static final int MARK_FIELDS = 19;
	private static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	private final HttpServer server;
	private final Path dataFile;
	private final Path marksFile;

	private WebServiceStub(HttpServer server, Path dataFile, Path marksFile) {
		this.server = server;
		this.dataFile = dataFile;
		this.marksFile = marksFile;
	}

	public static WebServiceStub start(int port, Path dataFile, Path marksFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		WebServiceStub stub = new WebServiceStub(server, dataFile, marksFile);
		server.createContext("/ws/", stub::handle);
		server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/ws-data.properties");
		Path marks = Paths.get(args.length > 2 ? args[2] : "target/ws-marks.txt");
		start(port, data, marks);
		System.out.println("Web service stand-in on http://localhost:" + port + "/ws (data " + data + ", marks " + marks + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try (InputStream in = ex.getRequestBody()) {
			String method = ex.getRequestURI().getPath().substring("/ws/".length());
			reply = answer(method, parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			reply = "2$Falha no servidor: " + e.getMessage();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, Map<String, String> p) throws IOException {
		String[] required = REQUIRED.get(method);
		if (required == null) {
			return "2$Método desconhecido: " + method;
		}
		for (String name : required) {
			if (!p.containsKey(name)) {
				return "2$Parâmetro obrigatório não informado: " + name;
			}
		}
		Properties d = load();
		if (!codes(d).contains(p.get("cod_cel").trim())) {
			return "0$Código de ativação inválido!";
		}
		if (!method.equals("syncCodeMobile") && !get(d, "user").equals(p.get("user").trim())) {
			return "0$Usuário não autorizado para este código!";
		}
		switch (method) {
			case "syncCodeMobile": return "1$" + join(d, CODE_FIELDS, 0);
			case "syncConfigs": return "1$" + get(d, "cfg.listCpf") + "|" + (get(d, "cfg.useLogo").equals("1") ? opt(d, "logo") : "")
					+ "|" + join(d, CODE_FIELDS, 4);
			case "syncDateHour": return "1$" + LocalDateTime.now().format(DH);
			case "syncDateHourTZ": return "1$" + ZonedDateTime.now(zone(p.get("timezone"))).format(DH);
			case "syncWorkplace": return list(workplaces(d), "Nenhum local cadastrado para esta empresa.");
			case "syncStage": return list(stages(d), "Nenhuma etapa cadastrada para esta empresa.");
			case "syncEmployee": return list(employees(d), "Nenhum funcionário cadastrado para esta empresa.");
			case "syncHorarios": return list(schedules(d), "Nenhum horário cadastrado para esta empresa.");
			case "syncLogoParceiro": return opt(d, "logo").isEmpty() ? "3$Nenhuma logomarca cadastrada." : "1$" + opt(d, "logo");
			case "syncMarkingsDroid": return receiveMarks(p, d);
			default: return consultarPontos(p, d);
		}
	}

	// ---------------------------------------------------------------- data

	private Properties load() throws IOException {
		Properties d = new Properties();
		try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			d.load(r);
		}
		return d;
	}

	private static String get(Properties d, String key) {
		String value = opt(d, key);
		if (value.isEmpty()) {
			throw new IllegalStateException("dado ausente no cadastro: " + key);
		}
		return value;
	}

	private static String opt(Properties d, String key) {
		return d.getProperty(key, "").trim();
	}

	private static List<String> ids(String value) {
		List<String> ids = new ArrayList<>();
		for (String id : value.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static List<String> codes(Properties d) {
		return ids(opt(d, "codes"));
	}

	private static String join(Properties d, String[] keys, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < keys.length; i++) {
			sb.append(i > from ? "|" : "").append(get(d, keys[i]));
		}
		return sb.toString();
	}

	private static String list(List<String> records, String emptyMessage) {
		return records.isEmpty() ? "3$" + emptyMessage : "1$" + String.join("", records);
	}

	private static ZoneId zone(String timezone) {
		try {
			return ZoneId.of(timezone.trim());
		} catch (Exception e) {
			return ZoneId.systemDefault();
		}
	}

	// ---------------------------------------------------------------- lists

	/** ID_LOCAL|NOME|EMPREGADO#, EMPREGADO = allowed employee ids separated by ',' (empty = everyone). */
	private static List<String> workplaces(Properties d) {
		List<String> records = new ArrayList<>();
		for (String id : ids(opt(d, "locais"))) {
			records.add(id + "|" + get(d, "local." + id + ".nome") + "|" + String.join(",", ids(opt(d, "local." + id + ".empregados"))) + "#");
		}
		return records;
	}

	/** ID|ID_LOCAL|CODIGO|DESCRICAO# */
	private static List<String> stages(Properties d) {
		List<String> records = new ArrayList<>();
		for (String id : ids(opt(d, "etapas"))) {
			String k = "etapa." + id + ".";
			records.add(id + "|" + get(d, k + "local") + "|" + get(d, k + "codigo") + "|" + get(d, k + "descricao") + "#");
		}
		return records;
	}

	/** ID_EMPREGADO|CPF|NOME|CRACHA|SENHA_PONTO|USE_QTDE|QTDE_MARCACOES|HR_*(4)|*_DIF_*(4)|TOLERANCIA# */
	private static List<String> employees(Properties d) {
		List<String> records = new ArrayList<>();
		for (String id : ids(opt(d, "empregados"))) {
			StringBuilder sb = new StringBuilder(id);
			for (String field : EMPLOYEE_FIELDS) {
				String k = "empregado." + id + "." + field;
				sb.append("|").append(field.equals("cpf") || field.equals("nome") || field.equals("tolerancia") ? get(d, k) : opt(d, k));
			}
			records.add(sb.append("#").toString());
		}
		return records;
	}

	/**
	 * ID_EMPREGADO|DIA_SEMANA|HORARIO#, one per hour of each weekday in "dias" (weekday as
	 * Functions.getDiaSemana counts: -1 Sunday, 0 Monday .. 5 Saturday), minutes of the day.
	 * On entradaDifSemana/saidaDifSemana the entry/exit hour is entradaDifHora/saidaDifHora.
	 */
	private static List<String> schedules(Properties d) {
		List<String> records = new ArrayList<>();
		for (String id : ids(opt(d, "empregados"))) {
			String k = "empregado." + id + ".";
			for (String dia : ids(opt(d, k + "dias"))) {
				String entrada = dia.equals(opt(d, k + "entradaDifSemana")) && !opt(d, k + "entradaDifHora").isEmpty()
						? opt(d, k + "entradaDifHora") : opt(d, k + "hrEntrada");
				String saida = dia.equals(opt(d, k + "saidaDifSemana")) && !opt(d, k + "saidaDifHora").isEmpty()
						? opt(d, k + "saidaDifHora") : opt(d, k + "hrSaida");
				for (String hora : new String[] {entrada, opt(d, k + "hrAlmoco"), opt(d, k + "hrRetorno"), saida}) {
					if (!hora.isEmpty()) {
						String[] hm = hora.split(":");
						records.add(id + "|" + dia + "|" + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) + "#");
					}
				}
			}
		}
		return records;
	}

	// ---------------------------------------------------------------- marks

	/** Stores each mark of "marks" (records '#', 19 fields '|'); replies 1$<newUrlSync>$<executeProcess>$<newUrl>. */
	private String receiveMarks(Map<String, String> p, Properties d) throws IOException {
		StringBuilder device = new StringBuilder(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		for (String name : new String[] {"user", "cod_cel", "uid", "version", "android_version", "droid_api", "marca",
				"numero", "imei", "operadora"}) {
			device.append('\t').append(clean(p.get(name)));
		}
		StringBuilder lines = new StringBuilder();
		for (String record : p.get("marks").split("#")) {
			if (record.trim().isEmpty()) {
				continue;
			}
			String[] fields = record.split("\\|", -1);
			if (fields.length != MARK_FIELDS) {
				return "2$Marcação inválida: " + fields.length + " campos em vez de " + MARK_FIELDS + ".";
			}
			lines.append(device);
			for (String field : fields) {
				lines.append('\t').append(clean(field));
			}
			lines.append('\n');
		}
		synchronized (this) {
			if (marksFile.getParent() != null) {
				Files.createDirectories(marksFile.getParent());
			}
			Files.write(marksFile, lines.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return "1$" + orSpace(opt(d, "sync.newUrlSync")) + "$" + orSpace(opt(d, "sync.executeProcess"))
				+ "$" + orSpace(opt(d, "sync.newUrl"));
	}

	/**
	 * Marks stored for the employee whose CPF, or badge (zero-padded to 10), is "cpf", in month "mes" of year
	 * "ano": records dd/MM/yyyy|HH:mm|workplace name# in date order; 3$ when there are none.
	 */
	private String consultarPontos(Map<String, String> p, Properties d) throws IOException {
		String cpf = p.get("cpf").trim();
		String badge = String.format("%10s", cpf).replace(' ', '0');
		String employee = null;
		for (String id : ids(opt(d, "empregados"))) {
			if (cpf.equals(opt(d, "empregado." + id + ".cpf")) || badge.equals(opt(d, "empregado." + id + ".cracha"))) {
				employee = id;
			}
		}
		if (cpf.isEmpty() || employee == null) {
			return "0$Funcionário não encontrado!";
		}
		int mes, ano;
		try {
			mes = Integer.parseInt(p.get("mes").trim());
			ano = Integer.parseInt(p.get("ano").trim());
		} catch (NumberFormatException e) {
			return "2$Mês ou ano inválido!";
		}
		List<String[]> found = new ArrayList<>();
		List<String> lines;
		synchronized (this) {
			lines = Files.exists(marksFile) ? Files.readAllLines(marksFile, StandardCharsets.UTF_8) : Collections.emptyList();
		}
		for (String line : lines) {
			String[] c = line.split("\t", -1);
			if (c.length != DEVICE_COLUMNS + MARK_FIELDS || !c[DEVICE_COLUMNS + 2].trim().equals(employee)) {
				continue;
			}
			try {
				LocalDateTime dh = LocalDateTime.parse(c[DEVICE_COLUMNS + 4].trim(), DH);
				if (dh.getMonthValue() == mes && dh.getYear() == ano) {
					String local = opt(d, "local." + c[DEVICE_COLUMNS].trim() + ".nome");
					found.add(new String[] {dh.toString(), dh.format(DateTimeFormatter.ofPattern("dd/MM/yyyy|HH:mm")) + "|"
							+ (local.isEmpty() ? "-" : local) + "#"});
				}
			} catch (Exception e) {
				// marca com data ilegivel: fica fora da consulta
			}
		}
		if (found.isEmpty()) {
			return "3$Nenhuma marcação encontrada para " + String.format("%02d/%d", mes, ano) + ".";
		}
		found.sort((a, b) -> a[0].compareTo(b[0]));
		StringBuilder sb = new StringBuilder("1$");
		for (String[] f : found) {
			sb.append(f[1]);
		}
		return sb.toString();
	}

	private static String clean(String s) {
		return s.replaceAll("[\r\n]", "").replace('\t', ' ');
	}

	private static String orSpace(String s) {
		return s.isEmpty() ? " " : s;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return p;
	}
}
