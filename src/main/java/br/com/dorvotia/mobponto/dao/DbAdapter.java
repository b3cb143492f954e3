/*
 * Wraps one SQLite database holding the app's configuration row, employees, blocked employee IDs,
 * workplaces, stages, schedules, recorded marks, per-employee last-mark counters, a logo, the last
 * chosen workplace and a stored clock value. Callers create a DbAdapter, call open() first and
 * close() when done; the data methods all use the connection that open() sets up. Configuration
 * writes end with loadConfigs(), which copies the row into static fields of AppController.
 * Reference data arrives as '#'-separated records of '|'-separated fields that replace whole
 * tables. Marks enter PONTO unsent, are read in batches of at most four, serialized the same way,
 * then flagged sent by the ID list built alongside.
 */
package br.com.dorvotia.mobponto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.StringTokenizer;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.vo.EmployeeVO;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;
import br.com.dorvotia.mobponto.vo.MarksVO;
import br.com.dorvotia.mobponto.vo.SentPontosVO;
import br.com.dorvotia.mobponto.vo.StageVO;
import br.com.dorvotia.mobponto.vo.TimeZoneVO;
import br.com.dorvotia.mobponto.vo.WorkplaceVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Table names and the schema version come through DBConstantes; each adapter instance owns one
 * helper and one writable connection.
 */
public class DbAdapter extends DBConstantes {

	/**
	 * Kept only so open() can build the helper; nothing else reads it.
	 */
	private final Context context;
	/**
	 * Both this and database stay null until open() runs, so calling any query or update method
	 * first ends in a NullPointerException.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public DbAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * getWritableDatabase creates or upgrades the file on first use, which is when onCreate or
	 * onUpgrade below runs. Failures are rethrown unchanged, and returning this lets callers write
	 * new DbAdapter(ctx).open().
	 */
	public DbAdapter open() throws Exception {
		try {
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			throw e;
		}
		return this;
	}

