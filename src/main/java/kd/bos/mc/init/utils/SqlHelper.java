/*
 * Holds one database's connection settings and runs the management console's setup SQL against it.
 * The settings come from the cached `doDatabase` config or from a JSON object that can be written
 * back to that cache. `connect` opens one shared JDBC connection that `query`, `update`,
 * `execute`, `commit`, `rollback` and `close` all use. A missing database or table is recorded in
 * the `needCreateDB` and `needCreateTB` flags and saved to the cache, rather than thrown, unless
 * test-connection mode is set. `exeSqlFile` runs the bundled `mc.sql` script or `mc.dump` file
 * through the external mysql or pg_restore tool.
 */
package kd.bos.mc.init.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

/**
 * Not thread-safe: host, port, urls, instance and connection are plain fields that `setWriteable`
 * and `connect` change in place.
 */
public class SqlHelper {

	/*
	 * 数据库类型
	 */
	private MCDBType type;

	/*
	 * 主机
	 */
	private String host;

	/*
	 * 端口
	 */
	private int port;

	/*
	 * URL
	 */
	private String urls;

	/*
	 * 原始配置
	 */
	private String originUrls;

	/*
	 * 用户名
	 */
	private String username;

	/*
	 * 密码
	 */
	private String psd;

	/*
	 * 实例
	 */
	private String instance;

	/*
	 * 数据库访问连接
	 */
	private Connection connection;

	/**
	 * 配置缓存
	 */
	private final JSONObject cache;

	/**
	 * 是否来自联通性测试
	 */
	private boolean isTestConnection = false;

	/**
	 * 是否需要创建数据库
	 */
	private boolean isNeedCreateDB = false;

	/**
	 * 是否需要创建数据表
	 */
	private boolean isNeedCreateTB = false;

	/**
	 * 地址集合
	 */
	private List<MCAddress> addresses;

	/**
	 * The `KEY_*` names are the JSON keys that `setDatabaseInfo` reads and that the three-argument
	 * constructor writes into the cache object.
	 */
	private static final String KEY_TYPE = "dbtype";

	private static final String KEY_HOST = "dbhost";

	private static final String KEY_PORT = "dbport";

	private static final String KEY_URL = "dburl";

	private static final String KEY_INSTANCE = "dbinstance";

	private static final String KEY_USERNAME = "dbuser";

	private static final String KEY_PWD = "dbpassword";

	/**
	 * Key under which `ConfigHelper` keeps the cached database settings, shared by the no-argument
	 * constructor and by every flag update.
	 */
	private static final String KEY_DATABASE = "doDatabase";

	/**
	 * The two create flags are persisted so that a later `SqlHelper` built from the cache sees a
	 * missing database or table found earlier.
	 */
	private static final String KEY_NEED_CREATE_DB = "needCreateDB";

	private static final String KEY_NEED_CREATE_TB = "needCreateTB";

	/**
	 * 默认数据库异常代码
	 */
	private static final String DEFAULT_DB_ERROR_CODE = "300";

	/**
	 * 数据库连接失败
	 */
	private static final String DB_CONNECT_ERROR_DESC = "\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u53c2\u6570\u3002";

	/**
	 * 指定实例不存在
	 */
	private static final String DB_NOT_EXIST_ERROR_DESC = "\u6307\u5b9a\u5b9e\u4f8b\u4e0d\u5b58\u5728\uff0c\u521d\u59cb\u5316\u64cd\u4f5c\u5c06\u6267\u884c\u5efa\u5e93\u3002";

	/**
	 * 指定实例无相关数据表
	 */
	private static final String TB_NOT_EXIST_ERROR_DESC = "\u6307\u5b9a\u5b9e\u4f8b\u65e0\u76f8\u5173\u6570\u636e\u8868\uff0c\u521d\u59cb\u5316\u64cd\u4f5c\u5c06\u6267\u884c\u5efa\u5e93\u3002";

	/**
	 * 默认的表不存在异常标识
	 */
	private static final String TB_NOT_EXIST_ERROR_TAG = "exist";

	/**
	 * 认证失败异常标识
	 */
	private static final String AUTH_FAILED_ERROR_TAG = "user";

