/*
 * Defines the app's SQLite schema as strings: table and column names, the CREATE TABLE statements
 * built from them, and ALTER TABLE ADD COLUMN statements that each add one column to a table
 * created earlier. Each CREATE statement already lists every column that the ALTER statements add
 * to its table, so an ALTER must run only against a table that predates that column. SQLite
 * rejects a duplicate column name, so running it on a table from the current CREATE fails. All
 * members are public final instance fields, read through a DBConstantes object, and each SQL
 * string is concatenated from name fields declared above it. Renaming a name field therefore
 * changes every statement that uses it. One default value comes from a call to Functions.encrypt,
 * so that string is computed when an instance is constructed rather than being a compile-time
 * constant like the rest.
 */
package br.com.dorvotia.mobponto.dao;

import br.com.dorvotia.mobponto.util.Functions;

/**
 * Declares fields only, with no constructor or methods. Every SQL string depends on the name
 * fields above it, so any new column needs its name field declared first, then added to the
 * matching CREATE string and given its own ALTER string for tables that already exist.
 */
public class DBConstantes {

	public final String DB_NAME = "MOBPONTODB";
	/**
	 * Only stored here: nothing in this class compares it with the numbers in the _V suffixes of
	 * the ALTER field names, so those suffixes are labels and not values of this field.
	 */
	public final int DATABASE_VERSION = 27;
	
	/**
	 * Column names below are not unique across tables: QTDE_MARCACOES and SENHA_PONTO also name
	 * columns of EMPREGADOS, so SQL that joins the two tables must qualify them with the table
	 * name.
	 */
	public final String TB_CONFIG = "CONFIGURACAO";
	public final String TB_CONFIG_CODE = "CODE";
	public final String TB_CONFIG_USER = "USER";
	public final String TB_CONFIG_CODIGO_VALID = "CODE_VALID";
	public final String TB_CONFIG_LIST_CPF = "LIST_CPF";
	public final String TB_CONFIG_TP_CLIENTE = "TIPO_CLIENTE";
	public final String TB_CONFIG_NEW_WS = "URL_WS";
	public final String TB_CONFIG_NEW_WS_SYNC = "URL_WS_SYNC";
	public final String TB_CONFIG_PASSWORD = "PASSWORD";
	public final String TB_CONFIG_F_ACCESS = "FIRST_ACCESS";
	public final String TB_CONFIG_USE_LOGO = "USE_LOGO";
	public final String TB_CONFIG_QTDE_MARCACOES = "QTDE_MARCACOES";
	public final String TB_CONFIG_USE_NET_LOCATION = "USE_NET_LOCATION";
	public final String TB_CONFIG_TIME_OUT_GPS = "TIME_OUT_GPS";
	public final String TB_CONFIG_TEMPO_MARCACOES = "TEMPO_MARCACOES";
	public final String TB_CONFIG_USE_DESCANCO = "USE_DESCANCO";
	public final String TB_CONFIG_USE_ATENDIMENTO = "USE_ATENDIMENTO";
	public final String TB_CONFIG_ATEND_OBRIGATORIO = "ATEND_OBRIGATORIO";
	public final String TB_CONFIG_IS_REVENDA = "IS_REVENDA";
	public final String TB_CONFIG_FULLSCREEN = "FULLSCREEN";
	public final String TB_CONFIG_USE_GPS = "USE_GPS";
	public final String TB_CONFIG_MULT_LEITURA = "MULTI_LEITURA";
	public final String TB_CONFIG_TIME_ZONE = "TIMEZONE";
	public final String TB_CONFIG_TIME_ZONE_UF = "TIMEZONE_UF";
	public final String TB_CONFIG_SPY_MODULE = "SPY_MODULE";
	public final String TB_CONFIG_SENHA_PONTO = "SENHA_PONTO";
	public final String TB_CONFIG_USE_SUBSTITUTO = "USE_SUBSTITUTO";
	public final String TB_CONFIG_SYNC_DATA_HORA = "SYNC_DATA_HORA";
	public final String TB_CONFIG_SOL_DH_MANUAL = "SOL_DH_MANUAL";
	public final String TB_CONFIG_ATIVAR_GPS_OBRIGATORIO = "ATIVAR_GPS_OBRIGATORIO";
	public final String TB_CONFIG_TAKE_PHOTO = "TAKE_PHOTO";
	public final String TB_CONFIG_USE_ETAPA = "USE_ETAPA";
	public final String TB_CONFIG_MASTER_PASS = "MASTER_PASS";
	public final String TB_CONFIG_USE_FRONT_CAM = "USE_FRONT_CAM";
	public final String TB_CONFIG_ATIVAR_GPS_OBRIGATORIO_MOBILE = "ATIVAR_GPS_OBRIGATORIO_MOBILE";
	public final String TB_CONFIG_LIST_CPF_MOBILE = "LIST_CPF_MOBILE";
	public final String TB_CONFIG_USE_FRONT_CAM_MOBILE = "USE_FRONT_CAM_MOBILE";
	public final String TB_CONFIG_SYNC_DH_FIM = "SYNC_DH_FIM";
	public final String TB_CONFIG_LOCAL_FICTICIO = "LOCAL_FICTICIO";
	public final String TB_CONFIG_QRCODE_LOCAL = "QRCODE_LOCAL";
	public final String TB_CONFIG_JUSTIFICAR = "JUSTIFICAR";
	public final String TB_CONFIG_TIME_SYNC = "TIME_SYNC";
	