	/**
	 * Binds the schema to DB_NAME and DATABASE_VERSION; when the stored version is lower than
	 * DATABASE_VERSION, SQLiteOpenHelper calls onUpgrade instead of onCreate.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Full current schema for a fresh install. resetApp repeats these statements and
			// onUpgrade adds the same columns piecemeal, so a new column must be added in all
			// three places or fresh, reset and upgraded databases will differ.
			db.execSQL("CREATE TABLE CONFIGURACAO(CODE TEXT,USER TEXT,CODE_VALID INTEGER,LIST_CPF INTEGER,TIPO_CLIENTE INTEGER,URL_WS TEXT,URL_WS_SYNC INTEGER,FIRST_ACCESS INTEGER,USE_LOGO INTEGER,PASSWORD TEXT,QTDE_MARCACOES INTEGER,USE_NET_LOCATION INTEGER,TIME_OUT_GPS INTEGER,TEMPO_MARCACOES INTEGER,USE_DESCANCO INTEGER,USE_ATENDIMENTO INTEGER,ATEND_OBRIGATORIO INTEGER,IS_REVENDA INTEGER,FULLSCREEN INTEGER,USE_GPS INTEGER,MULTI_LEITURA INTEGER,TIMEZONE TEXT,TIMEZONE_UF TEXT,SPY_MODULE TEXT,SENHA_PONTO TEXT,USE_SUBSTITUTO INTEGER,SYNC_DATA_HORA INTEGER,SOL_DH_MANUAL INTEGER, ATIVAR_GPS_OBRIGATORIO INTEGER,TAKE_PHOTO INTEGER,USE_ETAPA INTEGER,MASTER_PASS TEXT,USE_FRONT_CAM INTEGER,ATIVAR_GPS_OBRIGATORIO_MOBILE INTEGER DEFAULT 0,LIST_CPF_MOBILE INTEGER DEFAULT 0,USE_FRONT_CAM_MOBILE INTEGER DEFAULT 0,SYNC_DH_FIM INTEGER DEFAULT 0,LOCAL_FICTICIO INTEGER DEFAULT 0,QRCODE_LOCAL INTEGER DEFAULT 0,JUSTIFICAR INTEGER DEFAULT 0,TIME_SYNC INTEGER DEFAULT 1800);");
			db.execSQL("CREATE TABLE EMPREGADOS(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER,NOME TEXT,CPF TEXT,CRACHA TEXT,SENHA_PONTO TEXT,USE_QTDE INTEGER,QTDE_MARCACOES INTEGER,HR_ENTRADA TEXT,HR_ALMOCO TEXT,HR_RETORNO TEXT,HR_SAIDA TEXT,TOLERANCIA INTEGER DEFAULT 10,ENTRADA_DIF_SEMANA TEXT,ENTRADA_DIF_HORA TEXT,SAIDA_DIF_SEMANA,SAIDA_DIF_HORA TEXT);");
			db.execSQL("CREATE TABLE EMP_BLOQUEADO(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER);");
			db.execSQL("CREATE TABLE LOCAIS(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,NOME TEXT,EMPREGADO TEXT);");
			// FLG_ENVIADO is the sent flag: savePonto writes 0, updateSendPontos sets 1, and the
			// send, report and exists queries all filter on FLG_ENVIADO = 0.
			db.execSQL("CREATE TABLE PONTO(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,ID_EMPREGADO INTEGER,ID_EMPREGADOR INTEGER,HORA_MIN INTEGER,DIA_PONTO INTEGER,MES_PONTO INTEGER,CODIGO_CEL TEXT,DH_PONTO TEXT,DH_PONTO_CEL TEXT,DH_MANUAL TEXT,LATITUDE TEXT,LONGITUDE TEXT,TIME TEXT,FLG_ENVIADO INTEGER,FLG_PARADA INTEGER,NUM_ATENDIMENTO TEXT,INFO_DH TEXT,INFO_GPS TEXT,OFFLINE INTEGER,NOTA_SUBS TEXT,PHOTO TEXT,ID_ETAPA INTEGER,JUSTIFICATIVA TEXT);");
			// One row per employee, written by saveUltPonto and updateUltPonto; QTDE counts marks
			// in the current cycle and PONTO1 to PONTO4 hold their DH_PONTO values.
			db.execSQL("CREATE TABLE ULT_PONTOS(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER,QTDE INTEGER,DIA INTEGER,MES INTEGER,HORA_MIN INTEGER,PONTO1 TEXT,PONTO2 TEXT,PONTO3 TEXT,PONTO4 TEXT);");
			db.execSQL("CREATE TABLE LOGOMARCA(LOGO TEXT);");
			db.execSQL("CREATE TABLE ULT_LOCAL(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,NOME TEXT);");
			// No primary key here, so the ID column holds whatever the synced data supplies and
			// may repeat.
			db.execSQL("CREATE TABLE ETAPAS(ID INTEGER,ID_LOCAL INTEGER,CODIGO TEXT,DESCRICAO TEXT);");
			// updateClock inserts only when the table is empty and otherwise updates every row,
			// which keeps it to a single row.
			db.execSQL("CREATE TABLE MOB_CLOCK(DATE_HOUR TEXT,DAY INTEGER,MONTH INTEGER,IN_MINUTES INTEGER);");
			db.execSQL("CREATE TABLE HORARIOS(ID_EMPREGADO INTEGER,DIA_SEMANA INTEGER,HORARIO INTEGER);");

			// Seed row for CONFIGURACAO. Every configuration update below passes a null where
			// clause and never inserts, so they all depend on this row existing; with no row,
			// updates change nothing and loadConfigs leaves AppController untouched.
			ContentValues cv2 = new ContentValues();
			cv2.put("CODE", "");
			cv2.put("USER", "");
			cv2.put("CODE_VALID", 0);
			cv2.put("LIST_CPF", 0);
			cv2.put("URL_WS", "");
			cv2.put("URL_WS_SYNC", "");
			// PASSWORD and MASTER_PASS hold the output of Functions.encrypt; loadConfigs decrypts
			// only MASTER_PASS, into AppController.password.
			cv2.put("PASSWORD", Functions.encrypt("19283746"));
			// Stays 1 until updateFirstAccess writes 0; loadConfigs exposes it as
			// AppController.isFirstAccess.
			cv2.put("FIRST_ACCESS", 1);
			cv2.put("USE_LOGO", 0);
			// A fresh install starts with 5 here, whereas a database that gained this column
			// through onUpgrade starts with the column default of 4.
			cv2.put("QTDE_MARCACOES", 5);
			cv2.put("USE_NET_LOCATION", 1);
			cv2.put("TIME_OUT_GPS", 120);
			cv2.put("TEMPO_MARCACOES", 5);
			cv2.put("USE_DESCANCO", 0);
			cv2.put("USE_ATENDIMENTO", 0);
			cv2.put("ATEND_OBRIGATORIO", 0);
			// Seeded as 1 here, but the onUpgrade path adds IS_REVENDA with default 0, so the two
			// paths begin with different values.
			cv2.put("IS_REVENDA", 1);
			cv2.put("FULLSCREEN", 0);
			cv2.put("USE_GPS", 1);
			cv2.put("MULTI_LEITURA", 0);
			cv2.put("TIMEZONE", "");
			cv2.put("TIMEZONE_UF", "");
			// Stored as text in a TEXT column; isSpyModule reads it with getInt, and SQLite turns
			// the text 'N' into 0, so a fresh install reads as false.
			cv2.put("SPY_MODULE", "N");
			cv2.put("SENHA_PONTO", "0");
			cv2.put("USE_SUBSTITUTO", 0);
			cv2.put("SYNC_DATA_HORA", 1);
			cv2.put("SOL_DH_MANUAL", 1);
			cv2.put("ATIVAR_GPS_OBRIGATORIO", 0);
			cv2.put("TAKE_PHOTO", 0);
			cv2.put("USE_ETAPA", 0);
			cv2.put("MASTER_PASS", Functions.encrypt("19283746"));
			cv2.put("USE_FRONT_CAM", 0);
			cv2.put("ATIVAR_GPS_OBRIGATORIO_MOBILE", 0);
			cv2.put("LIST_CPF_MOBILE", 0);
			cv2.put("USE_FRONT_CAM_MOBILE", 0);
			cv2.put("SYNC_DH_FIM", 0);
			cv2.put("LOCAL_FICTICIO", 0);
			cv2.put("QRCODE_LOCAL", 0);
			cv2.put("JUSTIFICAR", 0);
			// loadConfigs copies this into AppController.timeSyncInSeconds, so 1800 means 1800
			// seconds, thirty minutes.
			cv2.put("TIME_SYNC", 1800);
			db.insert("CONFIGURACAO", null, cv2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Set before any statement runs, so the flag is true whenever an upgrade happened,
				// even if every statement below was skipped as already applied.
				AppController.IS_UPGRADE_DB = true;

				// Cada alteracao ignora o erro caso a coluna ou tabela ja exista
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN QTDE_MARCACOES INTEGER DEFAULT 4; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_NET_LOCATION INTEGER DEFAULT 1; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TIME_OUT_GPS INTEGER DEFAULT 120; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TEMPO_MARCACOES INTEGER DEFAULT 5; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_DESCANCO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_ATENDIMENTO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN ATEND_OBRIGATORIO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN NUM_ATENDIMENTO TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN CRACHA TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN IS_REVENDA INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN INFO_DH TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN FULLSCREEN INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN INFO_GPS TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN OFFLINE INTEGER; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_GPS INTEGER DEFAULT 1; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN MULTI_LEITURA INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					// CREATE TABLE has no IF NOT EXISTS here, so on databases that already have
					// ULT_LOCAL this throws and is ignored.
					db.execSQL("CREATE TABLE ULT_LOCAL(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,NOME TEXT);");
				} catch (Exception e) {
					// DO NOTHING
				}

				// Both columns share one try: if TIMEZONE already exists the first statement
				// throws and TIMEZONE_UF is not attempted, so grouped statements only work when
				// all or none of their columns already exist.
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TIMEZONE TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TIMEZONE_UF TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN SPY_MODULE TEXT DEFAULT 'N'; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					// Adds SENHA_PONTO to both CONFIGURACAO and EMPREGADOS; if the configuration
					// column already exists, the employee column is skipped along with it.
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN SENHA_PONTO TEXT DEFAULT '0'; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN SENHA_PONTO TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_SUBSTITUTO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN SYNC_DATA_HORA INTEGER DEFAULT 1; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN NOTA_SUBS TEXT; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN SOL_DH_MANUAL INTEGER DEFAULT 1; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN ATIVAR_GPS_OBRIGATORIO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				// USE_QTDE and QTDE_MARCACOES on EMPREGADOS travel together; updateEmpregados and
				// the employee loaders read both.
				try {
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN USE_QTDE INTEGER DEFAULT 0; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN QTDE_MARCACOES INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				// Four changes across three tables share one try; if PONTO already has PHOTO,
				// TAKE_PHOTO, LOCAIS.EMPREGADO and DH_PONTO_CEL are not added by this block
				// either.
				try {
					db.execSQL("ALTER TABLE PONTO ADD COLUMN PHOTO TEXT; ");
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TAKE_PHOTO INTEGER DEFAULT 0; ");
					db.execSQL("ALTER TABLE LOCAIS ADD COLUMN EMPREGADO TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE PONTO ADD COLUMN DH_PONTO_CEL TEXT DEFAULT ''; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_ETAPA INTEGER DEFAULT 0; ");
					// The statement comes from DBConstantes. If USE_ETAPA already exists, this
					// line, the ETAPAS creation and PONTO.ID_ETAPA are all skipped, since they sit
					// in the same try.
					db.execSQL(ADD_MASTER_PASS_TB_CONFIG_V135);
					db.execSQL("CREATE TABLE ETAPAS(ID INTEGER,ID_LOCAL INTEGER,CODIGO TEXT,DESCRICAO TEXT);");
					db.execSQL("ALTER TABLE PONTO ADD COLUMN ID_ETAPA INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_FRONT_CAM INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN ATIVAR_GPS_OBRIGATORIO_MOBILE INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN LIST_CPF_MOBILE INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN USE_FRONT_CAM_MOBILE INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				// MOB_CLOCK gets its own try, so an existing table does not stop the later blocks.
				try {
					db.execSQL("CREATE TABLE MOB_CLOCK(DATE_HOUR TEXT,DAY INTEGER,MONTH INTEGER,IN_MINUTES INTEGER);");
				} catch (Exception e) {
					// DO NOTHING
				}

				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN SYNC_DH_FIM INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN LOCAL_FICTICIO INTEGER DEFAULT 0; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				// Largest grouped block: if QRCODE_LOCAL already exists, none of JUSTIFICAR,
				// TIME_SYNC, the EMPREGADOS schedule and tolerance columns or PONTO.JUSTIFICATIVA
				// are attempted.
				try {
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN QRCODE_LOCAL INTEGER DEFAULT 0; ");
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN JUSTIFICAR INTEGER DEFAULT 0; ");
					db.execSQL("ALTER TABLE CONFIGURACAO ADD COLUMN TIME_SYNC INTEGER DEFAULT 1800; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN HR_ENTRADA TEXT; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN HR_ALMOCO TEXT; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN HR_RETORNO TEXT; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN HR_SAIDA TEXT; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN TOLERANCIA INTEGER DEFAULT 10; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN ENTRADA_DIF_SEMANA TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN ENTRADA_DIF_HORA TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN SAIDA_DIF_SEMANA TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE EMPREGADOS ADD COLUMN SAIDA_DIF_HORA TEXT DEFAULT ''; ");
					db.execSQL("ALTER TABLE PONTO ADD COLUMN JUSTIFICATIVA TEXT; ");
				} catch (Exception e) {
					// DO NOTHING
				}

				// HORARIOS stands alone, so it is created on any upgrade where it is missing,
				// whatever happened to the grouped block above.
				try {
					db.execSQL("CREATE TABLE HORARIOS(ID_EMPREGADO INTEGER,DIA_SEMANA INTEGER,HORARIO INTEGER);");
				} catch (Exception e) {
					// DO NOTHING
				}

			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each reference is checked separately because either may still be null if open() failed
	 * partway. The fields are not reset afterwards, so reusing the adapter needs another open().
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Drops all eleven tables and rebuilds them with the onCreate schema and seed row, discarding
	 * configuration, marks and reference data. The statements run one at a time on the open
	 * connection, so an exception partway leaves the tables dropped so far missing before it is
	 * rethrown.
	 */
	public void resetApp() throws Exception {
		try {
			// Configurações
			database.execSQL("DROP TABLE IF EXISTS CONFIGURACAO");
			// Empregados
			database.execSQL("DROP TABLE IF EXISTS EMPREGADOS");
			// Empregados Bloqueados
			database.execSQL("DROP TABLE IF EXISTS EMP_BLOQUEADO");
			// LOCAIS
			database.execSQL("DROP TABLE IF EXISTS LOCAIS");
			// PONTOS
			database.execSQL("DROP TABLE IF EXISTS PONTO");
			// ULTIMOS PONTOS
			database.execSQL("DROP TABLE IF EXISTS ULT_PONTOS");
			// Logotipo
			database.execSQL("DROP TABLE IF EXISTS LOGOMARCA");
			// Ultimo Local
			database.execSQL("DROP TABLE IF EXISTS ULT_LOCAL");
			// Etapas
			database.execSQL("DROP TABLE IF EXISTS ETAPAS");
			// Mobile Clock
			database.execSQL("DROP TABLE IF EXISTS MOB_CLOCK");
			// Horarios
			database.execSQL("DROP TABLE IF EXISTS HORARIOS");

			// Must stay identical to the DDL in onCreate; a column added to only one copy makes
			// reset and fresh databases differ.
			database.execSQL("CREATE TABLE CONFIGURACAO(CODE TEXT,USER TEXT,CODE_VALID INTEGER,LIST_CPF INTEGER,TIPO_CLIENTE INTEGER,URL_WS TEXT,URL_WS_SYNC INTEGER,FIRST_ACCESS INTEGER,USE_LOGO INTEGER,PASSWORD TEXT,QTDE_MARCACOES INTEGER,USE_NET_LOCATION INTEGER,TIME_OUT_GPS INTEGER,TEMPO_MARCACOES INTEGER,USE_DESCANCO INTEGER,USE_ATENDIMENTO INTEGER,ATEND_OBRIGATORIO INTEGER,IS_REVENDA INTEGER,FULLSCREEN INTEGER,USE_GPS INTEGER,MULTI_LEITURA INTEGER,TIMEZONE TEXT,TIMEZONE_UF TEXT,SPY_MODULE TEXT,SENHA_PONTO TEXT,USE_SUBSTITUTO INTEGER,SYNC_DATA_HORA INTEGER,SOL_DH_MANUAL INTEGER, ATIVAR_GPS_OBRIGATORIO INTEGER,TAKE_PHOTO INTEGER,USE_ETAPA INTEGER,MASTER_PASS TEXT,USE_FRONT_CAM INTEGER,ATIVAR_GPS_OBRIGATORIO_MOBILE INTEGER DEFAULT 0,LIST_CPF_MOBILE INTEGER DEFAULT 0,USE_FRONT_CAM_MOBILE INTEGER DEFAULT 0,SYNC_DH_FIM INTEGER DEFAULT 0,LOCAL_FICTICIO INTEGER DEFAULT 0,QRCODE_LOCAL INTEGER DEFAULT 0,JUSTIFICAR INTEGER DEFAULT 0,TIME_SYNC INTEGER DEFAULT 1800);");
			database.execSQL("CREATE TABLE EMPREGADOS(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER,NOME TEXT,CPF TEXT,CRACHA TEXT,SENHA_PONTO TEXT,USE_QTDE INTEGER,QTDE_MARCACOES INTEGER,HR_ENTRADA TEXT,HR_ALMOCO TEXT,HR_RETORNO TEXT,HR_SAIDA TEXT,TOLERANCIA INTEGER DEFAULT 10,ENTRADA_DIF_SEMANA TEXT,ENTRADA_DIF_HORA TEXT,SAIDA_DIF_SEMANA,SAIDA_DIF_HORA TEXT);");
			database.execSQL("CREATE TABLE EMP_BLOQUEADO(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER);");
			database.execSQL("CREATE TABLE LOCAIS(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,NOME TEXT,EMPREGADO TEXT);");
			database.execSQL("CREATE TABLE PONTO(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,ID_EMPREGADO INTEGER,ID_EMPREGADOR INTEGER,HORA_MIN INTEGER,DIA_PONTO INTEGER,MES_PONTO INTEGER,CODIGO_CEL TEXT,DH_PONTO TEXT,DH_PONTO_CEL TEXT,DH_MANUAL TEXT,LATITUDE TEXT,LONGITUDE TEXT,TIME TEXT,FLG_ENVIADO INTEGER,FLG_PARADA INTEGER,NUM_ATENDIMENTO TEXT,INFO_DH TEXT,INFO_GPS TEXT,OFFLINE INTEGER,NOTA_SUBS TEXT,PHOTO TEXT,ID_ETAPA INTEGER,JUSTIFICATIVA TEXT);");
			database.execSQL("CREATE TABLE ULT_PONTOS(ID INTEGER primary key autoincrement,ID_EMPREGADO INTEGER,QTDE INTEGER,DIA INTEGER,MES INTEGER,HORA_MIN INTEGER,PONTO1 TEXT,PONTO2 TEXT,PONTO3 TEXT,PONTO4 TEXT);");
			database.execSQL("CREATE TABLE LOGOMARCA(LOGO TEXT);");
			database.execSQL("CREATE TABLE ULT_LOCAL(ID INTEGER primary key autoincrement,ID_LOCAL INTEGER,NOME TEXT);");
			database.execSQL("CREATE TABLE ETAPAS(ID INTEGER,ID_LOCAL INTEGER,CODIGO TEXT,DESCRICAO TEXT);");
			database.execSQL("CREATE TABLE MOB_CLOCK(DATE_HOUR TEXT,DAY INTEGER,MONTH INTEGER,IN_MINUTES INTEGER);");
			database.execSQL("CREATE TABLE HORARIOS(ID_EMPREGADO INTEGER,DIA_SEMANA INTEGER,HORARIO INTEGER);");

			// Same seed values as onCreate. This method does not call loadConfigs, so
			// AppController keeps the old values until something reloads them.
			ContentValues cv2 = new ContentValues();
			cv2.put("CODE", "");
			cv2.put("USER", "");
			cv2.put("CODE_VALID", 0);
			cv2.put("LIST_CPF", 0);
			cv2.put("URL_WS", "");
			cv2.put("URL_WS_SYNC", "");
			cv2.put("PASSWORD", Functions.encrypt("19283746"));
			cv2.put("FIRST_ACCESS", 1);
			cv2.put("USE_LOGO", 0);
			cv2.put("QTDE_MARCACOES", 5);
			cv2.put("USE_NET_LOCATION", 1);
			cv2.put("TIME_OUT_GPS", 120);
			cv2.put("TEMPO_MARCACOES", 5);
			cv2.put("USE_DESCANCO", 0);
			cv2.put("USE_ATENDIMENTO", 0);
			cv2.put("ATEND_OBRIGATORIO", 0);
			cv2.put("IS_REVENDA", 1);
			cv2.put("FULLSCREEN", 0);
			cv2.put("USE_GPS", 1);
			cv2.put("MULTI_LEITURA", 0);
			cv2.put("TIMEZONE", "");
			cv2.put("TIMEZONE_UF", "");
			cv2.put("SPY_MODULE", "N");
			cv2.put("SENHA_PONTO", "0");
			cv2.put("USE_SUBSTITUTO", 0);
			cv2.put("SYNC_DATA_HORA", 1);
			cv2.put("SOL_DH_MANUAL", 1);
			cv2.put("ATIVAR_GPS_OBRIGATORIO", 0);
			cv2.put("TAKE_PHOTO", 0);
			cv2.put("USE_ETAPA", 0);
			cv2.put("MASTER_PASS", Functions.encrypt("19283746"));
			cv2.put("USE_FRONT_CAM", 0);
			cv2.put("ATIVAR_GPS_OBRIGATORIO_MOBILE", 0);
			cv2.put("LIST_CPF_MOBILE", 0);
			cv2.put("USE_FRONT_CAM_MOBILE", 0);
			cv2.put("SYNC_DH_FIM", 0);
			cv2.put("LOCAL_FICTICIO", 0);
			cv2.put("QRCODE_LOCAL", 0);
			cv2.put("JUSTIFICAR", 0);
			cv2.put("TIME_SYNC", 1800);
			database.insert("CONFIGURACAO", null, cv2);

		} catch (Exception e) {
			throw e;
		}
	}