	/**
	 * 数据表名匹配
	 */
	private static final Pattern PATTERN_TABLE = Pattern.compile("t_(_|[a-zA-Z])+");

	/**
	 * SQL源文件名
	 */
	private static final String DB_FILE_MC_SQL = "mc.sql";

	/**
	 * DUMP源文件名
	 */
	private static final String DB_FILE_MC_DUMP = "mc.dump";

	/**
	 * 数据库连接超时时间
	 */
	private static final int TIMEOUT_DEFAULT = 3000;

	/**
	 * 日志
	 */
	private static final Log LOGGER = LogFactory.getLog(SqlHelper.class);

	public SqlHelper() throws MCInitException {
		// Takes the cache object itself as `this.cache`, so flag updates change that same object
		// before it is stored again.
		cache = ConfigHelper.getCache(KEY_DATABASE);
		setDatabaseInfo(cache);
	}

	public SqlHelper(JSONObject data) throws MCInitException {
		this(data, true);
	}

	public SqlHelper(JSONObject data, boolean cached) throws MCInitException {
		// Copies only the known keys into a new object, so extra keys in `data` are never cached
		// and both create flags always start as false.
		JSONObject cache = new JSONObject();
		cache.put(KEY_TYPE, data.get(KEY_TYPE));
		// `dbip` and `dbinsatnce` are fallback keys, read only when `dbhost` or `dbinstance` is
		// absent.
		cache.put(KEY_HOST, data.getOrDefault(KEY_HOST, data.get("dbip")));
		cache.put(KEY_PORT, data.get(KEY_PORT));
		cache.put(KEY_URL, data.get("dburl"));
		cache.put(KEY_INSTANCE, data.getOrDefault(KEY_INSTANCE, data.get("dbinsatnce")));
		cache.put(KEY_USERNAME, data.get(KEY_USERNAME));
		cache.put(KEY_NEED_CREATE_DB, false);
		cache.put(KEY_NEED_CREATE_TB, false);
		cache.put(KEY_PWD, data.get(KEY_PWD));
		setDatabaseInfo(cache);
		if (cached) {
			// With `cached` false the settings stay local, but a later `setNeedCreateDB` or
			// `setNeedCreateTB` still writes them to the shared cache.
			ConfigHelper.setCache(KEY_DATABASE, cache);
		}
		this.cache = cache;
	}

	/**
	 * 构造器通用数据库设置
	 */
	private void setDatabaseInfo(JSONObject info) {
		// Every field is reset from `info`, so calling this again replaces all earlier connection
		// state.
		type = MCDBType.getByCode(info.getString(KEY_TYPE));
		host = info.getString(KEY_HOST);
		port = info.getIntValue(KEY_PORT);
		instance = info.getString(KEY_INSTANCE);
		username = info.getString(KEY_USERNAME);
		psd = info.getString(KEY_PWD);
		originUrls = info.getString(KEY_URL);
		// 构造属性参数不为空时直接使用
		if (StringUtils.isEmpty(originUrls)) {
			// With no explicit URL, the address list is built from host and port, and `originUrls`
			// then holds that generated value.
			urls = MCDBType.getURLs(host, port);
			originUrls = urls;
		} else {
			urls = originUrls;
		}
		try {
			// The first parsed address overrides the configured host and port, e.g. a URL listing
			// two hosts leaves the first host as `host`. An empty list makes `get(0)` throw, which
			// is reported as an address-format error.
			addresses = MCAddress.convert(urls);
			MCAddress mcAddress = addresses.get(0);
			host = mcAddress.getHost();
			port = mcAddress.getPort();
		} catch (Exception e) {
			throw new MCInitException(String.format(ResourcesManager.getPromptWord(
					"\u670d\u52a1\u5730\u5740\u683c\u5f0f\u6709\u8bef\uff1a%s", "SqlHelper_3"), urls), e);
		}
		isNeedCreateDB = info.getBooleanValue(KEY_NEED_CREATE_DB);
		isNeedCreateTB = info.getBooleanValue(KEY_NEED_CREATE_TB);
	}

	/**
	 * 设置指定实例访问
	 */
	public void setInstance(String instance) {
		this.instance = instance;
	}

	/**
	 * 设置测试连接标识
	 *
	 * @param testConnection 初始化操作：false，测试联通：true
	 */
	public void setTestConnection(boolean testConnection) {
		isTestConnection = testConnection;
	}