	/**
	 * ID here is the local autoincrement key, while ID_EMPREGADO is a separate plain column. ID,
	 * ID_EMPREGADO and NOME recur as column names in other tables below.
	 */
	public final String TB_EMPREGADO = "EMPREGADOS";
	public final String TB_EMPREGADO_ID = "ID";
	public final String TB_EMPREGADO_ID_EMPREGADO = "ID_EMPREGADO";
	public final String TB_EMPREGADO_NOME = "NOME";
	public final String TB_EMPREGADO_CRACHA = "CRACHA";
	public final String TB_EMPREGADO_CPF = "CPF";
	public final String TB_EMPREGADO_SENHA_PONTO = "SENHA_PONTO";
	public final String TB_EMPREGADO_USE_QTDE = "USE_QTDE";
	public final String TB_EMPREGADO_QTDE_MARCACOES = "QTDE_MARCACOES";
	public final String TB_EMPREGADO_HR_ENTRADA = "HR_ENTRADA";
	public final String TB_EMPREGADO_HR_ALMOCO = "HR_ALMOCO";
	public final String TB_EMPREGADO_HR_RETORNO = "HR_RETORNO";
	public final String TB_EMPREGADO_HR_SAIDA = "HR_SAIDA";
	public final String TB_EMPREGADO_ENTRADA_DIF_SEMANA = "ENTRADA_DIF_SEMANA";
	public final String TB_EMPREGADO_ENTRADA_DIF_HORA = "ENTRADA_DIF_HORA";
	public final String TB_EMPREGADO_SAIDA_DIF_SEMANA = "SAIDA_DIF_SEMANA";
	public final String TB_EMPREGADO_SAIDA_DIF_HORA = "SAIDA_DIF_HORA";
	public final String TB_EMPREGADO_TOLERANCIA = "TOLERANCIA";
	
	public final String TB_BLOQ_EMP = "EMP_BLOQUEADO";
	public final String TB_BLOQ_EMP_ID = "ID";
	public final String TB_BLOQ_EMP_ID_EMPREGADO = "ID_EMPREGADO";
	
	public final String TB_LOCAIS = "LOCAIS";
	public final String TB_LOCAIS_ID = "ID";
	public final String TB_LOCAIS_ID_LOCAL = "ID_LOCAL";
	public final String TB_LOCAIS_NOME = "NOME";
	public final String TB_LOCAIS_EMPREGADO = "EMPREGADO";
	
	public final String TB_ULT_LOCAL = "ULT_LOCAL";	
	public final String TB_ULT_LOCAL_ID = "ID";
	public final String TB_ULT_LOCAL_ID_LOCAL = "ID_LOCAL";
	public final String TB_ULT_LOCAL_NOME = "NOME";
	
	/**
	 * Each row stores its date and time pieces in several forms: integer HORA_MIN, DIA_PONTO and
	 * MES_PONTO, plus text DH_PONTO, DH_PONTO_CEL, DH_MANUAL and TIME. FLG_ENVIADO, FLG_PARADA and
	 * OFFLINE are declared INTEGER, and the ALTER for FLG_PARADA fills 0 on existing rows.
	 */
	public final String TB_PONTO = "PONTO";
	public final String TB_PONTO_ID = "ID";
	public final String TB_PONTO_ID_LOCAL = "ID_LOCAL";
	public final String TB_PONTO_ID_EMPREGADO = "ID_EMPREGADO";
	public final String TB_PONTO_ID_EMPREGADOR = "ID_EMPREGADOR";
	public final String TB_PONTO_HORAMIN = "HORA_MIN";
	public final String TB_PONTO_DIA = "DIA_PONTO";
	public final String TB_PONTO_MES = "MES_PONTO";
	public final String TB_PONTO_CODMOBILE = "CODIGO_CEL";
	public final String TB_PONTO_DH = "DH_PONTO";
	public final String TB_PONTO_DH_CEL = "DH_PONTO_CEL";
	public final String TB_PONTO_DH_MANUAL = "DH_MANUAL";
	public final String TB_PONTO_LAT = "LATITUDE";
	public final String TB_PONTO_LONG = "LONGITUDE";
	public final String TB_PONTO_TIME = "TIME";
	public final String TB_PONTO_ENVIADO = "FLG_ENVIADO";	
	public final String TB_PONTO_PARADA = "FLG_PARADA";
	public final String TB_PONTO_ATENDIMENTO = "NUM_ATENDIMENTO";
	public final String TB_PONTO_INFODH = "INFO_DH";
	public final String TB_PONTO_INFOGPS = "INFO_GPS";
	public final String TB_PONTO_OFFLINE = "OFFLINE";
	public final String TB_PONTO_NOTA_SUBS = "NOTA_SUBS";
	public final String TB_PONTO_PHOTO = "PHOTO";
	public final String TB_PONTO_ID_ETAPA = "ID_ETAPA";
	public final String TB_PONTO_JUSTIFICATIVA = "JUSTIFICATIVA";
	