	// CONFIGURACOES

	public void updateConfiguracoesSyncCode(String conectCode, String user, int listCPF, int tipo,
			int logo, String qtdeMarcacoes, String netLocation, String timeOutGPS, String tempoMarcacoes,
			int useDecanco, int useNumeroAtendimento, int numeroAtendimentoObrigatorio, int isRevenda, int fullscreen,
			int useGPS, int multiLeituraCracha, int spy, int senhaPonto, int useSubs, int syncDH, int solDHmanual,
			int gpsObrigatorio, int takePhotos, int useEtapa, String masterPass, int useFrontCam, int sync_dh_fim,
			int permiteLocalFicticio, int useQRcodeLocal, int justificar, int timeSync) throws Exception {
		// Full configuration write from a sync. It sets CODE and USER, marks the code valid,
		// converts the three numeric strings with StringUtils.toInteger and encrypts masterPass.
		// It leaves the *_MOBILE override columns and the URL columns alone, so local overrides
		// survive a sync. loadConfigs then refreshes AppController.
		try {

			ContentValues cv2 = new ContentValues();
			cv2.put("CODE", conectCode);
			cv2.put("USER", user);
			// Written as 1 unconditionally; loadConfigs turns it into AppController.validatedCode.
			cv2.put("CODE_VALID", 1);
			cv2.put("LIST_CPF", listCPF);
			cv2.put("TIPO_CLIENTE", tipo);
			cv2.put("USE_LOGO", logo);
			cv2.put("QTDE_MARCACOES", StringUtils.toInteger(qtdeMarcacoes));
			// Stored as the String passed in rather than converted, which is why loadConfigs reads
			// USE_NET_LOCATION with getString and the String overload of toBoolean.
			cv2.put("USE_NET_LOCATION", netLocation);
			cv2.put("TIME_OUT_GPS", StringUtils.toInteger(timeOutGPS));
			cv2.put("TEMPO_MARCACOES", StringUtils.toInteger(tempoMarcacoes));
			cv2.put("USE_DESCANCO", useDecanco);
			cv2.put("USE_ATENDIMENTO", useNumeroAtendimento);
			cv2.put("ATEND_OBRIGATORIO", numeroAtendimentoObrigatorio);
			cv2.put("IS_REVENDA", isRevenda);
			cv2.put("FULLSCREEN", fullscreen);
			cv2.put("USE_GPS", useGPS);
			cv2.put("MULTI_LEITURA", multiLeituraCracha);
			// spy and senhaPonto are ints placed in TEXT columns; SQLite stores them as text, and
			// readers convert back with getInt.
			cv2.put("SPY_MODULE", spy);
			cv2.put("SENHA_PONTO", senhaPonto);
			cv2.put("USE_SUBSTITUTO", useSubs);
			cv2.put("SYNC_DATA_HORA", syncDH);
			cv2.put("SOL_DH_MANUAL", solDHmanual);
			cv2.put("ATIVAR_GPS_OBRIGATORIO", gpsObrigatorio);
			cv2.put("TAKE_PHOTO", takePhotos);
			cv2.put("USE_ETAPA", useEtapa);
			cv2.put("MASTER_PASS", Functions.encrypt(masterPass));
			cv2.put("USE_FRONT_CAM", useFrontCam);
			cv2.put("SYNC_DH_FIM", sync_dh_fim);
			cv2.put("LOCAL_FICTICIO", permiteLocalFicticio);
			cv2.put("QRCODE_LOCAL", useQRcodeLocal);
			cv2.put("JUSTIFICAR", justificar);
			cv2.put("TIME_SYNC", timeSync);
			database.update("CONFIGURACAO", cv2, null, null);

			// Reloads so AppController's static fields match the row just written, including the
			// *_MOBILE overrides applied inside loadConfigs.
			loadConfigs();

		} catch (Exception e) {
			throw e;
		}
	}

	public void updateGpsObrigatorioMobile(int activate) throws Exception {
		// Writes the local GPS override; when it is 1, loadConfigs forces useGPS and
		// obrigatorio_ativar_gps to false whatever the server-driven columns say.
		try {
			ContentValues cv2 = new ContentValues();
			cv2.put("ATIVAR_GPS_OBRIGATORIO_MOBILE", activate);
			database.update("CONFIGURACAO", cv2, null, null);
			loadConfigs();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateLeituraCrachaMobile(int activate) throws Exception {
		// Local badge-reading override; when it is 1, loadConfigs replaces modeMarking with 2
		// regardless of LIST_CPF.
		try {
			ContentValues cv2 = new ContentValues();
			cv2.put("LIST_CPF_MOBILE", activate);
			database.update("CONFIGURACAO", cv2, null, null);
			loadConfigs();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateFrontCam(int frontCam) throws Exception {
		// Local front-camera override; loadConfigs can only force useFrontCamera to true from it,
		// never to false.
		try {
			ContentValues cv2 = new ContentValues();
			cv2.put("USE_FRONT_CAM_MOBILE", frontCam);
			database.update("CONFIGURACAO", cv2, null, null);
			loadConfigs();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateConfiguracoesSyncConfigs(int listCPF, String logo, String qtdeMarcacoes, String netLocation,
			String timeOutGPS, String tempoMarcacoes, int useDecanco, int useNumeroAtendimento,
			int numeroAtendimentoObrigatorio, int isRevenda, int fullscreen, int useGPS, int multiLeituraCracha,
			int spy, int senhaPonto, int useSubs, int syncDH, int solDHmanual, int gpsObrigatorio, int takePhotos,
			int useEtapa, String masterPass, int useFrontCam, int syncDHfim, int permiteLocalFicticio,
			int useQRcodeLocal, int justificar, int timeSync) throws Exception {
		// Configuration refresh without the connection code: CODE, USER, CODE_VALID and
		// TIPO_CLIENTE are left as they are. USE_LOGO is derived from whether a logo string
		// arrived instead of being passed in.
		try {

			ContentValues cv2 = new ContentValues();
			cv2.put("LIST_CPF", listCPF);
			cv2.put("QTDE_MARCACOES", StringUtils.toInteger(qtdeMarcacoes));
			cv2.put("USE_NET_LOCATION", netLocation);
			cv2.put("TIME_OUT_GPS", StringUtils.toInteger(timeOutGPS));
			cv2.put("TEMPO_MARCACOES", StringUtils.toInteger(tempoMarcacoes));
			cv2.put("USE_DESCANCO", useDecanco);
			// Example: logo "" gives USE_LOGO 0 and leaves LOGOMARCA untouched, so the old image
			// row stays; a non-empty string gives USE_LOGO 1 and replaces the stored logo further
			// down.
			if (!StringUtils.isEmpty(logo)) {
				cv2.put("USE_LOGO", 1);
			} else {
				cv2.put("USE_LOGO", 0);
			}
			cv2.put("USE_ATENDIMENTO", useNumeroAtendimento);
			cv2.put("ATEND_OBRIGATORIO", numeroAtendimentoObrigatorio);
			cv2.put("IS_REVENDA", isRevenda);
			cv2.put("FULLSCREEN", fullscreen);
			cv2.put("USE_GPS", useGPS);
			cv2.put("MULTI_LEITURA", multiLeituraCracha);
			cv2.put("SPY_MODULE", spy);
			cv2.put("SENHA_PONTO", senhaPonto);
			cv2.put("USE_SUBSTITUTO", useSubs);
			cv2.put("SYNC_DATA_HORA", syncDH);
			cv2.put("SOL_DH_MANUAL", solDHmanual);
			cv2.put("ATIVAR_GPS_OBRIGATORIO", gpsObrigatorio);
			cv2.put("TAKE_PHOTO", takePhotos);
			cv2.put("USE_ETAPA", useEtapa);
			cv2.put("MASTER_PASS", Functions.encrypt(masterPass));
			cv2.put("USE_FRONT_CAM", useFrontCam);
			cv2.put("SYNC_DH_FIM", syncDHfim);
			cv2.put("LOCAL_FICTICIO", permiteLocalFicticio);
			cv2.put("QRCODE_LOCAL", useQRcodeLocal);
			cv2.put("JUSTIFICAR", justificar);
			cv2.put("TIME_SYNC", timeSync);
			database.update("CONFIGURACAO", cv2, null, null);
			// The logo is stored after the configuration update, so if insertLogoMarca throws, the
			// new settings are already written but loadConfigs is not reached.
			if (!StringUtils.isEmpty(logo)) {
				insertLogoMarca(logo);
			}

			loadConfigs();

		} catch (Exception e) {
			throw e;
		}
	}

	public void updateTimeZone(String timezone, String uf) throws Exception {
		// Stores both values verbatim in the single configuration row; loadTimeZone trims them on
		// the way back out.
		try {

			ContentValues cv2 = new ContentValues();
			cv2.put("TIMEZONE", timezone);
			cv2.put("TIMEZONE_UF", uf);
			database.update("CONFIGURACAO", cv2, null, null);
			loadConfigs();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns null only when CONFIGURACAO has no row. Otherwise both fields pass through
	 * trimToEmpty, so NULL values in rows created before these columns existed come back as "".
	 */
	public TimeZoneVO loadTimeZone() throws Exception {

		TimeZoneVO vo = null;

		Cursor cursor = null;
		try {
			cursor = database.query("CONFIGURACAO", new String[] { "TIMEZONE", "TIMEZONE_UF" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					vo = new TimeZoneVO();
					vo.timeZone = StringUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("TIMEZONE")));
					vo.uf = StringUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("TIMEZONE_UF")));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	public void updateFirstAccess() throws Exception {
		// Clears the first-access flag; nothing in this class sets it back to 1 except onCreate
		// and resetApp.
		try {

			ContentValues cv2 = new ContentValues();
			cv2.put("FIRST_ACCESS", 0);
			database.update("CONFIGURACAO", cv2, null, null);

			loadConfigs();

		} catch (Exception e) {
			throw e;
		}
	}

	public void updateNewURL(String url, String url_sync) throws Exception {
		// Both values are stored as given, and loadConfigs exposes them as new_url_ws and
		// new_url_ws_sync.
		try {

			ContentValues cv2 = new ContentValues();
			cv2.put("URL_WS", url);
			cv2.put("URL_WS_SYNC", url_sync);
			database.update("CONFIGURACAO", cv2, null, null);

			loadConfigs();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads the first configuration row and copies it into AppController's static fields, turning
	 * 0/1 columns into booleans through StringUtils.toBoolean. With no row, nothing is assigned
	 * and the previous static values remain.
	 */
	public void loadConfigs() throws Exception {
		Cursor cursor = null;
		try {
			cursor = database.query("CONFIGURACAO", new String[] { "CODE", "USER", "CODE_VALID", "LIST_CPF", "URL_WS",
					"URL_WS_SYNC", "PASSWORD", "FIRST_ACCESS", "TIPO_CLIENTE", "USE_LOGO", "QTDE_MARCACOES", "USE_NET_LOCATION",
					"TIME_OUT_GPS", "TEMPO_MARCACOES", "USE_DESCANCO", "USE_ATENDIMENTO", "ATEND_OBRIGATORIO", "IS_REVENDA",
					"FULLSCREEN", "USE_GPS", "MULTI_LEITURA", "SPY_MODULE", "SENHA_PONTO", "USE_SUBSTITUTO", "SYNC_DATA_HORA",
					"SOL_DH_MANUAL", "ATIVAR_GPS_OBRIGATORIO", "TAKE_PHOTO", "USE_ETAPA", "MASTER_PASS", "USE_FRONT_CAM",
					"ATIVAR_GPS_OBRIGATORIO_MOBILE", "LIST_CPF_MOBILE", "USE_FRONT_CAM_MOBILE", "SYNC_DH_FIM", "LOCAL_FICTICIO",
					"QRCODE_LOCAL", "JUSTIFICAR", "TIME_SYNC" }, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {

					cursor.moveToFirst();

					AppController.codeMobile = cursor.getString(cursor.getColumnIndex("CODE"));

					AppController.qtdeMarcacoes = cursor.getInt(cursor.getColumnIndex("QTDE_MARCACOES"));

					// Read as a string because the update methods store the raw String they
					// receive for this column.
					AppController.useNetworkLocation = StringUtils.toBoolean(cursor.getString(cursor.getColumnIndex("USE_NET_LOCATION")));

					AppController.timeoutGPS = cursor.getInt(cursor.getColumnIndex("TIME_OUT_GPS"));

					AppController.tempoEntreMarcacoes = cursor.getInt(cursor.getColumnIndex("TEMPO_MARCACOES"));

					AppController.useDescanco = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_DESCANCO")));

					AppController.user = cursor.getString(cursor.getColumnIndex("USER"));

					AppController.validatedCode = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("CODE_VALID")));

					// Raw LIST_CPF value; the LIST_CPF_MOBILE override further down may replace it
					// with 2.
					AppController.modeMarking = cursor.getInt(cursor.getColumnIndex("LIST_CPF"));

					AppController.new_url_ws = cursor.getString(cursor.getColumnIndex("URL_WS"));

					AppController.new_url_ws_sync = cursor.getString(cursor.getColumnIndex("URL_WS_SYNC"));

					// The app password comes from MASTER_PASS; the PASSWORD column is selected
					// above but not copied anywhere.
					AppController.password = Functions.decrypt(cursor.getString(cursor.getColumnIndex("MASTER_PASS")));

					AppController.isFirstAccess = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("FIRST_ACCESS")));

					AppController.isPJ = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("TIPO_CLIENTE")));

					AppController.useLogoMarca = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_LOGO")));

					AppController.useNumeroAtendimento = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_ATENDIMENTO")));

					AppController.numAtendimentoObrigatorio = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("ATEND_OBRIGATORIO")));

					AppController.isRevenda = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("IS_REVENDA")));

					AppController.fullscreen = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("FULLSCREEN")));

					AppController.useGPS = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_GPS")));

					AppController.multiLeitura = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("MULTI_LEITURA")));