	/**
	 * 设置是否需要创建数据库
	 *
	 * @param needCreateDB 需要：true，不需要：false
	 */
	private void setNeedCreateDB(boolean needCreateDB) {
		isNeedCreateDB = needCreateDB;
		cache.put(KEY_NEED_CREATE_DB, needCreateDB);
		ConfigHelper.setCache(KEY_DATABASE, cache);
	}

	/**
	 * 设置是否需要创建数据表
	 *
	 * @param needCreateTB 需要：true，不需要：false
	 */
	private void setNeedCreateTB(boolean needCreateTB) {
		isNeedCreateTB = needCreateTB;
		cache.put(KEY_NEED_CREATE_TB, needCreateTB);
		ConfigHelper.setCache(KEY_DATABASE, cache);
	}

	public MCDBType getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getInstance() {
		return instance;
	}

	public String getOriginUrls() {
		return originUrls;
	}

	public boolean isNeedCreateDB() {
		return isNeedCreateDB;
	}

	public boolean isNeedCreateTB() {
		return isNeedCreateTB;
	}

	public String getEncryptedPassword() {
		// Returns the password in encoded form so callers never see the plain value kept in `psd`.
		return Encrypters.encode(psd);
	}

	/**
	 * 获取查询结果
	 */
	private List<JSONObject> getQueryResults(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		List<JSONObject> results = new ArrayList<>(count);
		while (rs.next()) {
			JSONObject result = new JSONObject();
			for (int i = 1; i <= count; i++) {
				// Keys are lower-cased column names, so `FID` and `fid` give the same key and a
				// later duplicate column overwrites an earlier one.
				result.put(md.getColumnName(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
			}
			results.add(result);
		}
		return results;
	}

	/**
	 * 建立数据库连接
	 *
	 * @param isAutoCommit 是否自动提交
	 */
	public void connect(boolean isAutoCommit) throws MCInitException {
		connect(isAutoCommit, false);
	}

	/**
	 * 建立数据库连接
	 *
	 * @param useWriteable 是否连接到可写入的地址
	 */
	public void connect(boolean isAutoCommit, boolean useWriteable) throws MCInitException {
		// Does nothing while a connection is open, so a second call with different arguments has
		// no effect until `close()`.
		if (Objects.nonNull(connection)) {
			return;
		}
		try {
			List<MCAddress> addressList = addresses;
			if (useWriteable) {
				// Probes each address for write access and connects only to the one chosen,
				// instead of handing the driver the full address list.
				setWriteable();
				addressList = Collections.singletonList(new MCAddress(urls));
			}
			connection = getDBConnection(addressList, instance);
			connection.setAutoCommit(isAutoCommit);
		} catch (Exception e) {
			String msg = Objects.toString(e.getMessage(), StringUtils.getEmpty()).toLowerCase(Locale.ENGLISH);
			LOGGER.warn(String.format("Invoke getDBConnection[instance=%s] error: %s", instance, msg));
			// 指定实例不存在
			if (msg.contains(String.valueOf(instance).toLowerCase(Locale.ENGLISH)) && !msg.contains(AUTH_FAILED_ERROR_TAG)) {
				// 默认不存在数据表
				setNeedCreateDB(true);
				setNeedCreateTB(true);
				// Outside test mode the error is swallowed and `connection` stays null, so callers
				// must check for a null connection afterwards.
				if (isTestConnection) {
					throw new MCInitException(DEFAULT_DB_ERROR_CODE,
							ResourcesManager.getPromptWord(DB_NOT_EXIST_ERROR_DESC, "SqlHelper_1"), e);
				}
			} else {
				throw new MCInitException(ResourcesManager.getPromptWord(DB_CONNECT_ERROR_DESC, "SqlHelper_0"), e);
			}
		}
	}

	/**
	 * 获取数据库连接配置
	 *
	 * @param addresses 连接的数据库地址，可以有一个或多个
	 * @param instance  附加的数据库实例
	 */
	private Properties getDBProperties(List<MCAddress> addresses, String instance) {
		Properties prop = new Properties();
		prop.setProperty("driverClassName", type.getDriver());
		prop.setProperty("url", type.getURL(MCAddress.toString(addresses), instance));
		prop.setProperty("user", username);
		prop.setProperty("password", psd);
		// Oracle gets no `database` property; for other types the instance is sent both here and
		// in the URL built by `getURL`.
		if (StringUtils.isNotEmpty(instance) && (MCDBType.ORACLE != type)) {
			prop.setProperty("database", instance);
		}
		return prop;
	}

	/**
	 * 获取数据库连接
	 *
	 * @param addresses 连接的数据库地址，可以有一个或多个
	 * @param instance  附加的数据库实例
	 */
	private Connection getDBConnection(List<MCAddress> addresses, String instance) throws Exception {
		Properties prop = getDBProperties(addresses, instance);
		// The same 3000 value is given for all three timeouts; each driver reads only the property
		// names it knows.
		prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));

		// The driver is loaded by reflection and used directly, so `DriverManager` registration is
		// never needed.
		Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();

		String url = prop.getProperty("url");
		// 如果URL非法则抛异常
		LOGGER.info("Using JDBC: " + url);
		// The URL is checked before the MySQL suffix is added, so the suffix is not part of that
		// check.
		type.checkInvalidUrl(url);
		// MySQL数据库存在时区问题
		if (MCDBType.MYSQL == type) {
			// Appends a query string that sets the server time zone to GMT+8 (URL-encoded as
			// %2B8); this assumes the URL has no `?` yet.
			url = url + "?serverTimezone=GMT%2B8";
		}
		return driver.connect(url, prop);
	}