	/**
	 * Holds four fixed text slots, PONTO1 to PONTO4, plus a QTDE count. The hour column reuses the
	 * string HORA_MIN, the same column name as in PONTO.
	 */
	public final String TB_ULT_PONTO = "ULT_PONTOS";
	public final String TB_ULT_PONTO_ID = "ID";
	public final String TB_ULT_PONTO_ID_EMPREGADO = "ID_EMPREGADO";
	public final String TB_ULT_PONTO_QTDE = "QTDE";
	public final String TB_ULT_PONTO_DIA = "DIA";
	public final String TB_ULT_PONTO_MES = "MES";
	public final String TB_ULT_PONTO_HORA = "HORA_MIN";
	public final String TB_ULT_PONTO_PONTO1 = "PONTO1";
	public final String TB_ULT_PONTO_PONTO2 = "PONTO2";
	public final String TB_ULT_PONTO_PONTO3 = "PONTO3";
	public final String TB_ULT_PONTO_PONTO4 = "PONTO4";
	
	public final String TB_LOGOMARCA = "LOGOMARCA";
	public final String TB_LOGOMARCA_LOGO = "LOGO";

	public final String TB_ETAPAS = "ETAPAS";
	public final String TB_ETAPAS_ID = "ID";
	public final String TB_ETAPAS_ID_LOCAL = "ID_LOCAL";
	public final String TB_ETAPAS_CODIGO = "CODIGO";
	public final String TB_ETAPAS_DESCRICAO = "DESCRICAO";
	
	public final String TB_HORARIOS = "HORARIOS";
	public final String TB_HORARIOS_ID_EMPREGADO = "ID_EMPREGADO";
	public final String TB_HORARIOS_DIA_SEMANA = "DIA_SEMANA";
	public final String TB_HORARIOS_HORARIO = "HORARIO";	
	
	/**
	 * This table has no ID column and no key, so nothing at the schema level stops several rows
	 * from coexisting; DATE_HOUR is text while DAY, MONTH and IN_MINUTES are integers.
	 */
	public final String TB_CLOCK = "MOB_CLOCK";
	public final String TB_CLOCK_DATE_HOUR = "DATE_HOUR";
	public final String TB_CLOCK_DAY = "DAY";
	public final String TB_CLOCK_MONTH = "MONTH";	
	public final String TB_CLOCK_IN_MINUTES = "IN_MINUTES";
	
	//criacao de tabelas
	public final String CREATE_TB_MOB_CLOCK = "CREATE TABLE " + TB_CLOCK + 
													"(" + TB_CLOCK_DATE_HOUR + " TEXT," + TB_CLOCK_DAY + " INTEGER," +
													TB_CLOCK_MONTH + " INTEGER," + TB_CLOCK_IN_MINUTES + " INTEGER" +
												");";
	