					AppController.senhaPonto = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("SENHA_PONTO")));

					AppController.useSubstituto = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_SUBSTITUTO")));

					AppController.syncDataHora = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("SYNC_DATA_HORA")));

					AppController.sol_dh_manual = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("SOL_DH_MANUAL")));

					AppController.obrigatorio_ativar_gps = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("ATIVAR_GPS_OBRIGATORIO")));

					AppController.takePhoto = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("TAKE_PHOTO")));

					AppController.useEtapa = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_ETAPA")));

					AppController.useFrontCamera = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_FRONT_CAM")));

					AppController.sync_dh_no_fim = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("SYNC_DH_FIM")));

					AppController.permiteLocalFicticio = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("LOCAL_FICTICIO")));

					AppController.qrcodeLocal = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("QRCODE_LOCAL")));

					AppController.justificar = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("JUSTIFICAR")));

					// Stored in seconds; onCreate and the upgrade both default it to 1800.
					AppController.timeSyncInSeconds = cursor.getInt(cursor.getColumnIndex("TIME_SYNC"));

					// The *_MOBILE overrides are read last because they overwrite values set
					// above. Example: USE_GPS 1, ATIVAR_GPS_OBRIGATORIO 1 and
					// ATIVAR_GPS_OBRIGATORIO_MOBILE 1 end with useGPS false and
					// obrigatorio_ativar_gps false.
					AppController.disableGPS_Mobile = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("ATIVAR_GPS_OBRIGATORIO_MOBILE")));

					if (AppController.disableGPS_Mobile) {
						AppController.useGPS = false;
						AppController.obrigatorio_ativar_gps = false;
					}

					AppController.leituraCracha_Mobile = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("LIST_CPF_MOBILE")));

					// Example: LIST_CPF 0 with LIST_CPF_MOBILE 1 leaves modeMarking at 2; with
					// LIST_CPF_MOBILE 0, the LIST_CPF value stands.
					if (AppController.leituraCracha_Mobile) {
						AppController.modeMarking = 2;
					}

					AppController.FrontCam_Mobile = StringUtils
							.toBoolean(cursor.getInt(cursor.getColumnIndex("USE_FRONT_CAM_MOBILE")));

					// One-way override: FrontCam_Mobile false leaves useFrontCamera as
					// USE_FRONT_CAM set it.
					if (AppController.FrontCam_Mobile) {
						AppController.useFrontCamera = true;
					}

				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Reads TIME_SYNC directly, without going through AppController; returns 0 when the
	 * configuration row is missing.
	 */
	public int getTimeSync() throws Exception {

		int timeSync = 0;
		Cursor cursor = null;
		try {
			cursor = database.query("CONFIGURACAO", new String[] { "TIME_SYNC" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					cursor.moveToFirst();
					timeSync = cursor.getInt(cursor.getColumnIndex("TIME_SYNC"));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return timeSync;
	}

	/**
	 * Unlike its neighbours, this method swallows errors and returns false. The TEXT column is
	 * read with getInt, so a stored '1' gives true and the seeded 'N' gives false.
	 */
	public boolean isSpyModule() {
		boolean spy = false;
		Cursor cursor = null;
		try {
			cursor = database.query("CONFIGURACAO", new String[] { "SPY_MODULE" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					cursor.moveToFirst();
					spy = StringUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("SPY_MODULE")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return spy;
	}

	/**
	 * Returns a new ConfigVO even when there is no row, in which case codeMobile and user keep the
	 * values ConfigVO starts with.
	 */
	public ConfigVO loadConfigsWS() throws Exception {

		ConfigVO vo = new ConfigVO();

		Cursor cursor = null;
		try {
			cursor = database.query("CONFIGURACAO", new String[] { "CODE", "USER" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					cursor.moveToFirst();
					vo.codeMobile = cursor.getString(cursor.getColumnIndex("CODE"));
					vo.user = cursor.getString(cursor.getColumnIndex("USER"));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	// ====================================================================================

	public void updateEtapas(String stageVOS) throws Exception {
		// Replaces all stages. Records are split on '#', fields on '|', in the order
		// ID|ID_LOCAL|CODIGO|DESCRICAO; for example "7|3|A1|Corte#8|3|A2|Solda" gives two rows for
		// workplace 3. The delete and inserts share no transaction, so an exception partway leaves
		// only the rows inserted so far.
		try {

			database.delete("ETAPAS", null, null);
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ETAPAS'");

			StringTokenizer st = new StringTokenizer(stageVOS, "#");

			while (st.hasMoreTokens()) {

				StringTokenizer strToken = new StringTokenizer(st.nextToken(), "|");

				// Enabled so empty fields between '|' separators are returned instead of skipped,
				// keeping the positional nextToken reads below aligned.
				strToken.setReturnEmptyTokens(true);

				ContentValues cv = new ContentValues();

				cv.put("ID", StringUtils.toInteger(strToken.nextToken()));
				cv.put("ID_LOCAL", StringUtils.toInteger(strToken.nextToken()));
				cv.put("CODIGO", strToken.nextToken());
				cv.put("DESCRICAO", strToken.nextToken());

				database.insert("ETAPAS", null, cv);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Replaces all workplaces from records of the form ID_LOCAL|NOME|EMPREGADO; the EMPREGADO text
	 * is stored as received and later checked by WorkplaceVO.existsParaFuncionario.
	 */
	public void updateLocais(String work) throws Exception {
		try {
			database.delete("LOCAIS", null, null);
			// Resetting the AUTOINCREMENT sequence restarts the local ID at 1, so local IDs are
			// rebuilt on each sync and an ID kept from before may point to a different workplace
			// in getLocalByID(int).
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'LOCAIS'");

			StringTokenizer st = new StringTokenizer(work, "#");

			while (st.hasMoreTokens()) {

				StringTokenizer strToken = new StringTokenizer(st.nextToken(), "|");

				strToken.setReturnEmptyTokens(true);

				ContentValues cv = new ContentValues();

				cv.put("ID_LOCAL", StringUtils.toInteger(strToken.nextToken()));
				cv.put("NOME", strToken.nextToken());
				cv.put("EMPREGADO", strToken.nextToken());

				database.insert("LOCAIS", null, cv);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Replaces all employees. Each record holds sixteen '|' fields in this wire order:
	 * ID_EMPREGADO, CPF, NOME, CRACHA, SENHA_PONTO, USE_QTDE, QTDE_MARCACOES, the four HR_ times,
	 * the four *_DIF_ fields, then TOLERANCIA last, though the table declares TOLERANCIA earlier.
	 */
	public void updateEmpregados(String employees) throws Exception {
		try {
			database.delete("EMPREGADOS", null, null);
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'EMPREGADOS'");

			StringTokenizer st = new StringTokenizer(employees, "#");

			while (st.hasMoreTokens()) {

				StringTokenizer strToken = new StringTokenizer(st.nextToken(), "|");

				strToken.setReturnEmptyTokens(true);

				ContentValues cv = new ContentValues();

				cv.put("ID_EMPREGADO", StringUtils.toInteger(strToken.nextToken()));
				cv.put("CPF", strToken.nextToken());
				cv.put("NOME", strToken.nextToken());
				cv.put("CRACHA", strToken.nextToken());
				cv.put("SENHA_PONTO", strToken.nextToken());
				cv.put("USE_QTDE", StringUtils.toInteger(strToken.nextToken()));
				cv.put("QTDE_MARCACOES", StringUtils.toInteger(strToken.nextToken()));
				cv.put("HR_ENTRADA", strToken.nextToken());
				cv.put("HR_ALMOCO", strToken.nextToken());
				cv.put("HR_RETORNO", strToken.nextToken());
				cv.put("HR_SAIDA", strToken.nextToken());
				cv.put("ENTRADA_DIF_SEMANA", strToken.nextToken());
				cv.put("ENTRADA_DIF_HORA", strToken.nextToken());
				cv.put("SAIDA_DIF_SEMANA", strToken.nextToken());
				cv.put("SAIDA_DIF_HORA", strToken.nextToken());
				cv.put("TOLERANCIA", StringUtils.toInteger(strToken.nextToken()));
				database.insert("EMPREGADOS", null, cv);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Replaces all schedules from records ID_EMPREGADO|DIA_SEMANA|HORARIO. HORARIOS has no
	 * AUTOINCREMENT column, so unlike the other replace methods there is no sequence to reset.
	 */
	public void updateHorarios(String time) throws Exception {
		try {
			database.delete("HORARIOS", null, null);

			StringTokenizer st = new StringTokenizer(time, "#");

			while (st.hasMoreTokens()) {

				StringTokenizer strToken = new StringTokenizer(st.nextToken(), "|");

				strToken.setReturnEmptyTokens(true);

				ContentValues cv = new ContentValues();

				cv.put("ID_EMPREGADO", StringUtils.toInteger(strToken.nextToken()));
				cv.put("DIA_SEMANA", StringUtils.toInteger(strToken.nextToken()));
				cv.put("HORARIO", StringUtils.toInteger(strToken.nextToken()));

				database.insert("HORARIOS", null, cv);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns true if any stored HORARIO for this employee and weekday lies within intervalo of
	 * horario, false if rows exist but none is close enough, and true if the day has no rows.
	 * Example: horario 485, intervalo 10, rows 480 and 720: |485-480| = 5 ≤ 10, so true; with only
	 * 720, 235 > 10, so false.
	 */
	public boolean horarioValido(long idEmpregado, int dia, int horario, int intervalo) throws Exception {

		Cursor cursor = null;
		boolean validHour = true;
		try {

			// The IDs are numeric, so they are concatenated straight into the clause with no
			// quoting or bound arguments.
			String where = "ID_EMPREGADO" + "=" + idEmpregado;
			where += " and " + "DIA_SEMANA" + "=" + dia;

			cursor = database.query("HORARIOS", new String[] { "ID_EMPREGADO", "DIA_SEMANA", "HORARIO" }, where, null,
					null, null, null);
			if (cursor != null) {

				while (cursor.moveToNext()) {

					// Basta um horario cadastrado dentro do intervalo
					if (Math.abs(horario - cursor.getInt(cursor.getColumnIndex("HORARIO"))) <= intervalo) {
						validHour = true;
						break;
					}
					// Set after each row that misses; the break on a match means false survives
					// only when no row matched.
					validHour = false;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return validHour;
	}

	/**
	 * Delete then insert keeps LOGOMARCA to a single row, which loadLogoMarca relies on when it
	 * reads only the first one.
	 */
	public void insertLogoMarca(String logo) throws Exception {
		try {
			database.delete("LOGOMARCA", null, null);
			ContentValues cv = new ContentValues();
			cv.put("LOGO", logo);
			database.insert("LOGOMARCA", null, cv);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the bytes of the stored text as is, using the platform default charset, or an empty
	 * array when there is no row; callers can test length 0 for "no logo".
	 */
	public byte[] loadLogoMarca() throws Exception {

		byte[] bytes = null;
		Cursor cursor = null;
		try {

			cursor = database.query("LOGOMARCA", new String[] { "LOGO" }, null, null, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				String base64 = cursor.getString(cursor.getColumnIndex("LOGO"));
				bytes = base64.getBytes();
			} else {
				bytes = new byte[0];
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bytes;
	}

	/**
	 * Delete then insert keeps ULT_LOCAL to one row. Only the name is read back, by
	 * loadUltimoLocal.
	 */
	public void insertUltimoLocal(int idLocal, String nome) throws Exception {
		try {
			database.delete("ULT_LOCAL", null, null);

			ContentValues cv = new ContentValues();

			cv.put("ID_LOCAL", idLocal);
			cv.put("NOME", nome);

			database.insert("ULT_LOCAL", null, cv);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns null when no workplace has been stored yet.
	 */
	public String loadUltimoLocal() throws Exception {

		Cursor cursor = null;
		String nome = null;

		try {

			cursor = database.query("ULT_LOCAL", new String[] { "NOME" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					nome = cursor.getString(cursor.getColumnIndex("NOME"));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nome;
	}

	/**
	 * One pass builds both the filtered list and the full list. If the filtered list ends up
	 * empty, the full list is returned instead. Example: three workplaces and an employee linked
	 * to none returns all three. Both lists share the same WorkplaceVO objects, and an empty table
	 * returns an empty list.
	 */
	public List<WorkplaceVO> loadLocais(boolean filterByEmployees, long idEmpregado) throws Exception {

		Cursor cursor = null;
		List<WorkplaceVO> locais = new ArrayList<WorkplaceVO>();

		List<WorkplaceVO> totalLocais = new ArrayList<WorkplaceVO>();

		try {

			cursor = database.query("LOCAIS",
					new String[] { "ID", "ID_LOCAL", "NOME", "EMPREGADO" },
					null, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					WorkplaceVO workplaceVO = new WorkplaceVO();

					workplaceVO.id = cursor.getInt(cursor.getColumnIndex("ID"));
					workplaceVO.id_local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					workplaceVO.descricao = cursor.getString(cursor.getColumnIndex("NOME"));
					workplaceVO.empregados = cursor.getString(cursor.getColumnIndex("EMPREGADO"));

					// Esse bloco verifica se o filtro por funcionario foi acionado
					if (filterByEmployees) {
						// Verifica se o funcionario esta vinculado ao local
						if (workplaceVO.existsParaFuncionario(idEmpregado)) {
							locais.add(workplaceVO);
						}
					} else {
						locais.add(workplaceVO);
					}

					// Todos os locais
					totalLocais.add(workplaceVO);
				}

			}

			// This fallback also covers filterByEmployees false on an empty table, where both
			// lists are empty anyway.
			if (locais.isEmpty()) {
				locais = totalLocais;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return locais;
	}

	/**
	 * Looks up by the synced ID_LOCAL, bound as a parameter, and returns the first match or null;
	 * the empregados field is not filled. The int overload further down searches the local ID
	 * column instead.
	 */
	public WorkplaceVO getLocalByID(String idLocal) throws Exception {

		Cursor cursor = null;
		WorkplaceVO vo = null;

		try {

			cursor = database.query("LOCAIS",
					new String[] { "ID", "ID_LOCAL", "NOME",
							"EMPREGADO" },
					"ID_LOCAL = ?", new String[] { idLocal }, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					vo = new WorkplaceVO();

					vo.id = cursor.getInt(cursor.getColumnIndex("ID"));
					vo.id_local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					vo.descricao = cursor.getString(cursor.getColumnIndex("NOME"));

					break;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	/**
	 * Returns every stage of one workplace, in the order SQLite returns them, or an empty list.
	 */
	public List<StageVO> loadEtapasByLocal(long id_local) throws Exception {

		Cursor cursor = null;
		List<StageVO> etapas = new ArrayList<StageVO>();

		try {

			cursor = database.query("ETAPAS", new String[] { "ID", "ID_LOCAL", "CODIGO", "DESCRICAO" },
					"ID_LOCAL = ?", new String[] { "" + id_local }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					StageVO stageVO = new StageVO();

					stageVO.id = cursor.getInt(cursor.getColumnIndex("ID"));
					stageVO.id_local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					stageVO.codigo = cursor.getString(cursor.getColumnIndex("CODIGO"));
					stageVO.descricao = cursor.getString(cursor.getColumnIndex("DESCRICAO"));

					etapas.add(stageVO);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return etapas;
	}

	/**
	 * The codigo argument is compared against the DESCRICAO column, not CODIGO, and only the first
	 * matching row is returned; null when nothing matches.
	 */
	public StageVO findEtapaByLocal(long id_local, String codigo) throws Exception {

		Cursor cursor = null;
		StageVO stageVO = null;

		try {

			cursor = database.query("ETAPAS", new String[] { "ID", "ID_LOCAL", "CODIGO", "DESCRICAO" },
					"ID_LOCAL = ? and DESCRICAO = ? ", new String[] { "" + id_local, codigo },
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					stageVO = new StageVO();

					stageVO.id = cursor.getInt(cursor.getColumnIndex("ID"));
					stageVO.id_local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					stageVO.codigo = cursor.getString(cursor.getColumnIndex("CODIGO"));
					stageVO.descricao = cursor.getString(cursor.getColumnIndex("DESCRICAO"));

					break;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return stageVO;
	}

	/**
	 * Stops at the first row, so this costs one step whatever the number of stages.
	 */
	public boolean existsEtapasByLocal(long id_local) throws Exception {

		Cursor cursor = null;
		boolean existsEtapas = false;

		try {

			cursor = database.query("ETAPAS", new String[] { "ID", "ID_LOCAL", "CODIGO", "DESCRICAO" },
					"ID_LOCAL = ?", new String[] { "" + id_local }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					existsEtapas = true;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return existsEtapas;
	}

	/*
	 * Verifica se os locais estao atrelados a algum funcionario
	 */
	public boolean locaisPorFuncionario() throws Exception {

		// Returns true at the first workplace whose EMPREGADO text is non-empty; the WorkplaceVO
		// here only holds that one string for the isEmpty check.
		Cursor cursor = null;
		boolean atrelado = false;

		try {

			cursor = database.query("LOCAIS",
					new String[] { "ID", "ID_LOCAL", "NOME", "EMPREGADO" },
					null, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					WorkplaceVO vo = new WorkplaceVO();
					vo.empregados = cursor.getString(cursor.getColumnIndex("EMPREGADO"));
					if (!StringUtils.isEmpty(vo.empregados)) {
						atrelado = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return atrelado;

	}

	// ================================================================================
	public ArrayList<EmployeeVO> loadEmpregados(List<String> bloqueados) throws Exception {

		// The blocked list holds employee IDs as strings, as loadEmpregadosBloqueados returns
		// them, so each ID_EMPREGADO is compared through String.valueOf. A null list returns every
		// employee. CRACHA and SENHA_PONTO are not loaded.
		Cursor cursor = null;
		ArrayList<EmployeeVO> list = new ArrayList<EmployeeVO>();
		try {

			cursor = database.query("EMPREGADOS",
					new String[] { "ID", "ID_EMPREGADO", "NOME", "CPF",
							"USE_QTDE", "QTDE_MARCACOES", "HR_ENTRADA", "HR_ALMOCO", "HR_RETORNO",
							"HR_SAIDA", "TOLERANCIA", "ENTRADA_DIF_SEMANA", "ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA",
							"SAIDA_DIF_HORA" },
					null, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					EmployeeVO vo = new EmployeeVO();

					vo.id = cursor.getInt(cursor.getColumnIndex("ID"));
					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.name = cursor.getString(cursor.getColumnIndex("NOME"));
					vo.cpf = cursor.getString(cursor.getColumnIndex("CPF"));
					vo.useQtde = cursor.getInt(cursor.getColumnIndex("USE_QTDE"));
					vo.qtdeMarcacoes = cursor.getInt(cursor.getColumnIndex("QTDE_MARCACOES"));
					vo.hrEntrada = cursor.getString(cursor.getColumnIndex("HR_ENTRADA"));
					vo.hrAlmoco = cursor.getString(cursor.getColumnIndex("HR_ALMOCO"));
					vo.hrRetorno = cursor.getString(cursor.getColumnIndex("HR_RETORNO"));
					vo.hrSaida = cursor.getString(cursor.getColumnIndex("HR_SAIDA"));
					vo.tolerancia = cursor.getInt(cursor.getColumnIndex("TOLERANCIA"));
					vo.entradaDifSemana = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_SEMANA"));
					vo.entradaDifHora = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_HORA"));
					vo.saidaDifSemana = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_SEMANA"));
					vo.saidaDifHora = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_HORA"));

					if (bloqueados != null) {
						if (!bloqueados.contains(String.valueOf(vo.id_employee))) {
							list.add(vo);
						}
					} else {
						list.add(vo);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same columns as loadEmpregados minus USE_QTDE and QTDE_MARCACOES, with no blocked-employee
	 * filtering, returned as Object elements.
	 */
	public ArrayList<Object> loadEmpregadosToSpinner() throws Exception {

		Cursor cursor = null;
		ArrayList<Object> list = new ArrayList<Object>();
		try {

			cursor = database.query("EMPREGADOS",
					new String[] { "ID", "ID_EMPREGADO", "NOME", "CPF",
							"HR_ENTRADA", "HR_ALMOCO", "HR_RETORNO", "HR_SAIDA", "TOLERANCIA",
							"ENTRADA_DIF_SEMANA", "ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA", "SAIDA_DIF_HORA" },
					null, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					EmployeeVO vo = new EmployeeVO();

					vo.id = cursor.getInt(cursor.getColumnIndex("ID"));
					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.name = cursor.getString(cursor.getColumnIndex("NOME"));
					vo.cpf = cursor.getString(cursor.getColumnIndex("CPF"));

					vo.hrEntrada = cursor.getString(cursor.getColumnIndex("HR_ENTRADA"));
					vo.hrAlmoco = cursor.getString(cursor.getColumnIndex("HR_ALMOCO"));
					vo.hrRetorno = cursor.getString(cursor.getColumnIndex("HR_RETORNO"));
					vo.hrSaida = cursor.getString(cursor.getColumnIndex("HR_SAIDA"));

					vo.tolerancia = cursor.getInt(cursor.getColumnIndex("TOLERANCIA"));
					vo.entradaDifSemana = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_SEMANA"));
					vo.entradaDifHora = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_HORA"));

					vo.saidaDifSemana = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_SEMANA"));
					vo.saidaDifHora = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_HORA"));

					list.add(vo);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * ID_EMPREGADO has integer affinity, so a value inserted as "42" is stored as 42 and getString
	 * returns "42", which matches String.valueOf(id_employee) in the callers.
	 */
	public ArrayList<String> loadEmpregadosBloqueados() throws Exception {

		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		try {

			cursor = database.query("EMP_BLOQUEADO", new String[] { "ID", "ID_EMPREGADO" }, null,
					null, null, null, null);
			if (cursor != null) {

				while (cursor.moveToNext()) {
					list.add(cursor.getString(cursor.getColumnIndex("ID_EMPREGADO")));
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * An 11-character input is matched exactly against CPF; anything else is treated as a badge
	 * and left-padded to 10 with "0", so "1234" is looked up as "0000001234". Returns the first
	 * match or null, without the blocked filter that getEmployeeByCracha applies.
	 */
	public EmployeeVO getEmployeeByCPF(String cpf) throws Exception {

		Cursor cursor = null;
		EmployeeVO vo = null;
		try {

			if (cpf.length() == 11) {
				cursor = database
						.query("EMPREGADOS",
								new String[] { "ID",
										"ID_EMPREGADO", "NOME", "CPF",
										"USE_QTDE", "QTDE_MARCACOES", "HR_ENTRADA", "HR_ALMOCO",
										"HR_RETORNO", "HR_SAIDA", "TOLERANCIA", "ENTRADA_DIF_SEMANA",
										"ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA", "SAIDA_DIF_HORA" },
								"CPF=?", new String[] { cpf }, null, null, null);
			} else {

				String cracha = StringUtils.leftPAD(cpf, 10, "0");

				cursor = database
						.query("EMPREGADOS",
								new String[] { "ID",
										"ID_EMPREGADO", "NOME", "CPF",
										"USE_QTDE", "QTDE_MARCACOES", "HR_ENTRADA", "HR_ALMOCO",
										"HR_RETORNO", "HR_SAIDA", "TOLERANCIA", "ENTRADA_DIF_SEMANA",
										"ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA", "SAIDA_DIF_HORA" },
								"CRACHA=?", new String[] { cracha }, null, null, null);
			}

			if (cursor != null) {
				if (cursor.moveToNext()) {

					vo = new EmployeeVO();
					vo.id = cursor.getInt(cursor.getColumnIndex("ID"));
					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.name = cursor.getString(cursor.getColumnIndex("NOME"));
					vo.cpf = cursor.getString(cursor.getColumnIndex("CPF"));
					vo.useQtde = cursor.getInt(cursor.getColumnIndex("USE_QTDE"));
					vo.qtdeMarcacoes = cursor.getInt(cursor.getColumnIndex("QTDE_MARCACOES"));
					vo.hrEntrada = cursor.getString(cursor.getColumnIndex("HR_ENTRADA"));
					vo.hrAlmoco = cursor.getString(cursor.getColumnIndex("HR_ALMOCO"));
					vo.hrRetorno = cursor.getString(cursor.getColumnIndex("HR_RETORNO"));
					vo.hrSaida = cursor.getString(cursor.getColumnIndex("HR_SAIDA"));
					vo.tolerancia = cursor.getInt(cursor.getColumnIndex("TOLERANCIA"));
					vo.entradaDifSemana = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_SEMANA"));
					vo.entradaDifHora = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_HORA"));
					vo.saidaDifSemana = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_SEMANA"));
					vo.saidaDifHora = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_HORA"));
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	/**
	 * Compares the given text with SENHA_PONTO by exact equality; an unknown employee yields
	 * false.
	 */
	public boolean senhaValida(long idEmpregado, String password) throws Exception {

		Cursor cursor = null;
		boolean authorized = false;
		try {

			cursor = database.query("EMPREGADOS", new String[] { "SENHA_PONTO" },
					"ID_EMPREGADO" + "=" + idEmpregado, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					if (cursor.getString(cursor.getColumnIndex("SENHA_PONTO")).equals(password)) {
						authorized = true;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return authorized;
	}

	/**
	 * Matches CRACHA exactly, with no padding, unlike the badge branch of getEmployeeByCPF.
	 * Returns null both for an unknown badge and for a blocked employee, and reads the blocked
	 * list only after a hit.
	 */
	public EmployeeVO getEmployeeByCracha(String cracha) throws Exception {

		EmployeeVO vo = null;
		Cursor cursor = null;
		// Placeholder; the list is replaced by loadEmpregadosBloqueados before it is used.
		ArrayList<String> bloqueados = new ArrayList<String>();
		try {

			cursor = database
					.query("EMPREGADOS",
							new String[] { "ID", "ID_EMPREGADO",
									"NOME", "CPF", "CRACHA",
									"USE_QTDE", "QTDE_MARCACOES", "HR_ENTRADA", "HR_ALMOCO",
									"HR_RETORNO", "HR_SAIDA", "TOLERANCIA", "ENTRADA_DIF_SEMANA",
									"ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA", "SAIDA_DIF_HORA" },
							"CRACHA=?", new String[] { cracha }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {

					EmployeeVO employeeVO = new EmployeeVO();
					employeeVO.id = cursor.getInt(cursor.getColumnIndex("ID"));
					employeeVO.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					employeeVO.name = cursor.getString(cursor.getColumnIndex("NOME"));
					employeeVO.cpf = cursor.getString(cursor.getColumnIndex("CPF"));
					employeeVO.cracha = cursor.getString(cursor.getColumnIndex("CRACHA"));
					employeeVO.useQtde = cursor.getInt(cursor.getColumnIndex("USE_QTDE"));
					employeeVO.qtdeMarcacoes = cursor.getInt(cursor.getColumnIndex("QTDE_MARCACOES"));
					employeeVO.hrEntrada = cursor.getString(cursor.getColumnIndex("HR_ENTRADA"));
					employeeVO.hrAlmoco = cursor.getString(cursor.getColumnIndex("HR_ALMOCO"));
					employeeVO.hrRetorno = cursor.getString(cursor.getColumnIndex("HR_RETORNO"));
					employeeVO.hrSaida = cursor.getString(cursor.getColumnIndex("HR_SAIDA"));
					employeeVO.tolerancia = cursor.getInt(cursor.getColumnIndex("TOLERANCIA"));
					employeeVO.entradaDifSemana = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_SEMANA"));
					employeeVO.entradaDifHora = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_HORA"));
					employeeVO.saidaDifSemana = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_SEMANA"));
					employeeVO.saidaDifHora = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_HORA"));
					bloqueados = loadEmpregadosBloqueados();
					if (!bloqueados.contains(String.valueOf(employeeVO.id_employee))) {
						vo = employeeVO;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	public boolean existsLocais() throws Exception {
		Cursor cursor = null;
		try {
			boolean exists = false;
			// count(*) returns exactly one row even for an empty table, so moveToFirst has a row
			// to land on.
			cursor = database.rawQuery("select count(*) total from LOCAIS", null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getInt(cursor.getColumnIndex("total")) > 0) {
					exists = true;
				}
			}
			return exists;
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean existsEmpregados() throws Exception {
		Cursor cursor = null;
		try {
			boolean exists = false;
			cursor = database.rawQuery("select count(*) total from EMPREGADOS", null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getInt(cursor.getColumnIndex("total")) > 0) {
					exists = true;
				}
			}
			return exists;
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps a local ID to its synced ID_LOCAL, returning 0 when not found; the early return still
	 * passes through finally, so the cursor is closed.
	 */
	public long getLocalByID(int id) throws Exception {

		Cursor cursor = null;
		long local = 0;
		try {
			cursor = database.query("LOCAIS", new String[] { "ID_LOCAL" }, "ID" + "=" + id, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return local;
			}
			local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return local;
	}

	/**
	 * Searches by ID_LOCAL and returns that same value, so it works as an existence check: the
	 * input when found, 0 otherwise.
	 */
	public long getLocalByID2(int id_local) throws Exception {
		Cursor cursor = null;
		long local = 0;
		try {
			cursor = database.query("LOCAIS", new String[] { "ID_LOCAL" }, "ID_LOCAL" + "=" + id_local, null, null,
					null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return local;
			}
			local = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return local;
	}

	/**
	 * The parameter is matched against ID_EMPREGADO, the synced ID, not the local ID column; the
	 * result has no id or cpf set, and null means not found.
	 */
	public EmployeeVO getEmployeeByID(int id) throws Exception {

		Cursor cursor = null;
		EmployeeVO vo = null;
		try {

			cursor = database.query("EMPREGADOS",
					new String[] { "ID_EMPREGADO", "NOME", "USE_QTDE",
							"QTDE_MARCACOES", "HR_ENTRADA", "HR_ALMOCO", "HR_RETORNO", "HR_SAIDA",
							"TOLERANCIA", "ENTRADA_DIF_SEMANA", "ENTRADA_DIF_HORA", "SAIDA_DIF_SEMANA",
							"SAIDA_DIF_HORA" },
					"ID_EMPREGADO" + "=" + id, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {

					vo = new EmployeeVO();

					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.name = cursor.getString(cursor.getColumnIndex("NOME"));
					vo.useQtde = cursor.getInt(cursor.getColumnIndex("USE_QTDE"));
					vo.qtdeMarcacoes = cursor.getInt(cursor.getColumnIndex("QTDE_MARCACOES"));
					vo.hrEntrada = cursor.getString(cursor.getColumnIndex("HR_ENTRADA"));
					vo.hrAlmoco = cursor.getString(cursor.getColumnIndex("HR_ALMOCO"));
					vo.hrRetorno = cursor.getString(cursor.getColumnIndex("HR_RETORNO"));
					vo.hrSaida = cursor.getString(cursor.getColumnIndex("HR_SAIDA"));
					vo.tolerancia = cursor.getInt(cursor.getColumnIndex("TOLERANCIA"));
					vo.entradaDifSemana = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_SEMANA"));
					vo.entradaDifHora = cursor.getString(cursor.getColumnIndex("ENTRADA_DIF_HORA"));
					vo.saidaDifSemana = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_SEMANA"));
					vo.saidaDifHora = cursor.getString(cursor.getColumnIndex("SAIDA_DIF_HORA"));
					break;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	/**
	 * Replaces the whole blocked set; a null or empty list simply leaves EMP_BLOQUEADO empty.
	 */
	public void updateEmployeeBloqueado(List<String> lista) throws Exception {
		try {
			database.delete("EMP_BLOQUEADO", null, null);
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'EMP_BLOQUEADO'");

			if (lista != null && !lista.isEmpty()) {
				for (int i = 0; i < lista.size(); i++) {
					ContentValues cv = new ContentValues();
					cv.put("ID_EMPREGADO", String.valueOf(lista.get(i)));
					database.insert("EMP_BLOQUEADO", null, cv);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	// ================================================================================

	public void savePonto(MarksVO vo) throws Exception {
		// Stores the mark unsent, then advances the employee's row in ULT_PONTOS. The two writes
		// share no transaction, so if the counter update fails, the mark is already saved when the
		// exception propagates.
		try {

			ContentValues cv = new ContentValues();
			cv.put("ID_LOCAL", vo.id_workplace);
			cv.put("ID_EMPREGADO", vo.id_employee);
			cv.put("ID_EMPREGADOR", vo.id_employer);
			cv.put("HORA_MIN", vo.hourMinutes);
			cv.put("DIA_PONTO", vo.dayMark);
			cv.put("MES_PONTO", vo.monthMark);
			cv.put("CODIGO_CEL", vo.codeMobile);
			cv.put("DH_PONTO", vo.dh_mark);
			cv.put("DH_PONTO_CEL", vo.dh_mark_cel);
			cv.put("DH_MANUAL", vo.dh_manual);
			cv.put("LATITUDE", vo.latitude);
			cv.put("LONGITUDE", vo.longitude);
			cv.put("TIME", vo.timeGPS);
			cv.put("FLG_ENVIADO", 0);
			cv.put("FLG_PARADA", vo.parada);
			cv.put("NUM_ATENDIMENTO", vo.numeroAtendimento);
			cv.put("INFO_DH", vo.infoDH);
			cv.put("INFO_GPS", vo.typeGPS);
			cv.put("OFFLINE", vo.offline);
			cv.put("NOTA_SUBS", vo.notaSubs);
			
			// An empty string instead of null keeps the serialized output from carrying the text
			// "null" in the photo field.
			if (vo.photo != null && vo.photo.length() > 0) {
				cv.put("PHOTO", vo.photo);
			} else {
				cv.put("PHOTO", "");
			}
			
			cv.put("ID_ETAPA", vo.id_etapa);
			cv.put("JUSTIFICATIVA", vo.justificativa);

			database.insert("PONTO", null, cv);

			// The returned object's id is at most 0 when the employee has no ULT_PONTOS row, which
			// selects the insert path.
			LastMarkEmployeeVO ultPonto = getUltPontoByEmployee(vo.id_employee);
			if (ultPonto.id <= 0) {
				saveUltPonto(vo);
			} else {
				// The counter restarts when the cycle is full or the date changed, and
				// updateUltPonto adds one. Example: qtdeMarcacoes 4, stored count 4, same day:
				// reset to 0, becomes 1, PONTO1 is overwritten and the other slots cleared. A new
				// day with count 2 also becomes 1. Otherwise 2 becomes 3 and fills PONTO3.
				if (ultPonto.quantityMarkings == vo.qtdeMarcacoes || ultPonto.day != vo.dayMark
						|| ultPonto.month != vo.monthMark) {
					ultPonto.quantityMarkings = 0;
				}
				updateUltPonto(ultPonto, vo);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	public SentPontosVO loadPontosToSend() throws Exception {

		StringBuffer sb = new StringBuffer();
		SentPontosVO vo = new SentPontosVO();
		Cursor cursor = null;

		try {
			// The seven-argument query has no limit parameter, so LIMIT is appended to the ORDER
			// BY text. This fetches the four oldest unsent marks by ID.
			cursor = database.query("PONTO",
					new String[] { "ID", "ID_LOCAL", "ID_EMPREGADO", "ID_EMPREGADOR",
							"CODIGO_CEL", "DH_PONTO", "DH_PONTO_CEL", "DH_MANUAL", "LATITUDE",
							"LONGITUDE", "TIME", "FLG_PARADA", "NUM_ATENDIMENTO", "INFO_DH", "INFO_GPS", "OFFLINE",
							"NOTA_SUBS", "PHOTO", "ID_ETAPA", "JUSTIFICATIVA" },
					"FLG_ENVIADO= 0 ", null, null, null, "ID" + " LIMIT 4 OFFSET 0 ");

			if (cursor != null) {

				while (cursor.moveToNext()) {
					MarksVO markVO = new MarksVO();

					markVO.id = cursor.getInt(cursor.getColumnIndex("ID"));
					markVO.id_workplace = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					markVO.id_employer = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADOR"));
					markVO.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					markVO.codeMobile = cursor.getString(cursor.getColumnIndex("CODIGO_CEL"));
					markVO.dh_mark = cursor.getString(cursor.getColumnIndex("DH_PONTO"));
					markVO.dh_mark_cel = cursor.getString(cursor.getColumnIndex("DH_PONTO_CEL"));
					markVO.dh_manual = cursor.getString(cursor.getColumnIndex("DH_MANUAL"));
					markVO.latitude = cursor.getString(cursor.getColumnIndex("LATITUDE"));
					markVO.longitude = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
					markVO.timeGPS = cursor.getString(cursor.getColumnIndex("TIME"));
					markVO.parada = cursor.getInt(cursor.getColumnIndex("FLG_PARADA"));
					markVO.numeroAtendimento = cursor.getString(cursor.getColumnIndex("NUM_ATENDIMENTO"));
					markVO.infoDH = cursor.getString(cursor.getColumnIndex("INFO_DH"));
					markVO.typeGPS = cursor.getString(cursor.getColumnIndex("INFO_GPS"));
					markVO.offline = cursor.getInt(cursor.getColumnIndex("OFFLINE"));
					markVO.notaSubs = cursor.getString(cursor.getColumnIndex("NOTA_SUBS"));
					markVO.photo = cursor.getString(cursor.getColumnIndex("PHOTO"));
					markVO.id_etapa = cursor.getInt(cursor.getColumnIndex("ID_ETAPA"));
					markVO.justificativa = cursor.getString(cursor.getColumnIndex("JUSTIFICATIVA"));

					// Only this field is normalised; other null strings are appended by
					// StringBuffer as the text "null".
					if (markVO.dh_mark_cel == null) {
						markVO.dh_mark_cel = "";
					}

					// Nineteen fields per record in this order: workplace, employer, employee,
					// device code, DH_PONTO, DH_MANUAL, latitude, longitude, GPS time, stop flag,
					// service number, INFO_DH, INFO_GPS, offline, NOTA_SUBS, photo, DH_PONTO_CEL,
					// stage, justification. Each record ends with '#'.
					sb.append(markVO.id_workplace);
					sb.append("|");
					sb.append(markVO.id_employer);
					sb.append("|");
					sb.append(markVO.id_employee);
					sb.append("|");
					sb.append(markVO.codeMobile);
					sb.append("|");
					sb.append(markVO.dh_mark);
					sb.append("|");
					sb.append(markVO.dh_manual);
					sb.append("|");
					sb.append(markVO.latitude);
					sb.append("|");
					sb.append(markVO.longitude);
					sb.append("|");
					sb.append(markVO.timeGPS);
					sb.append("|");
					sb.append(markVO.parada);
					sb.append("|");
					sb.append(markVO.numeroAtendimento);
					sb.append("|");
					sb.append(markVO.infoDH);
					sb.append("|");
					sb.append(markVO.typeGPS);
					sb.append("|");
					sb.append(markVO.offline);
					sb.append("|");
					sb.append(markVO.notaSubs);
					sb.append("|");
					sb.append(markVO.photo);
					sb.append("|");
					sb.append(markVO.dh_mark_cel);
					sb.append("|");
					sb.append(markVO.id_etapa);
					sb.append("|");
					sb.append(markVO.justificativa);
					sb.append("#");

					// Builds a trailing-comma list that updateSendPontos strips. Example: IDs 5,
					// 6, 9 give "5,6,9," appended to whatever IDS held initially.
					vo.IDS = vo.IDS + markVO.id + ",";
					// DATA is assigned only inside the loop, so with no unsent rows it keeps the
					// value SentPontosVO starts with.
					vo.DATA = sb;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vo;
	}

	/*
	 * Remove as fotos dos pontos salvos.
	 */
	public void removeFotosFromPontosSalvos() throws Exception {
		try {
			// Affects every row, sent or not, so unsent marks transmitted afterwards carry an
			// empty photo field.
			ContentValues cv = new ContentValues();
			cv.put("PHOTO", "");
			database.update("PONTO", cv, null, null);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Serializes every unsent mark with no batch limit, in eighteen fields: no stage ID, and no
	 * local IDs are collected, so nothing here can flag the rows as sent. A null DH_PONTO_CEL
	 * appears as "null".
	 */
	public String loadPontosToSendAll() throws Exception {

		StringBuffer sb = new StringBuffer();

		Cursor cursor = null;
		try {
			cursor = database.query("PONTO",
					new String[] { "ID_LOCAL", "ID_EMPREGADO",
							"ID_EMPREGADOR", "CODIGO_CEL", "DH_PONTO", "DH_PONTO_CEL", "DH_MANUAL",
							"LATITUDE", "LONGITUDE", "TIME", "FLG_PARADA", "NUM_ATENDIMENTO", "INFO_DH", "INFO_GPS", "OFFLINE",
							"NOTA_SUBS", "PHOTO", "JUSTIFICATIVA" },
							"FLG_ENVIADO= 0 ", null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					MarksVO vo = new MarksVO();

					vo.id_workplace = cursor.getInt(cursor.getColumnIndex("ID_LOCAL"));
					vo.id_employer = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADOR"));
					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.codeMobile = cursor.getString(cursor.getColumnIndex("CODIGO_CEL"));
					vo.dh_mark = cursor.getString(cursor.getColumnIndex("DH_PONTO"));
					vo.dh_mark_cel = cursor.getString(cursor.getColumnIndex("DH_PONTO_CEL"));
					vo.dh_manual = cursor.getString(cursor.getColumnIndex("DH_MANUAL"));
					vo.latitude = cursor.getString(cursor.getColumnIndex("LATITUDE"));
					vo.longitude = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
					vo.timeGPS = cursor.getString(cursor.getColumnIndex("TIME"));

					vo.parada = cursor.getInt(cursor.getColumnIndex("FLG_PARADA"));

					vo.numeroAtendimento = cursor.getString(cursor.getColumnIndex("NUM_ATENDIMENTO"));
					vo.infoDH = cursor.getString(cursor.getColumnIndex("INFO_DH"));
					vo.typeGPS = cursor.getString(cursor.getColumnIndex("INFO_GPS"));
					vo.offline = cursor.getInt(cursor.getColumnIndex("OFFLINE"));
					vo.notaSubs = cursor.getString(cursor.getColumnIndex("NOTA_SUBS"));
					vo.photo = cursor.getString(cursor.getColumnIndex("PHOTO"));
					vo.justificativa = cursor.getString(cursor.getColumnIndex("JUSTIFICATIVA"));

					sb.append(vo.id_workplace);
					sb.append("|");
					sb.append(vo.id_employer);
					sb.append("|");
					sb.append(vo.id_employee);
					sb.append("|");
					sb.append(vo.codeMobile);
					sb.append("|");
					sb.append(vo.dh_mark);
					sb.append("|");
					sb.append(vo.dh_manual);
					sb.append("|");
					sb.append(vo.latitude);
					sb.append("|");
					sb.append(vo.longitude);
					sb.append("|");
					sb.append(vo.timeGPS);
					sb.append("|");
					sb.append(vo.parada);
					sb.append("|");
					sb.append(vo.numeroAtendimento);
					sb.append("|");
					sb.append(vo.infoDH);
					sb.append("|");
					sb.append(vo.typeGPS);
					sb.append("|");
					sb.append(vo.offline);
					sb.append("|");
					sb.append(vo.notaSubs);
					sb.append("|");
					sb.append(vo.photo);
					sb.append("|");
					sb.append(vo.dh_mark_cel);
					sb.append("|");
					sb.append(vo.justificativa);
					sb.append("#");
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return sb.toString();
	}

	/**
	 * Groups unsent marks by day, month, workplace name and stage description, ordered by day
	 * before month, so 2 February sorts ahead of 10 January. Example: three unsent marks on day 5,
	 * month 3, at a workplace with no stage produce one block reading Data: 5 de março, Total: 3
	 * and Etapa: null.
	 */
	public String getRelatorioPontos() throws Exception {

		Cursor cursor = null;
		String relatorio = "Todas as marcações já foram enviadas!";

		// substitui os numeros pelo nome do mes
		String month[] = new String[] { "", "janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho",
				"agosto", "setembro", "outubro", "novembro", "dezembro" };

		try {

			String sql = "select ";
			sql += "  count(*) total, ";
			sql += "  p.DIA_PONTO, ";
			sql += "  p.MES_PONTO, ";
			sql += "  l.NOME, ";
			sql += "  e.DESCRICAO";
			sql += " from PONTO p ";
			// Left joins keep marks whose workplace or stage is missing; their NOME or DESCRICAO
			// is null and prints as "null".
			sql += " left outer join LOCAIS l on l.ID_LOCAL = p.ID_LOCAL";
			sql += " left outer join ETAPAS e on e.ID = p.ID_ETAPA";
			sql += " where p.FLG_ENVIADO = 0";
			sql += " group by p.DIA_PONTO,p.MES_PONTO,l.NOME, e.DESCRICAO";
			sql += " order by p.DIA_PONTO,p.MES_PONTO";

			cursor = database.rawQuery(sql, null);

			if (cursor != null) {

				// Cleared so rows can be appended; if the loop adds nothing, the check after it
				// restores the "all sent" message.
				relatorio = "";

				while (cursor.moveToNext()) {
					String total = cursor.getString(0);
					String dia = cursor.getString(1);
					int mes = cursor.getInt(2);
					String local = cursor.getString(3);
					String etapa = cursor.getString(4);
					relatorio += "Local: " + local + "\n" + "Etapa: " + etapa + "\n" + "Data: " + dia + " de "
							+ month[mes] + "\n" + "Total: " + total;
					relatorio += "\n" + "_______________________________";
					relatorio += "\n\n";
				}

				if (relatorio.length() <= 0) {
					relatorio = "Todas as marcações já foram enviadas!";
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return relatorio;
	}

	/**
	 * Expects the trailing-comma list from loadPontosToSend and drops the last character. Example:
	 * "5,6,9," becomes "5,6,9", giving FLG_ENVIADO=0 and ID in (5,6,9). A null or empty string
	 * changes nothing.
	 */
	public void updateSendPontos(String ids) throws Exception {
		try {

			if (!StringUtils.isEmpty(ids)) {
				String str = ids.substring(0, ids.length() - 1);
				ContentValues cv = new ContentValues();
				cv.put("FLG_ENVIADO", 1);
				database.update("PONTO", cv, "FLG_ENVIADO=0 and ID" + " in (" + str + ")", null);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateAllPontosOffline() throws Exception {
		// Sets OFFLINE on every stored mark, sent ones included.
		try {
			ContentValues cv = new ContentValues();
			cv.put("OFFLINE", 1);
			database.update("PONTO", cv, null, null);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Starts true and turns false when there is no unsent row or no cursor; query errors are
	 * rethrown.
	 */
	public boolean existsPontosSEND() throws Exception {

		Cursor cursor = null;
		boolean exist = true;

		try {
			cursor = database.query("PONTO", new String[] { "ID" }, "FLG_ENVIADO= 0 ", null, null, null, null);
			if (cursor != null) {
				if (!cursor.moveToNext()) {
					exist = false;
				}
			} else {
				exist = false;
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return exist;
	}

	public void deletePontos() throws Exception {
		// Removes every mark, sent or unsent, and resets the sequence so the next mark gets ID 1;
		// ULT_PONTOS is left as it was.
		try {
			database.delete("PONTO", null, null);
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'PONTO'");
		} catch (Exception e) {
			throw e;
		}
	}

	// =================================================================================
	private void saveUltPonto(MarksVO mark) throws Exception {
		// Creates the employee's counter row at QTDE 1 with this mark in PONTO1 and the other
		// three slots blank. Failures are rethrown as a new Exception that keeps only the message.
		try {
			ContentValues cv = new ContentValues();
			cv.put("ID_EMPREGADO", mark.id_employee);

			cv.put("QTDE", 1);
			cv.put("DIA", mark.dayMark);
			cv.put("MES", mark.monthMark);
			cv.put("HORA_MIN", mark.hourMinutes);
			cv.put("PONTO1", mark.dh_mark);
			cv.put("PONTO2", "");
			cv.put("PONTO3", "");
			cv.put("PONTO4", "");
			database.insert("ULT_PONTOS", null, cv);
		} catch (Exception e) {
			throw new Exception("Falha ao persistir último ponto " + e.getMessage());
		}
	}

	private void updateUltPonto(LastMarkEmployeeVO vo, MarksVO mark) throws Exception {
		// Increments the passed object in place before writing, so the caller's LastMarkEmployeeVO
		// ends with the new count.
		try {

			vo.quantityMarkings++;
			ContentValues cv = new ContentValues();
			cv.put("QTDE", vo.quantityMarkings);
			cv.put("DIA", mark.dayMark);
			cv.put("MES", mark.monthMark);
			cv.put("HORA_MIN", mark.hourMinutes);
			// Count 1 starts a cycle and blanks slots 2 to 4. Counts above 4, reachable when
			// qtdeMarcacoes exceeds 4, update QTDE, DIA, MES and HORA_MIN but write no slot.
			if (vo.quantityMarkings == 1) {
				cv.put("PONTO1", mark.dh_mark);
				cv.put("PONTO2", "");
				cv.put("PONTO3", "");
				cv.put("PONTO4", "");
			} else if (vo.quantityMarkings == 2) {
				cv.put("PONTO2", mark.dh_mark);
			} else if (vo.quantityMarkings == 3) {
				cv.put("PONTO3", mark.dh_mark);
			} else if (vo.quantityMarkings == 4) {
				cv.put("PONTO4", mark.dh_mark);
			}

			// Updates by the ULT_PONTOS row ID from getUltPontoByEmployee, not by employee ID.
			database.update("ULT_PONTOS", cv, "ID" + "=" + vo.id, null);
		} catch (Exception e) {
			throw new Exception("Falha ao atualizar último ponto " + e.getMessage());
		}
	}

	public void clearUltPonto() throws Exception {
		// Empties every counter and resets the sequence, so the next savePonto for any employee
		// starts a fresh cycle at 1.
		try {
			database.delete("ULT_PONTOS", null, null);
			database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ULT_PONTOS'");
		} catch (Exception e) {
			throw new Exception("Falha limpar último ponto " + e.getMessage());
		}
	}

	/**
	 * Returns a new object even when nothing matches, so callers test id rather than null; with
	 * several rows for one employee, only the first is read.
	 */
	public LastMarkEmployeeVO getUltPontoByEmployee(long idEmployee) throws Exception {

		Cursor cursor = null;
		LastMarkEmployeeVO vo = new LastMarkEmployeeVO();

		try {

			cursor = database.query("ULT_PONTOS",
					new String[] { "ID", "ID_EMPREGADO", "QTDE", "DIA", "MES", "HORA_MIN",
							"PONTO1", "PONTO2", "PONTO3", "PONTO4" },
					"ID_EMPREGADO" + "=" + idEmployee, null, null, null, null);

			if (cursor != null) {

				if (cursor.moveToNext()) {
					cursor.moveToFirst();
					vo.id = cursor.getInt(cursor.getColumnIndex("ID"));
					vo.id_employee = cursor.getInt(cursor.getColumnIndex("ID_EMPREGADO"));
					vo.quantityMarkings = cursor.getInt(cursor.getColumnIndex("QTDE"));
					vo.day = cursor.getInt(cursor.getColumnIndex("DIA"));
					vo.month = cursor.getInt(cursor.getColumnIndex("MES"));
					vo.hourMinutes = cursor.getInt(cursor.getColumnIndex("HORA_MIN"));
					vo.ponto1 = cursor.getString(cursor.getColumnIndex("PONTO1"));
					vo.ponto2 = cursor.getString(cursor.getColumnIndex("PONTO2"));
					vo.ponto3 = cursor.getString(cursor.getColumnIndex("PONTO3"));
					vo.ponto4 = cursor.getString(cursor.getColumnIndex("PONTO4"));
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vo;
	}

	// Clock Mobile
	// ===================================================================================================================
	public void updateClock(ClockVO vo) throws Exception {
		// Upsert for the single clock row: insert when the table is empty, otherwise update every
		// row with a null where clause.
		try {
			ContentValues cv = new ContentValues();
			cv.put("DATE_HOUR", vo.time);
			cv.put("DAY", vo.day);
			cv.put("MONTH", vo.month);
			cv.put("IN_MINUTES", vo.inMinutes);

			if (!existsTimeClock()) {
				database.insert("MOB_CLOCK", null, cv);
			} else {
				database.update("MOB_CLOCK", cv, null, null);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	public void deleteClock() throws Exception {
		// Clears the clock row; the next updateClock then inserts. Failures keep only the message.
		try {
			database.delete("MOB_CLOCK", null, null);
		} catch (Exception e) {
			throw new Exception("Clock DeleteDB " + e.getMessage());
		}
	}

	/**
	 * Returns a new ClockVO in every case; with no stored row, its fields keep their initial
	 * values.
	 */
	public ClockVO getTimeClock() throws Exception {

		Cursor cursor = null;
		ClockVO vo = new ClockVO();
		try {
			cursor = database.query("MOB_CLOCK", new String[] { "DATE_HOUR", "DAY", "MONTH", "IN_MINUTES" },
					null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					vo.time = cursor.getString(cursor.getColumnIndex("DATE_HOUR"));
					vo.day = cursor.getInt(cursor.getColumnIndex("DAY"));
					vo.month = cursor.getInt(cursor.getColumnIndex("MONTH"));
					vo.inMinutes = cursor.getInt(cursor.getColumnIndex("IN_MINUTES"));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vo;
	}

	public boolean existsTimeClock() throws Exception {
		Cursor cursor = null;

		boolean exists = false;
		try {

			// Counting rows lets updateClock choose between insert and update; count(*) yields one
			// row even on an empty table.
			cursor = database.rawQuery("select count(*) total from MOB_CLOCK", null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getInt(cursor.getColumnIndex("total")) > 0) {
					exists = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}
}