	/**
	 * 执行查询，不自动关闭连接
	 *
	 * @param sql 查询语句
	 * @return 查询结果
	 */
	public List<JSONObject> query(String sql) {
		return query(sql, false);
	}

	/**
	 * 执行原生SQL语句查询
	 *
	 * @param sql 查询语句，利用TransUtil.translate方法翻译为目标数据库语法
	 * @return 查询结果
	 */
	public List<JSONObject> query(String sql, boolean autoClose) {
		if (Objects.isNull(connection)) {
			// Opens an auto-commit connection. It can remain null when the database is missing
			// outside test mode, giving an empty result.
			connect(true);
		}
		if (Objects.isNull(connection)) {
			return new ArrayList<>();
		}
		// The SQL is passed through the KSQL translator for this database type before it is
		// prepared.
		try (PreparedStatement stat = connection.prepareStatement(trans(sql, type.getType4KSQL()));
			 ResultSet rs = stat.executeQuery()) {
			return getQueryResults(rs);
		} catch (Exception e) {
			// Picks the first `t_...` name from the SQL, or the word `exist`, and looks for it in
			// the error text. For example, `select * from t_mc_user` failing with "relation
			// t_mc_user does not exist" is treated as a missing table.
			String table = getTableName(sql);
			String msg = e.getMessage();
			// 具体的数据表不存在
			if (msg.toLowerCase(Locale.ENGLISH).contains(table)) {
				setNeedCreateTB(true);
				if (isTestConnection) {
					throw new MCInitException(DEFAULT_DB_ERROR_CODE,
							ResourcesManager.getPromptWord(TB_NOT_EXIST_ERROR_DESC, "SqlHelper_2"), e);
				}
				// Outside test mode a missing table gives an empty result, and `needCreateTB` is
				// now true and cached.
				return new ArrayList<>();
			}
			throw new MCInitException(String.format(
					ResourcesManager.getPromptWord("\u6570\u636e\u67e5\u8be2\u5931\u8d25\uff1a%s", "SqlHelper_10"),
					e.getMessage()), e);
		} finally {
			// Closes the shared connection even on failure, so a later call reconnects.
			if (autoClose) {
				close();
			}
		}
	}