	/**
	 * No primary key is declared. Columns up to USE_FRONT_CAM carry no DEFAULT here, so an insert
	 * that omits one stores NULL on a freshly created table. On an upgraded table the matching
	 * ALTER's default applies both to old rows and to later inserts. For example, QTDE_MARCACOES
	 * reads NULL on a new table but 4 on an upgraded one. Only the last eight columns declare
	 * defaults here, and each equals its ALTER's default, for example TIME_SYNC 1800 in both.
	 */
	public final String CREATE_TB_CONFIG = "CREATE TABLE " + TB_CONFIG + 
												"(" + TB_CONFIG_CODE + " TEXT,"
													+ TB_CONFIG_USER + " TEXT,"
													+ TB_CONFIG_CODIGO_VALID + " INTEGER,"
													+ TB_CONFIG_LIST_CPF + " INTEGER,"
													+ TB_CONFIG_TP_CLIENTE + " INTEGER,"
													+ TB_CONFIG_NEW_WS + " TEXT,"
													+ TB_CONFIG_NEW_WS_SYNC + " INTEGER,"
													+ TB_CONFIG_F_ACCESS + " INTEGER,"
													+ TB_CONFIG_USE_LOGO + " INTEGER,"
													+ TB_CONFIG_PASSWORD + " TEXT,"
													+ TB_CONFIG_QTDE_MARCACOES + " INTEGER,"
													+ TB_CONFIG_USE_NET_LOCATION + " INTEGER,"
													+ TB_CONFIG_TIME_OUT_GPS + " INTEGER,"
													+ TB_CONFIG_TEMPO_MARCACOES + " INTEGER,"
													+ TB_CONFIG_USE_DESCANCO + " INTEGER,"
													+ TB_CONFIG_USE_ATENDIMENTO + " INTEGER,"
													+ TB_CONFIG_ATEND_OBRIGATORIO + " INTEGER,"
													+ TB_CONFIG_IS_REVENDA + " INTEGER,"
													+ TB_CONFIG_FULLSCREEN + " INTEGER,"
													+ TB_CONFIG_USE_GPS + " INTEGER,"
													+ TB_CONFIG_MULT_LEITURA + " INTEGER,"
													+ TB_CONFIG_TIME_ZONE + " TEXT,"
													+ TB_CONFIG_TIME_ZONE_UF + " TEXT,"
													+ TB_CONFIG_SPY_MODULE + " TEXT,"
													+ TB_CONFIG_SENHA_PONTO + " TEXT,"
													+ TB_CONFIG_USE_SUBSTITUTO + " INTEGER,"
													+ TB_CONFIG_SYNC_DATA_HORA+ " INTEGER,"
													+ TB_CONFIG_SOL_DH_MANUAL + " INTEGER, "
													+ TB_CONFIG_ATIVAR_GPS_OBRIGATORIO + " INTEGER,"
													+ TB_CONFIG_TAKE_PHOTO + " INTEGER,"
													+ TB_CONFIG_USE_ETAPA + " INTEGER,"
													+ TB_CONFIG_MASTER_PASS + " TEXT,"
													+ TB_CONFIG_USE_FRONT_CAM + " INTEGER,"
													+ TB_CONFIG_ATIVAR_GPS_OBRIGATORIO_MOBILE + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_LIST_CPF_MOBILE + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_USE_FRONT_CAM_MOBILE + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_SYNC_DH_FIM + " INTEGER DEFAULT 0,"													
													+ TB_CONFIG_LOCAL_FICTICIO + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_QRCODE_LOCAL + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_JUSTIFICAR + " INTEGER DEFAULT 0,"
													+ TB_CONFIG_TIME_SYNC + " INTEGER DEFAULT 1800"
													+ ");";
	
	/**
	 * ID_EMPREGADO has no UNIQUE constraint, so the same employee id can be stored in several
	 * rows, each with its own autoincrement ID. TOLERANCIA defaults to 10 here and in its ALTER,
	 * while the other columns have no default, so omitted values are NULL. The column order here
	 * differs from the field order above, for example CPF before CRACHA.
	 */
	public final String CREATE_TB_EMPREGADO = "CREATE TABLE " + TB_EMPREGADO +
												"(" + TB_EMPREGADO_ID + " INTEGER primary key autoincrement,"
													+ TB_EMPREGADO_ID_EMPREGADO + " INTEGER,"
													+ TB_EMPREGADO_NOME + " TEXT,"
													+ TB_EMPREGADO_CPF + " TEXT,"
													+ TB_EMPREGADO_CRACHA + " TEXT,"
													+ TB_EMPREGADO_SENHA_PONTO + " TEXT,"
													+ TB_EMPREGADO_USE_QTDE + " INTEGER,"
													+ TB_EMPREGADO_QTDE_MARCACOES + " INTEGER,"
													+ TB_EMPREGADO_HR_ENTRADA + " TEXT,"
													+ TB_EMPREGADO_HR_ALMOCO + " TEXT,"
													+ TB_EMPREGADO_HR_RETORNO + " TEXT,"
													+ TB_EMPREGADO_HR_SAIDA + " TEXT,"
													+ TB_EMPREGADO_TOLERANCIA + " INTEGER DEFAULT 10,"
													+ TB_EMPREGADO_ENTRADA_DIF_SEMANA + " TEXT,"
													+ TB_EMPREGADO_ENTRADA_DIF_HORA + " TEXT,"
													+ TB_EMPREGADO_SAIDA_DIF_SEMANA + ","
													+ TB_EMPREGADO_SAIDA_DIF_HORA + " TEXT"
													+ ");";

	/**
	 * A single TEXT column with no key; nothing in the schema limits the table to one row.
	 */
	public final String CREATE_TB_LOGOMARCA = "CREATE TABLE " + TB_LOGOMARCA +
												"(" + TB_LOGOMARCA_LOGO + " TEXT" + 
												");";
	
	/**
	 * ID_EMPREGADO carries no UNIQUE constraint, so inserting the same employee twice leaves two
	 * rows, each with its own autoincrement ID.
	 */
	public final String CREATE_TB_BLOQ_EMPREGADO = "CREATE TABLE " + TB_BLOQ_EMP +
												"(" + TB_BLOQ_EMP_ID + " INTEGER primary key autoincrement,"
													+ TB_BLOQ_EMP_ID_EMPREGADO + " INTEGER" + 
												");";
	
	/**
	 * EMPREGADO is stored as TEXT, unlike the INTEGER employee ids of other tables. The ALTER that
	 * adds it fills an empty string on old rows, while this CREATE gives no default.
	 */
	public final String CREATE_TB_LOCAIS = "CREATE TABLE " + TB_LOCAIS +
												"(" + TB_LOCAIS_ID + " INTEGER primary key autoincrement,"
													+ TB_LOCAIS_ID_LOCAL + " INTEGER,"
													+ TB_LOCAIS_NOME + " TEXT,"
													+ TB_LOCAIS_EMPREGADO + " TEXT"
													+ ");";
	
	public final String CREATE_TB_ULT_LOCAL = "CREATE TABLE " + TB_ULT_LOCAL +
												"(" + TB_ULT_LOCAL_ID + " INTEGER primary key autoincrement,"
													+ TB_ULT_LOCAL_ID_LOCAL + " INTEGER,"
													+ TB_ULT_LOCAL_NOME + " TEXT"
													+ ");";
	
	/**
	 * Every column after ID has no DEFAULT here. On an upgraded table, the ALTER statements supply
	 * 0 for FLG_PARADA and ID_ETAPA and an empty string for NUM_ATENDIMENTO, INFO_DH, INFO_GPS and
	 * DH_PONTO_CEL, so the same omitted value can read differently depending on how the table was
	 * made.
	 */
	public final String CREATE_TB_PONTO = "CREATE TABLE " + TB_PONTO +
												"(" + TB_PONTO_ID + " INTEGER primary key autoincrement,"
													+ TB_PONTO_ID_LOCAL + " INTEGER,"
													+ TB_PONTO_ID_EMPREGADO + " INTEGER,"
													+ TB_PONTO_ID_EMPREGADOR + " INTEGER,"
													+ TB_PONTO_HORAMIN + " INTEGER,"
													+ TB_PONTO_DIA + " INTEGER,"
													+ TB_PONTO_MES + " INTEGER,"
													+ TB_PONTO_CODMOBILE + " TEXT,"
													+ TB_PONTO_DH + " TEXT,"
													+ TB_PONTO_DH_CEL + " TEXT,"
													+ TB_PONTO_DH_MANUAL + " TEXT,"
													+ TB_PONTO_LAT + " TEXT,"
													+ TB_PONTO_LONG + " TEXT,"
													+ TB_PONTO_TIME + " TEXT,"
													+ TB_PONTO_ENVIADO + " INTEGER,"
													+ TB_PONTO_PARADA + " INTEGER,"
													+ TB_PONTO_ATENDIMENTO + " TEXT,"
													+ TB_PONTO_INFODH + " TEXT,"
													+ TB_PONTO_INFOGPS + " TEXT,"
													+ TB_PONTO_OFFLINE + " INTEGER,"
													+ TB_PONTO_NOTA_SUBS + " TEXT,"
													+ TB_PONTO_PHOTO + " TEXT,"
													+ TB_PONTO_ID_ETAPA + " INTEGER,"
													+ TB_PONTO_JUSTIFICATIVA + " TEXT"
													+ ");";
	
	/**
	 * PONTO1 to PONTO4 are TEXT while HORA_MIN, DIA and MES are INTEGER; the four slots are fixed
	 * columns, so a fifth value needs a schema change here and a new ALTER.
	 */
	public final String CREATE_TB_ULT_PONTO = "CREATE TABLE " + TB_ULT_PONTO +
												"(" + TB_ULT_PONTO_ID + " INTEGER primary key autoincrement,"
													+ TB_ULT_PONTO_ID_EMPREGADO + " INTEGER,"
													+ TB_ULT_PONTO_QTDE + " INTEGER,"
													+ TB_ULT_PONTO_DIA + " INTEGER,"
													+ TB_ULT_PONTO_MES + " INTEGER,"
													+ TB_ULT_PONTO_HORA + " INTEGER,"
													+ TB_ULT_PONTO_PONTO1 + " TEXT,"
													+ TB_ULT_PONTO_PONTO2 + " TEXT,"
													+ TB_ULT_PONTO_PONTO3 + " TEXT,"
													+ TB_ULT_PONTO_PONTO4 + " TEXT"
													+ ");";
	