	/**
	 * 执行SQL
	 *
	 * @param sql    查询语句
	 * @param params 参数
	 */
	public void execute(String sql, Object... params) throws Exception {
		if (Objects.isNull(connection)) {
			connect(true);
		}
		if (Objects.isNull(connection)) {
			// Unlike `query` and `update`, a missing connection is an error here, not an empty
			// result.
			throw new MCInitException(ResourcesManager.getPromptWord(DB_CONNECT_ERROR_DESC, "SqlHelper_0"));
		}
		// Runs the SQL as given, with no KSQL translation. Parameters bind in order starting at
		// JDBC index 1.
		try (PreparedStatement stat = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stat.setObject(i + 1, params[i]);
			}
			stat.execute();
		}
	}

	/**
	 * 更新语句
	 *
	 * @param sql 删除、新增、修改SQL语句
	 */
	public int update(String sql) {
		if (Objects.isNull(connection)) {
			connect(true);
		}
		if (Objects.isNull(connection)) {
			// Returns 0 rows affected when no connection could be opened.
			return 0;
		}
		try (PreparedStatement stat = connection.prepareStatement(trans(sql, type.getType4KSQL()))) {
			return stat.executeUpdate();
		} catch (Exception e) {
			throw new MCInitException(String.format(
					ResourcesManager.getPromptWord("\u6267\u884c\u66f4\u65b0\u5f02\u5e38\uff1a%s", "SqlHelper_5"),
					e.getMessage()), e);
		}
	}

	/**
	 * 提交数据库事务
	 */
	public void commit() {
		try {
			if (Objects.nonNull(connection)) {
				connection.commit();
			}
		} catch (Exception e) {
			throw new MCInitException(String.format(ResourcesManager
					.getPromptWord("\u6570\u636e\u5e93\u4e8b\u52a1\u63d0\u4ea4\u5931\u8d25\uff1a%s", "SqlHelper_9"),
					e.getMessage()), e);
		}
	}

	/**
	 * 数据库显式回滚事务
	 */
	public void rollback() {
		if (Objects.isNull(connection)) {
			return;
		}
		try {
			connection.rollback();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 关闭数据库资源
	 */
	public void close() {
		if (Objects.isNull(connection)) {
			return;
		}
		try {
			connection.close();
			// The field is cleared only after a successful close, so the next `connect` opens a
			// new connection.
			connection = null;
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 执行SQL文件，并判断执行结果
	 *
	 * @param instance 目标实例，即数据库名称
	 */
	public void exeSqlFile(String instance) throws Exception {
		// Picks the command builder from the `os.name` property; any name containing `win` uses
		// the Windows form.
		boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
		String[] commands = isWindows ? exeSqlFile4Windows(instance) : exeSqlFile4Linux(instance);
		ProcessHelper processHelper = new ProcessHelper(commands);
		// The password reaches the tools through their environment variables, so neither command
		// line carries it.
		processHelper.setEnv("PGPASSWORD", psd);
		processHelper.setEnv("MYSQL_PWD", psd);
		if (processHelper.execute()) {
			return;
		}
		// 执行初始化dbDump或dbSql文件异常，抛出异常
		String message = processHelper.getMessage();
		// For MySQL any failure is thrown; only PostgreSQL output is filtered below.
		if (MCDBType.PG != type) {
			throw new Exception(message);
		}
		// PG允许容错处理，忽略对象已存在的错误
		if (StringUtils.isEmpty(message)) {
			return;
		}
		String[] logs = message.split("\n");
		List<String> errs = new ArrayList<>(logs.length);
		for (String log : logs) {
			log = log.toLowerCase();
			// Only lines with `error` count, and those with `already exists` are skipped. For
			// example, "pg_restore: error: relation t_x already exists" is ignored, while "error:
			// permission denied" is kept and thrown.
			if (log.contains("error") && !log.contains("already exists")) {
				errs.add(log);
			}
		}
		if (errs.isEmpty()) {
			return;
		}
		throw new Exception(String.join("\n", errs));
	}

	/**
	 * 构建Windows环境下执行SQL文件的命令
	 *
	 * @return 命令参数
	 */
	private String[] exeSqlFile4Windows(String instance) throws Exception {
		String sqlDir = getPath(getSqlDir(), false);
		// 参数逐个传给mysql，不经过cmd解释
		String toolPath = getPath(getToolDir(), false);
		String[] cmd;
		switch (type) {
			case MYSQL:
				// The SQL path is sent as one `-e` argument, so no shell parses the path or the
				// values.
				cmd = new String[]{toolPath + "mysql", "-h" + host, "-u" + username, "-P" + port, "--default-character-set=utf8", instance, "-e", "source " + sqlDir + DB_FILE_MC_SQL};
				break;
			case PG:
				throw new Exception(ResourcesManager
						.getPromptWord("\u6682\u4e0d\u652f\u6301\u5728Windows\u73af\u5883\u4e2d\u6267\u884cPG\u5e93\u811a\u672c\u3002", "SqlHelper_6"));
			default:
				throw new Exception(ResourcesManager
						.getPromptWord("\u4e0d\u652f\u6301\u7684\u6570\u636e\u5e93\u7c7b\u578b\u3002", "SqlHelper_7"));
		}
		return cmd;
	}

	/**
	 * 构建Linux环境下执行SQL文件的命令
	 *
	 * @return 命令参数
	 */
	private String[] exeSqlFile4Linux(String instance) throws Exception {
		String sqlDir = getPath(getSqlDir(), false);
		String toolsPath = getPath(getToolDir(), false);
		String[] shells;
		switch (type) {
			case MYSQL:
				// The values are set as single-quoted shell variables and then used double-quoted,
				// so spaces or quotes in them stay literal. The script reaches mysql through a
				// here-document that sources `mc.sql`.
				shells = new String[]{
						"/bin/bash",
						"-c",
						"DB_HOST=" + shellQuote(host) + "\n" +
								"DB_NAME=" + shellQuote(instance) + "\n" +
								"DB_USER=" + shellQuote(username) + "\n" +
								"DB_PORT=" + shellQuote(String.valueOf(port)) + "\n" +
								toolsPath + "mysql -u\"$DB_USER\" -P\"$DB_PORT\" -h \"$DB_HOST\" --default-character-set=utf8 \"$DB_NAME\" <<EOF \n" +
								"source " + sqlDir + DB_FILE_MC_SQL + ";\n" +
								"EOF\n" +
								"exit; \n"
				};
				break;
			case PG:
				shells = new String[]{
						toolsPath + "pg_restore",
						"--no-owner",
						"-c",
						"--if-exists",
						"--no-data-for-failed-tables",
						"--role",
						username,
						"-h",
						host,
						"-p",
						String.valueOf(port),
						"-U",
						username,
						"-d",
						instance,
						"-v",
						sqlDir + DB_FILE_MC_DUMP
				};
				break;
			default:
				throw new Exception(ResourcesManager
						.getPromptWord("\u4e0d\u652f\u6301\u7684\u6570\u636e\u5e93\u7c7b\u578b\u3002", "SqlHelper_7"));
		}
		return shells;
	}

	/**
	 * 将值包装为Shell单引号字符串
	 */
	private static String shellQuote(String value) {
		// Closes the quote, adds an escaped quote and reopens it. For example, O'Brien becomes
		// 'O'\''Brien'; a null value becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * 获取数据库工具目录，容器中默认使用系统工具
	 *
	 * @return 工具路径
	 */
	private static String getToolDir() {
		if (isRunningInsideContainer() && !forceUseDefaultTools()) {
			// An empty tool directory makes `getPath` return "", so the commands run plain `mysql`
			// or `pg_restore` found on the PATH.
			return "";
		}
		return getLocalDir() + File.separator + "tools";
	}

	/**
	 * 当前是否在容器中执行
	 */
	public static boolean isRunningInsideContainer() {
		// Both checks read JVM system properties with `Boolean.getBoolean`, so each is true only
		// when set to `true`.
		return Boolean.getBoolean("isRunningInsideContainer");
	}

	/**
	 * 强制使用默认工具
	 */
	public static boolean forceUseDefaultTools() {
		return Boolean.getBoolean("forceUseDefaultTools");
	}

	/**
	 * 获取SQL文件保存路径
	 *
	 * @return SQL文件路径
	 */
	private static String getSqlDir() {
		return getLocalDir() + File.separator + "db" + File.separator + "mc";
	}

	/**
	 * 获取本地目录
	 *
	 * @return 本地目录
	 */
	private static String getLocalDir() {
		String path = StringUtils.getEmpty();
		String tmp = System.getProperty("user.dir");
		// The trailing separator makes `getParent` give the working directory's parent. For
		// example, /opt/mc/bin gives /opt/mc.
		if (!(tmp.endsWith("/") || tmp.endsWith("\\"))) {
			tmp = tmp + File.separator;
		}
		File root = new File(tmp);
		if (root.isDirectory()) {
			// If the working directory is not a directory, the result stays "", and the tools and
			// SQL paths become rooted at the separator, e.g. /tools.
			path = root.getParent();
		}
		return path;
	}

	/**
	 * 获取文件路径
	 *
	 * @param path   文件路径
	 * @param isFile 是否为文件
	 * @return 正确的路径
	 */
	private static String getPath(String path, boolean isFile) {
		if (StringUtils.isEmpty(path)) {
			return path;
		}
		// Directory paths get a trailing separator so that file names can be appended directly.
		if (!isFile && !(path.endsWith("/") || path.endsWith("\\"))) {
			path = path + File.separator;
		}
		return getCorrectPath(path, null);
	}

	/**
	 * 获得正确的文件路径：目前只应用Linux和Windows环境，且默认文件分割符合
	 *
	 * @param path      文件路径
	 * @param separator 文件分割符
	 * @return 正确的文件路径
	 */
	private static String getCorrectPath(String path, String separator) {
		if (StringUtils.isEmpty(path)) {
			return StringUtils.getEmpty();
		}
		if (StringUtils.isEmpty(separator)) {
			separator = File.separator;
		}
		// 目前只应用Linux和Windows环境，且默认文件分割符合
		return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
	}

	/**
	 * 根据SQL获取表名
	 *
	 * @param sql 查询语句
	 * @return 表名
	 */
	private static String getTableName(String sql) {
		// Matches only lower-case `t_` followed by letters or underscores, so `t_mc2_x` gives
		// `t_mc` and upper-case `T_MC` falls back to `exist`.
		Matcher matcher = PATTERN_TABLE.matcher(sql);
		if (matcher.find()) {
			return matcher.group();
		}
		return TB_NOT_EXIST_ERROR_TAG;
	}

	/**
	 * 选择可写入的地址
	 */
	public void setWriteable() {
		if (addresses.isEmpty()) {
			return;
		}
		String originInstance = instance;
		// When a PostgreSQL database still has to be created, probes use the default instance
		// instead, because the target does not exist yet.
		if ((MCDBType.PG == type) && isNeedCreateDB) {
			instance = ConfigHelper.PG_INSTANCE_DEFAULT;
		}
		// Stops at the first address where a test table can be created and dropped. If none
		// passes, host, port and urls stay on the last address tried.
		for (MCAddress address : addresses) {
			host = address.getHost();
			port = address.getPort();
			urls = address.toString();
			if (isWriteable()) {
				break;
			}
		}
		// Restores the instance swapped out for PostgreSQL probing.
		instance = originInstance;
	}

	/**
	 * 判断是否可写
	 */
	private boolean isWriteable() {
		// Opens a separate probe connection and closes it with try-with-resources, apart from the
		// shared connection.
		try (Connection connection = getDBConnection(MCAddress.convert(urls), instance);
			 Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL) ");
			st.execute("DROP TABLE T_MC_TEST ");
		} catch (Exception ex) {
			LOGGER.warn("Check isWriteable error.", ex);
			return false;
		} finally {
			close();
		}
		return true;
	}

	private static String trans(String sql, int dbType) {
		LOGGER.info("Translate(dbType={}):{}", dbType, sql);
		try {
			String tranSql = TransUtil.translate(sql, dbType);
			if (StringUtils.isNotEmpty(tranSql)) {
				// Changes each pair of single quotes into `' '`, so an empty literal `a = ''`
				// becomes a one-space literal `a = ' '`.
				tranSql = tranSql.replace("''", "' '");
			}
			return tranSql;
		} catch (SqlTranslateException e) {
			throw new MCInitException(String.format(
					ResourcesManager.getPromptWord("KSQL\u7ffb\u8bd1\u5931\u8d25(dbType=%s)\uff1a%s", "SqlHelper_4"),
					dbType, e.getMessage()), e);
		} catch (Throwable e) {
			throw new MCInitException(String.format(ResourcesManager
					.getPromptWord("\u4e0d\u652f\u6301\u7684KSQL\u7ffb\u8bd1\u7c7b\u578b(dbType=%s)\u3002", "SqlHelper_8"),
					dbType), e);
		}
	}

}