	/**
	 * ID here is a plain INTEGER, not an autoincrement primary key as in most other tables. SQLite
	 * neither assigns it nor rejects duplicates, so the inserted value is kept as given.
	 */
	public final String CREATE_TB_ETAPAS = "CREATE TABLE " + TB_ETAPAS +
											"(" + TB_ETAPAS_ID + " INTEGER,"
												+ TB_ETAPAS_ID_LOCAL + " INTEGER,"
												+ TB_ETAPAS_CODIGO + " TEXT,"
												+ TB_ETAPAS_DESCRICAO + " TEXT" + 
											");";
	
	/**
	 * There is no ID column or key, so the same employee, weekday and time can be stored more than
	 * once. HORARIO is INTEGER here, whereas the HR_ columns of EMPREGADOS are TEXT.
	 */
	public final String CREATE_TB_HORARIOS = "CREATE TABLE " + TB_HORARIOS +
												"(" + TB_HORARIOS_ID_EMPREGADO + " INTEGER,"
													+ TB_HORARIOS_DIA_SEMANA + " INTEGER,"
													+ TB_HORARIOS_HORARIO + " INTEGER" + 
												");";
	
	
	/**
	 * Each ALTER string adds exactly one column, since SQLite's ADD COLUMN takes one. A DEFAULT
	 * clause also fills the rows already present: running this on a PONTO table with five rows
	 * leaves FLG_PARADA at 0 in all five.
	 */
	public final String ADD_DESCANCO_TB_PONTO_V3 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_PARADA + " INTEGER DEFAULT 0; ";
	
	/**
	 * Existing configuration rows get 4 here, while the same column in CREATE_TB_CONFIG has no
	 * default.
	 */
	public final String ADD_QTDEMARCACOES_TB_CONFIG_V3 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_QTDE_MARCACOES + " INTEGER DEFAULT 4; ";
	
	/**
	 * Defaults to 1, so upgraded rows start with this flag on, while the same column in
	 * CREATE_TB_CONFIG has no default and reads NULL when omitted.
	 */
	public final String ADD_NETLOCATION_TB_CONFIG_V3 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_NET_LOCATION + " INTEGER DEFAULT 1; ";
	
	/**
	 * Upgraded rows receive 120; the unit is not set anywhere in this class.
	 */
	public final String ADD_TIMEOUT_TB_CONFIG_V3 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TIME_OUT_GPS + " INTEGER DEFAULT 120; ";
	
	public final String ADD_TEMPOMARCACOES_TB_CONFIG_V3 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TEMPO_MARCACOES + " INTEGER DEFAULT 5; ";
	
	public final String ADD_DESCANCO_TB_CONFIG_V3 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_DESCANCO + " INTEGER DEFAULT 0; ";
	
	/**
	 * The default is an empty string literal, so rows already present hold a non-NULL value after
	 * the upgrade.
	 */
	public final String ADD_ATENDIMENTO_TB_PONTO_V4 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_ATENDIMENTO + " TEXT DEFAULT ''; ";
	
	public final String ADD_USE_ATENDIMENTO_TB_CONFIG_V4 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_ATENDIMENTO + " INTEGER DEFAULT 0; ";
	
	public final String ADD_ATEND_OBRIGATORIO_TB_CONFIG_V4 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_ATEND_OBRIGATORIO + " INTEGER DEFAULT 0; ";
	
	/**
	 * CRACHA gets an empty string on existing employee rows. In CREATE_TB_EMPREGADO it has no
	 * default, so new rows that omit it store NULL.
	 */
	public final String ADD_CRACHA_TB_EMPREGADO_V4 = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_CRACHA + " TEXT DEFAULT ''; ";
	
	
	public final String ADD_REVENDA_TB_CONFIG_V5 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_IS_REVENDA + " INTEGER DEFAULT 0; ";

	
	public final String ADD_INFODH_TB_PONTO_V6 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_INFODH + " TEXT DEFAULT ''; ";

	
	public final String ADD_FULLSCREEN_TB_CONFIG_V9 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_FULLSCREEN + " INTEGER DEFAULT 0; ";

	
	public final String ADD_INFOGPS_TB_PONTO_V9 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_INFOGPS + " TEXT DEFAULT ''; ";

	
	/**
	 * With no DEFAULT clause, every existing PONTO row gets NULL in OFFLINE after this runs, not
	 * 0.
	 */
	public final String ADD_OFFLINE_TB_PONTO_V9 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_OFFLINE + " INTEGER; ";


	/**
	 * Defaults to 1, so upgraded configurations start with this flag on.
	 */
	public final String ADD_CONFIG_USE_GPS_V111 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_GPS + " INTEGER DEFAULT 1; ";

	
	public final String ADD_CONFIG_MULT_LEITURA_V111 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_MULT_LEITURA + " INTEGER DEFAULT 0; ";	

	
	/**
	 * The time zone and its UF companion below both default to an empty string on existing rows.
	 */
	public final String ADD_CONFIG_TIME_ZONE_V116 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TIME_ZONE + " TEXT DEFAULT ''; ";

	
	public final String ADD_CONFIG_TIME_ZONE_UF_V116 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TIME_ZONE_UF + " TEXT DEFAULT ''; ";
	
	
	/**
	 * Unlike the INTEGER flags around it, this column is TEXT and defaults to the one-letter
	 * string 'N'.
	 */
	public final String ADD_CONFIG_MODULE_SPY_V117 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_SPY_MODULE + " TEXT DEFAULT 'N'; ";

	
	/**
	 * The default is the text '0', not the integer 0, because the column is declared TEXT.
	 */
	public final String ADD_CONFIG_SENHA_PONTO_V118 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_SENHA_PONTO + " TEXT DEFAULT '0'; ";
	
	/**
	 * Same column name as the configuration's SENHA_PONTO, but here existing employee rows get an
	 * empty string rather than '0'.
	 */
	public final String ADD_EMPREGADO_SENHA_PONTO_V118 = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_SENHA_PONTO + " TEXT DEFAULT ''; ";
	
	
	public final String ADD_CONFIG_USE_SUBSTITUTO_V121 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_SUBSTITUTO + " INTEGER DEFAULT 0; ";
	
	/**
	 * Defaults to 1 for rows already present, unlike USE_SUBSTITUTO above, which defaults to 0.
	 */
	public final String ADD_CONFIG_SYNC_DATA_HORA_V121 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_SYNC_DATA_HORA + " INTEGER DEFAULT 1; ";
	
	/**
	 * No DEFAULT, so existing PONTO rows hold NULL in NOTA_SUBS after the upgrade.
	 */
	public final String ADD_PONTO_NOTA_SUBS_V121 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_NOTA_SUBS + " TEXT; ";

	
	/**
	 * Defaults to 1, so configurations that predate the column start with it on.
	 */
	public final String ADD_CONFIG_ADD_SOL_DH_MANUAL_V127 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_SOL_DH_MANUAL + " INTEGER DEFAULT 1; ";
	
	
	public final String ADD_CONFIG_ADD_ATIVAR_GPS_OBR_V129 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_ATIVAR_GPS_OBRIGATORIO + " INTEGER DEFAULT 0; ";
	
	
	/**
	 * USE_QTDE and QTDE_MARCACOES on EMPREGADOS both start at 0 for existing employees.
	 */
	public final String ADD_USE_QTDE_TB_EMPREGADO_V131 = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_USE_QTDE + " INTEGER DEFAULT 0; ";
	
	public final String ADD_QTDE_MARCACOES_TB_EMPREGADO_V131 = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_QTDE_MARCACOES + " INTEGER DEFAULT 0; ";
	
	/**
	 * PHOTO gets no default, so older PONTO rows hold NULL.
	 */
	public final String ADD_PHOTO_ON_TB_PONTO_V131 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_PHOTO + " TEXT; ";
	
	public final String ADD_TAKE_PHOTO_ON_TB_CONFIG_V131 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TAKE_PHOTO + " INTEGER DEFAULT 0; ";
	
	/**
	 * Existing LOCAIS rows get an empty string in EMPREGADO.
	 */
	public final String ADD_EMPREGADO_ON_TB_LOCAIS_V131 = "ALTER TABLE " + TB_LOCAIS + 
			" ADD COLUMN " + TB_LOCAIS_EMPREGADO + " TEXT DEFAULT ''; ";
	
	/**
	 * Existing PONTO rows get an empty string here, while CREATE_TB_PONTO declares DH_PONTO_CEL
	 * with no default.
	 */
	public final String ADD_DH_CEL_ON_TB_PONTO_V131 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_DH_CEL + " TEXT DEFAULT ''; ";
	
	public final String ADD_USE_ETAPA_TB_CONFIG_V135 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_ETAPA + " INTEGER DEFAULT 0; ";
	
	// senha mestra padrao gravada cifrada
	public final String ADD_MASTER_PASS_TB_CONFIG_V135 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_MASTER_PASS + " TEXT DEFAULT '" + 
			Functions.encrypt("MASTER_PASSWORD") + "'; ";
	
	/**
	 * Existing PONTO rows get 0 as their ID_ETAPA.
	 */
	public final String ADD_ID_ETAPA_TB_PONTO_V135 = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_ID_ETAPA + " INTEGER DEFAULT 0; ";
	
	public final String ADD_USE_FRONT_CAM_TB_CONFIG_V138 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_FRONT_CAM + " INTEGER DEFAULT 0; ";
	
	/**
	 * The three _MOBILE columns added here all default to 0, the same as in CREATE_TB_CONFIG.
	 */
	public final String ADD_GPS_OBRIGATORIO_MOBILE_V139 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_ATIVAR_GPS_OBRIGATORIO_MOBILE + " INTEGER DEFAULT 0; ";
	
	public final String ADD_LIST_CPF_MOBILE_V139 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_LIST_CPF_MOBILE + " INTEGER DEFAULT 0; ";
	
	public final String ADD_FRONT_CAM_MOBILE_V139 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_USE_FRONT_CAM_MOBILE + " INTEGER DEFAULT 0; ";
	
	
	public final String ADD_SYNC_DH_FIM_MOBILE_V143 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_SYNC_DH_FIM + " INTEGER DEFAULT 0; ";
	
	
	/**
	 * Defaults to 0 here and in CREATE_TB_CONFIG, so fresh and upgraded tables agree.
	 */
	public final String ADD_SYNC_LOCAL_FICTICIO_V161 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_LOCAL_FICTICIO + " INTEGER DEFAULT 0; ";
	
	public final String ADD_SYNC_QRCODE_LOCAL_V162 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_QRCODE_LOCAL + " INTEGER DEFAULT 0; ";
	
	public final String ADD_SYNC_JUSTIFICAR_V162 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_JUSTIFICAR + " INTEGER DEFAULT 0; ";
	
	/**
	 * Defaults to 1800 here, the same value CREATE_TB_CONFIG declares, so an omitted value reads
	 * 1800 either way.
	 */
	public final String ADD_SYNC_TIME_SYNC_V162 = "ALTER TABLE " + TB_CONFIG + 
			" ADD COLUMN " + TB_CONFIG_TIME_SYNC + " INTEGER DEFAULT 1800; ";
	
	/**
	 * These four HR_ additions carry no version suffix and no DEFAULT, so employee rows already
	 * present get NULL in HR_ENTRADA, HR_ALMOCO, HR_RETORNO and HR_SAIDA.
	 */
	public final String ADD_HR_ENTRADA_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_HR_ENTRADA + " TEXT; ";
	
	public final String ADD_HR_ALMOCO_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_HR_ALMOCO + " TEXT; ";
	
	public final String ADD_HR_RETORNO_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_HR_RETORNO + " TEXT; ";
	
	public final String ADD_HR_SAIDA_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_HR_SAIDA + " TEXT; ";
	
	/**
	 * TOLERANCIA defaults to 10, matching CREATE_TB_EMPREGADO, so fresh and upgraded employee
	 * tables both fill 10 when it is omitted.
	 */
	public final String ADD_HR_TOLERANCIA_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_TOLERANCIA + " INTEGER DEFAULT 10; ";
	
	/**
	 * The four weekday and hour columns for ENTRADA and SAIDA all default to an empty string on
	 * existing rows.
	 */
	public final String ADD_ENTRADA_DIF_SEM_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_ENTRADA_DIF_SEMANA + " TEXT DEFAULT ''; ";
	
	public final String ADD_ENTRADA_DIF_HORA_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_ENTRADA_DIF_HORA + " TEXT DEFAULT ''; ";
	
	public final String ADD_SAIDA_DIF_SEM_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_SAIDA_DIF_SEMANA + " TEXT DEFAULT ''; ";
	
	public final String ADD_SAIDA_DIF_HORA_EMPREGADO = "ALTER TABLE " + TB_EMPREGADO + 
			" ADD COLUMN " + TB_EMPREGADO_SAIDA_DIF_HORA + " TEXT DEFAULT ''; ";

	
	/**
	 * No DEFAULT, so PONTO rows that exist before this runs hold NULL in JUSTIFICATIVA.
	 */
	public final String ADD_JUSTIFICATIVA_TB_PONTO = "ALTER TABLE " + TB_PONTO + 
			" ADD COLUMN " + TB_PONTO_JUSTIFICATIVA + " TEXT; ";
}
