/*
 * Imports a sample package into a server over HTTP, driven by content/manifest.json, which is read
 * once when the importer is built. run merges the defaults, the settings file, the command-line
 * options and the prompts, signs in, and asks check for a Plan recording what already exists.
 * After confirmation it imports datasets, then models, then reports, and finally verifies each
 * item. Each step writes its failures into the Plan so later steps skip whatever depends on them.
 * All outcomes go through okLine, skipLine, failLine and warnLine, whose shared counters and lists
 * finish turns into the summary and the exit code.
 */
package com.dallerix.samples;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Imports the sample package into a Datafor server: the data files into the file
 * datasets, the analysis models and the reports. Needs an administrator account.
 */
public final class Importer {
    /**
     * Prefix for the modeler plugin endpoints used for dataset uploads, catalog lookups,
     * repository imports and analysis ACLs; the full path is built by appending to the server URL
     * inside Http.
     */
    private static final String MODELER = "/plugin/datafor-modeler/api";
    /**
     * 15 * 60 * 1000 = 900000 ms, the total time waitUpload polls for one CSV file; at one poll
     * per second that is at most about 900 polls.
     */
    private static final long UPLOAD_TIMEOUT_MS = 15 * 60 * 1000L;

    /**
     * Package folder; the manifest, the settings file, the CSV and zip content and the log file
     * are all resolved relative to it.
     */
    private final File pkg;
    /**
     * Top-level manifest object; every list of datasets, models and reports, and the reports root
     * and zip names, come from here.
     */
    private final Map<String, Object> manifest;
    /**
     * Chooses the language of every message through t(); set from the default locale first, then
     * overridden by lang= in the settings file, then by --lang.
     */
    private boolean zh;
    /**
     * Stays null when the log file cannot be created, and say() checks for that, so the import
     * still runs with console output only.
     */
    private PrintWriter log;

    // Defaults, overridden by the settings file, then the options, then the prompts.
    private String url = "http://localhost:28080/datafor";
    /**
     * Used unchanged for the login form; when no address is configured it is also the default
     * offered at the prompt.
     */
    private String user = "admin";
    /**
     * Empty means the default tenant: tenantId is then left out of the login form and the messages
     * say "default tenant".
     */
    private String tenant = "";
    /**
     * When false, items that already exist are skipped; when true, check lists them in
     * Plan.replacing and confirm demands a typed "yes".
     */
    private boolean overwrite = false;
    /**
     * Skips confirm entirely, including the question about files that did not come with the
     * package.
     */
    private boolean yes = false;

    /** Network client; null until the server address is known. */
    private Http http;

    /** Settings file read from the package folder. */
    static final String SETTINGS = "import-settings.txt";
    /** True once the server address came from the settings file or the command line. */
    private boolean configured = false;

    /**
     * Counted by okLine and skipLine; failures.size() gives the failed count, and only a non-empty
     * failures list makes the exit code 1.
     */
    private int ok = 0, skipped = 0;
    private final List<String> failures = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Fails fast with an IOException when the manifest is missing, before any prompt or network
     * call; main reports it and exits with 2.
     */
    private Importer(File pkg) throws IOException {
        this.pkg = pkg;
        File m = new File(pkg, "content/manifest.json");
        if (!m.isFile()) {
            throw new IOException("content/manifest.json not found in " + pkg.getAbsolutePath());
        }
        // Read as UTF-8 bytes regardless of the platform charset, so the manifest's non-ASCII
        // titles and names keep their characters.
        byte[] b = Files.readAllBytes(m.toPath());
        this.manifest = Json.obj(Json.parse(new String(b, StandardCharsets.UTF_8)));
        // Matches any language code starting with zh, so both simplified and traditional Chinese
        // locales get the Chinese texts.
        this.zh = Locale.getDefault().getLanguage().startsWith("zh");
    }

    /**
     * Exit codes: 0 when nothing failed or help was shown, 1 when at least one item failed, 2 for
     * an unknown option or an exception that escaped run.
     */
    public static void main(String[] args) {
        int code;
        try {
            // The package folder comes from the samples.package system property, defaulting to the
            // working directory; canonicalizing it makes the printed paths absolute.
            File dir = new File(System.getProperty("samples.package", ".")).getCanonicalFile();
            code = new Importer(dir).run(args);
        } catch (Exception e) {
            // Reached by any exception that escapes run, for example an IOException thrown in
            // check or in the import steps, which are not caught item by item.
            System.out.println("ERROR: " + e.getMessage());
            code = 2;
        }
        System.exit(code);
    }

    private String t(String zhText, String en) { return zh ? zhText : en; }

    /**
     * Flushes after every line so the log stays complete even when the process is stopped midway.
     */
    private void say(String line) {
        System.out.println(line);
        if (log != null) { log.println(line); log.flush(); }
    }

    /**
     * These four helpers are the only places outcomes are counted; finish reads ok, skipped,
     * failures and warnings to print the summary.
     */
    private void okLine(String obj) { ok++; say("  [OK] " + obj); }
    private void skipLine(String obj) { skipped++; say("  [" + t("跳过", "SKIP") + "] " + obj); }
    private void failLine(String obj) { failures.add(obj); say("  [" + t("失败", "FAIL") + "] " + obj); }
    private void warnLine(String obj) { warnings.add(obj); say("  [" + t("注意", "NOTE") + "] " + obj); }

    /**
     * Reads import-settings.txt from the package folder, when there is one.
     *
     * Lines are key=value; lines starting with # and empty values are ignored,
     * and byte order marks are dropped.
     *
     * @return A message when the file cannot be read, otherwise null.
     */
    private String readSettings() {
        // No settings file is not an error: null is returned and the defaults stay.
        File f = new File(pkg, SETTINGS);
        if (!f.isFile()) return null;
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            // Splitting on \r?\n handles both Windows and Unix line endings; a trailing \r would
            // otherwise end up in the values.
            String[] lines = new String(b, StandardCharsets.UTF_8).split("\r?\n");
            for (String raw : lines) {
                // Byte order marks are removed wherever they appear, so the first key still
                // matches when an editor saved the file with a BOM.
                String ln = raw.replace("\ufeff", "").trim();
                int eq = ln.indexOf('=');
                // eq <= 0 skips lines without '=' and lines with an empty key such as "=value";
                // only the first '=' splits, so values may contain '='.
                if (ln.startsWith("#") || eq <= 0) continue;
                // Keys are case-insensitive, so "URL=..." and "url=..." both set the address.
                String key = ln.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String val = ln.substring(eq + 1).trim();
                // An empty value keeps the current default, so "tenant=" cannot clear a tenant; a
                // blank line in the file changes nothing.
                if (val.isEmpty()) continue;
                // Only y, yes, true, 1 or 是 count as true (case-insensitive); any other non-empty
                // value, such as "no", sets overwrite or yes to false.
                boolean yesWord = val.toLowerCase(Locale.ROOT).matches("y|yes|true|1|是");
                // Only the url key marks the run as configured; a file that sets just user still
                // causes all three prompts.
                if ("url".equals(key)) { url = val; configured = true; }
                else if ("user".equals(key)) user = val;
                else if ("tenant".equals(key)) tenant = val;
                else if ("overwrite".equals(key)) overwrite = yesWord;
                else if ("yes".equals(key)) yes = yesWord;
                else if ("lang".equals(key)) zh = val.toLowerCase(Locale.ROOT).startsWith("zh");
            }
            return null;
        } catch (IOException e) {
            // The message is returned rather than thrown, so run can mention the problem and fall
            // back to prompting.
            return e.getMessage();
        }
    }

    /**
     * Returns the process exit code; the steps run strictly in order because each one relies on
     * state set by the one before it (log, url, http, plan).
     */
    private int run(String[] args) throws Exception {
        boolean askHelp = false;
        // Read first, so the options below override the file.
        String settingsProblem = readSettings();
        // Captured before option parsing, because --url also sets configured; it only decides
        // whether the "using the settings" line is printed.
        boolean fromSettings = configured;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // Options that take a value consume the next argument only when one exists. A trailing
            // "--url" therefore matches no branch, lands in the unknown-option branch and exits
            // with 2.
            if ("--url".equals(a) && i + 1 < args.length) { url = args[++i]; configured = true; }
            else if ("--user".equals(a) && i + 1 < args.length) user = args[++i];
            else if ("--tenant".equals(a) && i + 1 < args.length) tenant = args[++i];
            else if ("--overwrite".equals(a)) overwrite = true;
            else if ("--yes".equals(a) || "-y".equals(a)) yes = true;
            else if ("--lang".equals(a) && i + 1 < args.length) zh = args[++i].toLowerCase(Locale.ROOT).startsWith("zh");
            else if ("--help".equals(a) || "-h".equals(a) || "/?".equals(a)) askHelp = true;
            else { System.out.println(t("不认识的参数: ", "Unknown option: ") + a);
                   // Returns before the log file is created and before any network call, so a
                   // mistyped option leaves no trace.
                   usage(); return 2; }
        }
        // Help is handled after the loop, so every option is checked first; "--help --bogus" still
        // exits with 2 from the loop.
        if (askHelp) { usage(); return 0; }

        // Local time to the second; two runs started in the same second open the same log file
        // name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File logFile = new File(pkg, "import-" + stamp + ".log");
        try {
            // Opening the stream creates or truncates the file; the writer stays open until finish
            // closes it.
            log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log = null; // Without a writable package folder the import runs without a log.
        }

        // version is optional and left out when absent; title and built are printed as the
        // manifest gives them.
        String ver = Json.str(manifest, "version");
        say(t("Datafor 示例导入", "Datafor sample import") + "  ("
                + Json.str(manifest, "title") + (ver == null ? "" : " " + ver)
                + ", " + t("打包于 ", "built ") + Json.str(manifest, "built") + ")");
        // A settings problem is reported after the header, because the log did not exist yet when
        // readSettings ran.
        if (settingsProblem != null) {
            say(t("读不了 " + SETTINGS + "，按默认值询问：",
                  "Cannot read " + SETTINGS + ", asking instead: ") + settingsProblem);
        } else if (fromSettings) {
            say(t("使用 " + SETTINGS + " 里的设置。",
                  "Using the settings in " + SETTINGS + "."));
        }
        say("");

        // One reader serves every prompt, so input that was typed ahead and buffered by one
        // readLine is not lost for the next.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

        // With a known server address nothing but the password is asked.
        if (configured) {
            say(t("服务器地址：", "Server address: ") + url);
            say(t("管理员账号：", "Administrator account: ") + user);
            say(t("租户：", "Tenant: ") + (tenant.isEmpty() ? t("默认租户", "default tenant") : tenant));
        } else {
            // Each prompt offers the current value, which may come from the settings file, as the
            // default that Enter accepts.
            url = ask(console, t("服务器地址", "Server address"), url);
            user = ask(console, t("管理员账号", "Administrator account"), user);
            tenant = ask(console, t("租户 ID（默认租户直接回车）", "Tenant ID (press Enter for the default tenant)"), tenant);
        }
        if (overwrite) say(t("模式：覆盖已存在的同名项", "Mode: replace items that already exist"));
        // The environment variable wins over the prompt; an empty variable counts as unset and the
        // password is asked for.
        String password = System.getenv("DATAFOR_PASSWORD");
        if (password == null || password.isEmpty()) password = askPassword(console);

        url = url.trim().replaceAll("/+$", "");
        // The client is created only now, after the address is final; every server call below
        // depends on it.
        http = new Http(url);

        say("");
        say("[1/5] " + t("登录并检查服务器", "Signing in and checking the server"));
        // Every early return goes through finish, so the summary and the log are written even when
        // nothing was imported.
        if (!login(password)) return finish(logFile);

        Plan plan = check();
        // check returns null only when the server is too old; it has already printed why.
        if (plan == null) return finish(logFile);
        // With --yes, confirm is never called; check has already recorded the foreign-files case
        // as a warning so it still shows in the summary.
        if (!yes && !confirm(console, plan)) {
            say(t("已取消，没有做任何改动。", "Cancelled. Nothing was changed."));
            return finish(logFile);
        }

        say("");
        say("[2/5] " + t("文件数据集", "File datasets"));
        // Datasets come first because importModels refuses models whose dataset landed in
        // plan.failedDatasets.
        importDatasets(plan);

        say("");
        say("[3/5] " + t("分析模型", "Analysis models"));
        importModels(plan);

        say("");
        say("[4/5] " + t("报表", "Reports"));
        importReports(plan);

        say("");
        say("[5/5] " + t("逐个核对", "Checking every item"));
        // verify runs last and reads plan.failedModels and plan.hasFoodmart, which were filled in
        // by the earlier steps.
        verify(plan);

        return finish(logFile);
    }

    /**
     * Printed to the console only; it can run before the log exists.
     */
    private void usage() {
        System.out.println(t(
            "用法: import [--url 地址] [--user 账号] [--tenant 租户ID] [--overwrite] [--yes] [--lang zh|en]\n"
          + "  不带参数、import-settings.txt 里也没填地址时逐项询问，直接回车用括号里的默认值。\n"
          + "  import-settings.txt 填好后双击只问密码；命令行参数优先于这个文件。\n"
          + "  --overwrite  同名的数据集、模型、报表已存在时覆盖，会替换它们的数据和内容（默认跳过）\n"
          + "  --yes        不再询问任何确认\n"
          + "  密码也可以放在环境变量 DATAFOR_PASSWORD 里。",
            "Usage: import [--url URL] [--user ACCOUNT] [--tenant TENANT_ID] [--overwrite] [--yes] [--lang zh|en]\n"
          + "  With no options and no address in " + SETTINGS + " it asks for each value; press Enter for the default in brackets.\n"
          + "  Fill in " + SETTINGS + " once and a double-click only asks for the password; options win over the file.\n"
          + "  --overwrite  replace datasets, models and reports that already exist, including their data (default: skip them)\n"
          + "  --yes        do not ask for any confirmation\n"
          + "  The password can also be given in the DATAFOR_PASSWORD environment variable."));
    }

    /**
     * Warnings and failures are repeated after the counts so they are not lost in the long item
     * list. Skips and warnings never change the exit code.
     */
    private int finish(File logFile) {
        say("");
        say(t("完成：", "Done: ") + ok + t(" 项成功，", " succeeded, ")
                + skipped + t(" 项跳过，", " skipped, ")
                + failures.size() + t(" 项失败。", " failed."));
        for (String w : warnings) say("  " + t("注意：", "Note: ") + w);
        for (String f : failures) say("  " + t("失败：", "Failed: ") + f);
        if (log != null) {
            say(t("记录已保存到 ", "Log saved to ") + logFile.getAbsolutePath());
            // Closed only here, and every path through run ends with exactly one finish call.
            log.close();
        }
        return failures.isEmpty() ? 0 : 1;
    }

    /**
     * The bracketed default is shown only when it is non-empty. End of input (null) or a blank
     * answer returns the fallback, or "" when there is none.
     */
    private String ask(BufferedReader in, String label, String fallback) throws IOException {
        System.out.print(label + (fallback == null || fallback.isEmpty() ? "" : " [" + fallback + "]") + ": ");
        System.out.flush();
        String s = in.readLine();
        // Drop a byte order mark and surrounding spaces from the answer.
        if (s != null) s = s.replace("\ufeff", "").trim();
        return s == null || s.isEmpty() ? (fallback == null ? "" : fallback) : s;
    }

    private String askPassword(BufferedReader in) throws IOException {
        // System.console() is null when input or output is redirected, for example when run from
        // an IDE or with piped input; the password is then read as a visible line.
        Console console = System.console();
        if (console != null) {
            char[] pwd = console.readPassword("%s: ", t("密码", "Password"));
            // A null from readPassword (end of input) becomes an empty password, and login then
            // fails normally.
            return pwd == null ? "" : new String(pwd);
        }
        System.out.print(t("密码（输入时会显示）", "Password (will be visible)") + ": ");
        System.out.flush();
        String s = in.readLine();
        return s == null ? "" : s;
    }

    /**
     * There are three prompts. Foreign files get a default-no y/N question. Replacements need the
     * full word yes. Otherwise a default-yes question lets Enter or end of input continue.
     */
    private boolean confirm(BufferedReader in, Plan plan) throws IOException {
        if (!plan.foreign.isEmpty()) {
            System.out.print(t("仍要把示例放进这个文件夹？[y/N]: ", "Put the samples into this folder anyway? [y/N]: "));
            System.out.flush();
            String s = in.readLine();
            // Anything not starting with y, including end of input, cancels before any change is
            // made.
            if (s == null || !s.trim().toLowerCase(Locale.ROOT).startsWith("y")) return false;
            // After agreeing to share the folder, nothing more is asked unless --overwrite will
            // replace existing items, which still needs the typed "yes".
            if (!overwrite || plan.replacing.isEmpty()) return true;
        }
        if (overwrite && !plan.replacing.isEmpty()) {
            System.out.print(t("上面 " + plan.replacing.size() + " 项会被替换，输入 yes 继续: ",
                               "The " + plan.replacing.size() + " items above will be replaced. Type yes to continue: "));
            System.out.flush();
            String s = in.readLine();
            // Only the whole word "yes" (any case) continues; "y" cancels here, unlike the other
            // two prompts.
            return s != null && s.trim().equalsIgnoreCase("yes");
        }
        System.out.print(t("继续导入？[Y/n]: ", "Continue? [Y/n]: "));
        System.out.flush();
        String s = in.readLine();
        return s == null || s.trim().isEmpty() || s.trim().toLowerCase(Locale.ROOT).startsWith("y");
    }

    /**
     * Probes the user-name endpoint before signing in, posts the login form, then reads the user
     * name again to judge whether the sign-in worked. Finally it requires administrator rights.
     */
    private boolean login(String password) {
        try {
            // A 404 here means the address is not a Datafor server.
            if (http.get("/api/session/userName", 30000).status == 404) {
                failLine(t("这个地址不是 Datafor 服务器：", "This address is not a Datafor server: ") + url);
                return false;
            }
            // Http.fields returns a map that accepts the extra tenantId entry.
            Map<String, String> form = Http.fields("j_username", user, "j_password", password);
            if (!tenant.isEmpty()) form.put("tenantId", tenant);
            // The response to the sign-in POST is ignored; success is judged only by the follow-up
            // request.
            http.form("POST", "/j_spring_security_check", form);

            Http.Resp me = http.get("/api/session/userName", 30000);
            String who = me.text().trim();
            // A failed sign-in shows up as an error status, an empty name or an HTML page in place
            // of the plain name; a body starting with "<html" counts as failure.
            if (!me.ok() || who.isEmpty() || who.startsWith("<") || me.contentType.contains("html")) {
                failLine(t("登录失败，请检查账号、密码和租户 ID。",
                           "Sign-in failed. Check the account, password and tenant ID."));
                return false;
            }
            okLine(t("已登录 ", "Signed in to ") + url + t("，账号 ", " as ") + who
                    + (tenant.isEmpty() ? "" : t("，租户 ", ", tenant ") + tenant));
            Http.Resp canAdmin = http.get("/api/repo/files/canAdminister", 30000);
            // Anything other than the exact text "true", such as "false" or an error page, stops
            // the import.
            if (!canAdmin.text().trim().equals("true")) {
                failLine(t("这个账号不是管理员，不能导入。", "This account is not an administrator."));
                return false;
            }
            return true;
        } catch (IOException e) {
            failLine(t("连不上服务器 ", "Cannot reach ") + url + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Shared state between check, confirm, the import steps and verify. The LinkedHashMaps keep
     * manifest order, so the summaries and the replacement list follow the package order.
     */
    private static final class Plan {
        /** Whether each dataset already exists, keyed by name. */
        final Map<String, Boolean> datasetExists = new LinkedHashMap<String, Boolean>();
        /** Whether each model already exists, keyed by name. */
        final Map<String, Boolean> modelExists = new LinkedHashMap<String, Boolean>();
        /** Whether each report already exists, keyed by path. */
        final Map<String, Boolean> reportExists = new LinkedHashMap<String, Boolean>();
        /** Whether the reports folder existed before the import. */
        boolean rootExists;
        /** Whether the foodmart connection exists. */
        boolean hasFoodmart;
        /** Files already in the report folder that did not come with the package. */
        final List<String> foreign = new ArrayList<String>();
        /** What --overwrite will replace, so it can be listed before asking. */
        final List<String> replacing = new ArrayList<String>();
        /** Datasets that failed; models built on them are not imported. */
        final List<String> failedDatasets = new ArrayList<String>();
        /**
         * Filled by importModels when a model is refused or its import fails; verify skips these
         * instead of reporting a second failure.
         */
        final List<String> failedModels = new ArrayList<String>();
    }

    /** Null when the import cannot continue: the reason is already printed. */
    private Plan check() throws IOException {
        Plan plan = new Plan();

        // A server without the page report dataset tree is older than the samples need.
        Map<String, Object> requires = Json.obj(manifest.get("requires"));
        // The probe runs only when the manifest asks for it; any status other than 404, even an
        // error, counts as the endpoint being present.
        if (requires != null && Boolean.TRUE.equals(requires.get("pagereportTree"))) {
            Http.Resp probe = http.body("POST", "/plugin/datafor-pagereport/api/dataset/tree",
                    "application/json", "{}");
            if (probe.status == 404) {
                failLine(t("这台服务器的 Datafor 版本太旧，示例需要 Datafor 10.02 或更高版本。请先升级再导入，这次没有做任何改动。",
                           "This server runs an older Datafor; the samples need Datafor 10.02 or later. Upgrade first. Nothing was changed."));
                return null;
            }
        }

        // strings() returns an empty list when requires or its connections key is missing, and the
        // loop then does nothing.
        List<String> needed = strings(requires == null ? null : requires.get("connections"));
        for (String conn : needed) {
            boolean up = connectionExists(conn);
            // hasFoodmart stays false when foodmart is not listed as required; verify then skips
            // the reports that use it.
            if ("foodmart".equals(conn)) plan.hasFoodmart = up;
            if (!up) warnLine(t("服务器上没有数据库连接 “" + conn + "”，用到它的示例（SQL 分页报表）导入后打不开。",
                                "There is no database connection \"" + conn + "\" on this server; the samples that use it (SQL paginated report) will not open."));
        }

        for (Map<String, Object> ds : list("datasets")) {
            String name = Json.str(ds, "name");
            // Dataset existence is answered by its connection file, see connectionExists.
            plan.datasetExists.put(name, connectionExists(name));
        }
        for (Map<String, Object> md : list("models")) {
            String name = Json.str(md, "name");
            // A model counts as existing when its catalog request returns a success status.
            plan.modelExists.put(name, http.get(MODELER + "/datasource/analysis/catalog/" + Http.enc(name)).ok());
        }

        String root = Json.str(manifest, "reportsRoot");
        plan.rootExists = repoFileExists(root);
        for (Map<String, Object> rep : list("reports")) {
            String path = Json.str(rep, "path");
            // When the reports folder is missing, no report is probed and all are recorded as
            // absent, which saves one request per report.
            plan.reportExists.put(path, plan.rootExists && repoFileExists(path));
        }

        // An existing report folder may hold files of its own; list them before asking.
        if (plan.rootExists) findForeign(root, plan);

        say("");
        say(t("将要导入：", "To import:"));
        say("  " + t("文件数据集 ", "File datasets ") + summary(plan.datasetExists));
        say("  " + t("分析模型   ", "Models        ") + summary(plan.modelExists));
        say("  " + t("报表       ", "Reports       ") + summary(plan.reportExists) + "  -> " + root);
        say("  " + t("只导入到", "Into ")
                + (tenant.isEmpty() ? t("默认租户", "the default tenant") : t("租户 ", "tenant ") + tenant)
                + t("，其他租户不受影响。", " only; other tenants are not affected."));
        // True when any dataset, model or report already exists; it decides whether the skip hint
        // is printed.
        boolean exists = plan.datasetExists.containsValue(true)
                || plan.modelExists.containsValue(true) || plan.reportExists.containsValue(true);
        if (!overwrite && exists) say("  " + t("已存在的会跳过，要覆盖请加 --overwrite。",
                                              "Items that already exist are skipped; add --overwrite to replace them."));
        // The replacement list is built in the order datasets, models, reports; reports are listed
        // by path without a prefix.
        if (overwrite) {
            collect(plan.replacing, plan.datasetExists, t("数据集 ", "dataset "));
            collect(plan.replacing, plan.modelExists, t("模型 ", "model "));
            collect(plan.replacing, plan.reportExists, "");
            if (!plan.replacing.isEmpty()) {
                say("");
                say(t("下面这些已存在，会被替换（数据集会清空重传，模型和报表的内容会被包里的替换）：",
                      "These exist and will be replaced (datasets are reloaded, models and reports get the package's content):"));
                for (String item : plan.replacing) say("  - " + item);
            }
        }
        if (!plan.foreign.isEmpty()) {
            say("");
            say(t(root + " 已经存在，里面有 " + plan.foreign.size() + " 个不是示例包带来的文件：",
                  root + " already exists and holds " + plan.foreign.size() + " files that did not come with the sample package:"));
            for (String f : plan.foreign) say("  - " + f);
            say(t("示例会放进同一个文件夹，这些文件不会被改动；但主页“示例”按修改时间取这个文件夹里最新的 5 个，导入后主页显示的可能换成示例。文件夹权限保持原样。",
                  "The samples go into the same folder and these files are not changed, but the home page shows the 5 most recently modified files of this folder, so it may show samples instead afterwards. The folder permissions stay as they are."));
            // Recorded as a warning because --yes bypasses the question that would otherwise have
            // been asked.
            if (yes) warnLine(t(root + " 里原有 " + plan.foreign.size() + " 个自己的文件，按 --yes 继续导入。",
                                root + " already had " + plan.foreign.size() + " files of its own; continuing because of --yes."));
        }
        return plan;
    }

    /**
     * Adds prefix + key for every entry whose value is true; collect(out, {a=true, b=false},
     * "model ") adds only "model a".
     */
    private static void collect(List<String> out, Map<String, Boolean> present, String prefix) {
        for (Map.Entry<String, Boolean> e : present.entrySet()) {
            if (e.getValue()) out.add(prefix + e.getKey());
        }
    }

    /** Lists the folder to find files that are not the package's, by path. */
    private void findForeign(String root, Plan plan) throws IOException {
        // depth=-1 requests the full subtree and showHidden=false leaves hidden files out of the
        // count.
        Http.Resp r = http.get("/api/repo/files/" + Http.pathId(root) + "/tree?depth=-1&showHidden=false");
        Map<String, Object> tree = r.ok() ? r.json() : null;
        if (tree == null) {
            // An unlistable folder gives a warning and an empty foreign list, so the folder
            // question is not asked.
            warnLine(t("没能列出 " + root + " 里已有的文件（", "Could not list the files already in " + root + " (") + r.status + ")");
            return;
        }
        // The package's reports, present or former, so a re-run does not count
        // the samples as foreign.
        Set<String> mine = new HashSet<String>(plan.reportExists.keySet());
        mine.addAll(strings(manifest.get("formerReports")));
        // depth=-1 nests the entries, and a single child may come as an object
        // rather than an array, so both shapes are handled.
        List<Object> stack = new ArrayList<Object>();
        stack.add(tree);
        while (!stack.isEmpty()) {
            // Entries that are not objects are skipped rather than stopping the walk.
            Map<String, Object> node = Json.obj(stack.remove(stack.size() - 1));
            if (node == null) continue;
            Map<String, Object> file = Json.obj(node.get("file"));
            String path = file == null ? null : Json.str(file, "path");
            // Only files count; folder entries are walked into but never listed as foreign.
            if (path != null && !"true".equals(Json.str(file, "folder"))
                    && !mine.contains(path)) {
                plan.foreign.add(path);
            }
            Object children = node.get("children");
            List<Object> kids = Json.arr(children);
            // A list of children is pushed element by element; a lone object is pushed as a single
            // node. A folder holding one file therefore still gets that file checked.
            if (kids != null) stack.addAll(kids);
            else if (children != null) stack.add(children);
        }
        // Sorted so the listing is stable across runs regardless of the walk order.
        Collections.sort(plan.foreign);
    }

    /**
     * For 4 entries with 1 existing and no --overwrite, the English text is "4 (1 exist, will be
     * skipped)". With none existing it is just "4", because the English suffix is empty.
     */
    private String summary(Map<String, Boolean> present) {
        int existing = 0;
        for (boolean e : present.values()) if (e) existing++;
        int total = present.size();
        return existing == 0 ? (total + t(" 个", "")) : (total + t(" 个（已存在 ", " (") + existing
                + (overwrite ? t(" 个，将覆盖）", " exist, will be replaced)") : t(" 个，将跳过）", " exist, will be skipped)")));
    }

    /** Datasets are named after their connection, so this answers for both. */
    private boolean connectionExists(String name) throws IOException {
        return repoFileExists("/etc/pdi/databases/" + name + ".kdb");
    }

    /** True when the repository returns non-empty properties for the path. */
    private boolean repoFileExists(String path) throws IOException {
        Http.Resp r = http.get("/api/repo/files/" + Http.pathId(path) + "/properties");
        return r.status == 200 && r.body != null && r.body.length > 0;
    }

    /**
     * For each dataset, each CSV file is uploaded, its asynchronous load is awaited and its row
     * count is checked. The first failing file stops the remaining files of that dataset and marks
     * the whole dataset failed. The import machine's time zone is sent with every upload.
     */
    private void importDatasets(Plan plan) throws IOException, InterruptedException {
        String tz = TimeZone.getDefault().getID();
        for (Map<String, Object> ds : list("datasets")) {
            String name = Json.str(ds, "name");
            // The key was put in by check from the same manifest list, so the lookup finds it.
            if (plan.datasetExists.get(name) && !overwrite) {
                skipLine(name + t("（已存在）", " (already exists)"));
                // A skipped dataset still gets the connection read grant.
                grantConnectionReadOrWarn(name);
                continue;
            }
            boolean ok = true;
            long rows = 0;
            for (Map<String, Object> f : maps(ds.get("files"))) {
                String csvName = Json.str(f, "file");
                String table = Json.str(f, "table");
                // The CSV path is relative to the content folder; its bare file name serves as
                // both the config key and the uploaded part name.
                File csv = new File(new File(pkg, "content"), csvName);
                String part = csv.getName();
                // headline 1 marks the first line as the header. truncate true with append false
                // replaces the table's rows, which is why a re-run with --overwrite reloads rather
                // than duplicates the data.
                Map<String, Object> config = Json.map(part,
                        Json.map("charset", "UTF-8", "truncate", Boolean.TRUE, "headline", 1L,
                                "separator", ",", "append", Boolean.FALSE, "table", table));
                // "s" followed by the current milliseconds; waitUpload uses it to find this
                // upload's status.
                String batch = "s" + System.currentTimeMillis();
                Map<String, Object> form = new LinkedHashMap<String, Object>();
                form.put("dataset", name);
                form.put("config", Json.write(config));
                form.put("timezone", tz);
                form.put("locale", "en-US");
                form.put("batch", batch);
                form.put("file", new Http.FilePart(part, "text/csv", Files.readAllBytes(csv.toPath())));

                // Five minutes for the upload request itself; the load that follows is timed
                // separately by waitUpload.
                Http.Resp r = http.multipart(MODELER + "/dataset/uploadFile", form, 5 * 60 * 1000);
                Map<String, Object> resp = r.json();
                // Fails when the answer is not JSON, when success is not true, or when code is
                // "403" even alongside success.
                if (resp == null || !Boolean.TRUE.equals(resp.get("success")) || "403".equals(Json.str(resp, "code"))) {
                    // The JSON code wins, otherwise the HTTP status; 409 is singled out because
                    // the dataset name is taken server-wide.
                    String code = resp == null ? String.valueOf(r.status) : Json.str(resp, "code");
                    if ("409".equals(code)) {
                        failLine(name + t("：这个数据集名已被本服务器的另一个租户占用（数据集名整台服务器唯一）。",
                                          ": this dataset name is already used by another tenant on this server (dataset names are unique per server)."));
                    } else {
                        failLine(name + " / " + table + ": " + (resp == null ? r.excerpt() : Json.str(resp, "msg")));
                    }
                    ok = false;
                    break;
                }
                String status = waitUpload(name, batch);
                // Only "1" passes; "2" and "timeout" both fail the dataset, with the status shown
                // in the message.
                if (!"1".equals(status)) {
                    failLine(name + " / " + table + t("：数据没有导入成功（状态 ", ": data load did not finish (status ")
                            + status + ")");
                    ok = false;
                    break;
                }
                // The expected count comes from the manifest's rows number for this file.
                long expected = ((Number) f.get("rows")).longValue();
                long actual = tableRows(name, table);
                // Any mismatch fails, including -1 when tableRows could not read a count.
                if (actual != expected) {
                    failLine(name + " / " + table + t("：行数不对，应为 " + expected + "，实际 " + actual,
                                                      ": row count is " + actual + ", expected " + expected));
                    ok = false;
                    break;
                }
                // Sums the verified counts; two tables of 100 and 250 rows report "(2 tables, 350
                // rows)".
                rows += actual;
            }
            if (ok) {
                okLine(name + t("（" + maps(ds.get("files")).size() + " 张表，" + rows + " 行）",
                                " (" + maps(ds.get("files")).size() + " tables, " + rows + " rows)"));
                grantConnectionReadOrWarn(name);
            } else {
                // Recorded so importModels refuses the models built on this dataset.
                plan.failedDatasets.add(name);
            }
        }
    }

    /** A failed grant is reported as a note, not a failure. */
    private void grantConnectionReadOrWarn(String name) throws IOException {
        String problem = grantConnectionRead(name);
        if (problem != null) {
            warnLine(name + t("：没能给它的数据库连接加“所有登录用户读”，非管理员打开示例会报没有权限。请在控制台数据源权限里手工加（",
                              ": read access for all signed-in users could not be added to its database connection; non-administrators will get a permission error on the samples. Add it in the console data source permissions (") + problem + ")");
        }
    }

    /**
     * Adds read access for all signed-in users to the dataset's connection,
     * writing the existing entries back unchanged.
     *
     * @return A message when the grant cannot be made, null when it is in place.
     */
    private String grantConnectionRead(String name) throws IOException {
        String path = "/etc/pdi/databases/" + name + ".kdb";
        String aclPath = "/api/repo/files/" + Http.pathId(path) + "/acl";
        Http.Resp r = http.get(aclPath);
        Map<String, Object> acl = r.ok() ? r.json() : null;
        // A non-success or non-JSON answer becomes a message of status plus excerpt, and nothing
        // is written.
        if (acl == null) return r.status + " " + r.excerpt();

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<repositoryFileAclDto>");
        for (Object o : aces(acl)) {
            Map<String, Object> a = Json.obj(o);
            String recipient = Json.str(a, "recipient");
            String type = Json.str(a, "recipientType");
            // Already granted: nothing to write.
            if ("Authenticated".equals(recipient) && "1".equals(type)) return null;
            // Each existing entry is copied field by field, keeping its modifiable flag,
            // permissions, recipient and type as returned.
            xml.append("<aces><modifiable>").append(Json.str(a, "modifiable")).append("</modifiable>");
            Object perms = a.get("permissions");
            List<Object> many = Json.arr(perms);
            if (many == null) {
                // A single permission comes as a bare value rather than a list.
                many = new ArrayList<Object>();
                // For example, "permissions": 3 becomes a one-element list and yields a single
                // <permissions>3</permissions> element.
                many.add(perms);
            }
            for (Object p : many) {
                xml.append("<permissions>").append(String.valueOf(p)).append("</permissions>");
            }
            xml.append("<recipient>").append(xmlText(recipient))
               .append("</recipient><recipientType>").append(type).append("</recipientType></aces>");
        }
        // The new entry goes last with permissions 0, the same value grantModelRead gives the
        // Authenticated entry.
        xml.append("<aces><modifiable>true</modifiable><permissions>0</permissions>"
                + "<recipient>Authenticated</recipient><recipientType>1</recipientType></aces>");
        // The inheritance flag is copied unchanged, so whether parent entries apply stays as it
        // was.
        xml.append("<entriesInheriting>").append(Json.str(acl, "entriesInheriting"))
           .append("</entriesInheriting>");
        String id = Json.str(acl, "id");
        // The id is written only when the server returned one.
        if (id != null) xml.append("<id>").append(id).append("</id>");
        String owner = Json.str(acl, "owner");
        // The owner falls back to the signed-in user and the owner type to "0" when the ACL does
        // not name them.
        xml.append("<owner>").append(xmlText(owner == null ? user : owner))
           .append("</owner><ownerType>").append(Json.str(acl, "ownerType") == null ? "0" : Json.str(acl, "ownerType"))
           .append("</ownerType></repositoryFileAclDto>");

        Http.Resp put = http.body("PUT", aclPath, "application/xml", xml.toString());
        return put.ok() ? null : put.status + " " + put.excerpt();
    }

    /** Escapes text interpolated into the XML. */
    private static String xmlText(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The upload loads asynchronously; polls until the batch reports status 1 or 2. */
    private String waitUpload(String dataset, String batch) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + UPLOAD_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            Map<String, Object> resp = http.get(MODELER + "/dataset/queryFileList?dataset="
                    + Http.enc(dataset) + "&batch=" + Http.enc(batch)).json();
            List<Object> files = resp == null ? null : Json.arr(resp.get("data"));
            if (files != null && !files.isEmpty()) {
                String status = Json.str(Json.obj(files.get(0)), "status");
                if ("1".equals(status) || "2".equals(status)) return status;
            }
        }
        return "timeout";
    }

    /**
     * Accepts the count as a JSON number or a numeric string: "1200" gives 1200, while "1,200", a
     * missing data field or a non-JSON answer gives -1.
     */
    private long tableRows(String dataset, String table) throws IOException {
        Map<String, Object> resp = http.form("POST", MODELER + "/dataset/data/total",
                Http.fields("dataset", dataset, "table", table)).json();
        Object data = resp == null ? null : resp.get("data");
        if (data instanceof Number) return ((Number) data).longValue();
        try { return data == null ? -1 : Long.parseLong(String.valueOf(data)); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * Each model zip goes through the repository import with overwriteFile true. An existing model
     * only gets this far under --overwrite, so replacement is intended. ACLs are not applied on
     * import, so read access is granted separately afterwards.
     */
    private void importModels(Plan plan) throws IOException {
        for (Map<String, Object> md : list("models")) {
            String name = Json.str(md, "name");
            String ds = Json.str(md, "dataset");
            // The existence check comes first, so an existing model is skipped even when its
            // dataset failed, is not put in failedModels, and is still queried by verify.
            if (plan.modelExists.get(name) && !overwrite) {
                skipLine(name + t("（已存在）", " (already exists)"));
                continue;
            }
            if (plan.failedDatasets.contains(ds)) {
                // A model on a dataset that did not arrive cannot work.
                failLine(name + t("：数据集 " + ds + " 没导进去，模型不导入。",
                                  ": not imported because dataset " + ds + " failed."));
                plan.failedModels.add(name);
                continue;
            }
            // The zip path is relative to the content folder; its bare name is sent as the file
            // name override.
            File zip = new File(new File(pkg, "content"), Json.str(md, "zip"));
            Map<String, Object> form = new LinkedHashMap<String, Object>();
            form.put("smart", "false");
            form.put("overwriteFile", "true");
            form.put("applyAclPermissions", "false");
            form.put("overwriteAclPermissions", "false");
            form.put("retainOwnership", "false");
            form.put("fileNameOverride", zip.getName());
            form.put("fileUpload", new Http.FilePart(zip.getName(), "application/zip",
                    Files.readAllBytes(zip.toPath())));
            Http.Resp r = http.multipart(MODELER + "/repo/files/import", form, 5 * 60 * 1000);
            Map<String, Object> resp = r.json();
            if (resp == null || !Boolean.TRUE.equals(resp.get("success"))) {
                failLine(name + ": " + (resp == null ? r.status + " " + r.excerpt() : Json.str(resp, "msg")));
                plan.failedModels.add(name);
                continue;
            }
            // The model is imported without ACLs, so grant read access to all signed-in users.
            String grantFailure = grantModelRead(name);
            if (grantFailure != null) {
                warnLine(name + t("：模型已导入，但没能给“所有登录用户”加读权限，请在控制台模型权限里手工加（",
                                  ": imported, but read access for all signed-in users could not be added; add it in the console (") + grantFailure + ")");
            }
            // Counted as a success even when the grant produced a note, because the model itself
            // is in place.
            okLine(name);
        }
    }

    /**
     * Adds read access for all signed-in users to the model's analysis ACL.
     *
     * @return A message when the grant cannot be made, null when it is in place.
     */
    private String grantModelRead(String name) throws IOException {
        String path = MODELER + "/datasource/analysis/" + Http.enc(name) + "/acl";
        Http.Resp r = http.get(path);
        Map<String, Object> acl = r.json();
        // An ACL without an aces key is treated as unreadable, and nothing is written.
        if (acl == null || acl.get("aces") == null) return r.status + " " + r.excerpt();

        List<Object> aces = aces(acl);
        for (Object o : aces) {
            Map<String, Object> a = Json.obj(o);
            if ("Authenticated".equals(Json.str(a, "recipient")) && "1".equals(Json.str(a, "recipientType"))) return null;
        }
        // The whole ACL is sent back with the new entry added.
        List<Object> perms = new ArrayList<Object>();
        // Permissions are sent as a list holding 0, the same value used for the connection grant.
        perms.add(0L);
        aces.add(Json.map("recipient", "Authenticated", "recipientType", 1L,
                "permissions", perms, "modifiable", Boolean.TRUE));
        acl.put("aces", aces);
        Http.Resp put = http.body("PUT", path, "application/json", Json.write(acl));
        Map<String, Object> resp = put.json();
        // A non-JSON answer or a missing success flag returns status plus excerpt as the failure
        // message.
        if (resp == null || !Boolean.TRUE.equals(resp.get("success"))) return put.status + " " + put.excerpt();
        return null;
    }

    /**
     * All reports arrive in one zip. It is skipped only when every report exists and --overwrite
     * is off. If even one is missing, the whole zip is imported with overwriteFile false.
     */
    private void importReports(Plan plan) throws IOException {
        String root = Json.str(manifest, "reportsRoot");
        // containsValue(false) is also false for an empty report list, so a manifest without
        // reports gives a single SKIP line unless --overwrite is set.
        if (!plan.reportExists.containsValue(false) && !overwrite) {
            skipLine(root + t("（全部已存在）", " (all reports already exist)"));
            return;
        }
        File zip = new File(new File(pkg, "content"), Json.str(manifest, "reportsZip"));
        // The package is imported into the parent of the reports folder.
        String parent = root.substring(0, root.lastIndexOf('/'));
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("importDir", parent.isEmpty() ? "/" : parent);
        form.put("smart", "false");
        form.put("overwriteFile", overwrite ? "true" : "false");
        // Unlike the model import, the zip's ACLs are applied; overwriteAclPermissions false is
        // sent alongside it.
        form.put("applyAclPermissions", "true");
        form.put("overwriteAclPermissions", "false");
        form.put("retainOwnership", "false");
        form.put("fileNameOverride", zip.getName());
        form.put("fileUpload", new Http.FilePart(zip.getName(), "application/zip",
                Files.readAllBytes(zip.toPath())));
        // Ten minutes, twice the model import timeout, because one zip carries every report.
        Http.Resp r = http.multipart(MODELER + "/repo/files/import", form, 10 * 60 * 1000);
        Map<String, Object> resp = r.json();
        if (resp == null || !Boolean.TRUE.equals(resp.get("success"))) {
            failLine(root + ": " + (resp == null ? r.status + " " + r.excerpt() : Json.str(resp, "msg")));
            return;
        }
        // A folder created by this import is made read-only for signed-in users;
        // an existing folder keeps its permissions.
        if (!plan.rootExists) {
            String fenceFailure = ensureReadOnlyRoot(root);
            if (fenceFailure != null) {
                warnLine(root + t("：没能设成“登录用户只读”，请在控制台文件夹权限里设置（",
                                  ": could not be made read-only for signed-in users; set it in the console (") + fenceFailure + ")");
            }
        }
        // Counts reports that were missing plus, with --overwrite, those replaced; 5 reports with
        // 2 existing and no --overwrite give 3.
        int count = 0;
        for (Map.Entry<String, Boolean> e : plan.reportExists.entrySet()) {
            if (e.getValue() && !overwrite) continue;
            count++;
        }
        okLine(root + t("（" + count + " 个报表）", " (" + count + " reports)"));
    }

    /**
     * Gives the folder its own ACL: read for signed-in users, full control for
     * administrators, no inheritance.
     *
     * @return A message when the ACL cannot be written, null when it is in place.
     */
    private String ensureReadOnlyRoot(String root) throws IOException {
        String path = "/api/repo/files/" + Http.pathId(root) + "/acl";
        Map<String, Object> acl = http.get(path).json();
        // Nothing to do when the folder is already detached, signed-in users only
        // read and nobody but administrators holds more.
        if (acl != null && "false".equals(Json.str(acl, "entriesInheriting"))) {
            // closed is true when the Authenticated entry holds 0, whether as a bare "0" or as the
            // list "[0]". othersWider turns true when any recipient other than Administrator holds
            // a value other than 0.
            boolean closed = false, othersWider = false;
            for (Object o : aces(acl)) {
                Map<String, Object> a = Json.obj(o);
                String who = Json.str(a, "recipient");
                String value = String.valueOf(a.get("permissions"));
                // If several Authenticated entries appear, the last one decides closed.
                if ("Authenticated".equals(who)) { closed = "0".equals(value) || "[0]".equals(value); continue; }
                if (!"Administrator".equals(who) && !"0".equals(value) && !"[0]".equals(value)) othersWider = true;
            }
            // Authenticated [0] with Administrator [4] gives closed true and othersWider false, so
            // nothing is written; inheritance still on always rewrites.
            if (closed && !othersWider) return null;
        }
        // When the ACL could not be read, the owner becomes the signed-in user and no id is sent.
        String owner = acl == null ? user : Json.str(acl, "owner");
        String id = acl == null ? null : Json.str(acl, "id");
        StringBuilder xml = new StringBuilder();
        // Authenticated gets 0 and Administrator 4, both modifiable, and entriesInheriting false
        // so the parent's entries stop applying.
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><repositoryFileAclDto>")
           .append("<aces><modifiable>true</modifiable><permissions>0</permissions>")
           .append("<recipient>Authenticated</recipient><recipientType>1</recipientType></aces>")
           .append("<aces><modifiable>true</modifiable><permissions>4</permissions>")
           .append("<recipient>Administrator</recipient><recipientType>1</recipientType></aces>")
           .append("<entriesInheriting>false</entriesInheriting>");
        if (id != null) xml.append("<id>").append(id).append("</id>");
        xml.append("<owner>").append(xmlText(owner == null ? user : owner))
           .append("</owner><ownerType>0</ownerType></repositoryFileAclDto>");
        Http.Resp r = http.body("PUT", path, "application/xml", xml.toString());
        return r.ok() ? null : r.status + " " + r.excerpt();
    }

    /**
     * Normalizes the aces field to a list: a list is returned as is, a single object is wrapped,
     * and a missing field gives an empty list.
     */
    private static List<Object> aces(Map<String, Object> acl) {
        Object o = acl.get("aces");
        List<Object> arr = Json.arr(o);
        if (arr != null) return arr;
        List<Object> one = new ArrayList<Object>();
        if (o != null) one.add(o);
        return one;
    }

    /**
     * Models are checked with an MDX query. Reports are checked for presence, and paginated ones
     * are also rendered to CSV. Other report kinds are only checked for presence.
     */
    private void verify(Plan plan) throws IOException {
        for (Map<String, Object> md : list("models")) {
            String name = Json.str(md, "name");
            // Models that already failed are not queried again; skipped existing models still are.
            if (plan.failedModels.contains(name)) continue;
            String err = runMdx(name, Json.str(md, "cube"), Json.str(md, "measure"));
            if (err == null) {
                okLine(t("模型能查询：", "Model answers queries: ") + name);
            } else {
                failLine(t("模型查询出错：", "Model query failed: ") + name + " - " + err);
            }
        }

        for (Map<String, Object> rep : list("reports")) {
            String path = Json.str(rep, "path");
            String kind = Json.str(rep, "kind");
            // A missing report fails here even if the import step printed OK, because the server's
            // import answer does not list files.
            if (!repoFileExists(path)) {
                failLine(t("报表不在服务器上：", "Report missing on the server: ") + path);
                continue;
            }
            // A report on the foodmart connection cannot run without it.
            List<String> conns = strings(rep.get("connections"));
            // hasFoodmart was set in check; without the connection the report would be reported as
            // broken rather than unchecked.
            if (conns.contains("foodmart") && !plan.hasFoodmart) {
                skipLine(path + t("（没有 foodmart 连接，不核对）", " (no foodmart connection, not checked)"));
                continue;
            }
            if ("pagereport".equals(kind)) {
                // A paginated report is checked by exporting it as CSV.
                Http.Resp r = http.get(
                        "/plugin/datafor-pagereport/api/render/export?path=" + Http.enc(path) + "&format=csv",
                        5 * 60 * 1000);
                // Success needs a success status, a non-empty body and a content type that is
                // neither JSON nor HTML, since errors arrive in those forms.
                if (r.ok() && r.body.length > 0 && !r.contentType.contains("json") && !r.contentType.contains("html")) {
                    okLine(t("能打开：", "Opens: ") + path);
                } else {
                    failLine(t("分页报表打不开：", "Paginated report does not render: ") + path
                            + " - " + r.status + " " + r.excerpt());
                }
            } else {
                okLine(t("已就位：", "In place: ") + path);
            }
        }
    }

    /** Returns null when the query runs and returns at least one data cell. */
    private String runMdx(String model, String cube, String measure) throws IOException {
        String cubeName = cube == null ? model : cube;
        // A ']' inside a name is doubled for MDX brackets. Measure "Amount" on model "Sales"
        // without a cube gives "SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales]".
        String mdx = "SELECT {[Measures].[" + measure.replace("]", "]]")
                + "]} ON COLUMNS FROM [" + cubeName.replace("]", "]]") + "]";
        Map<String, Object> cubeRef = Json.map(
                "uniqueName", "[" + model + "].[" + model + "].[" + cubeName + "].[" + cubeName + "]",
                "name", cubeName, "schema", model, "caption", cubeName, "visible", Boolean.TRUE,
                "connection", model, "catalog", model);
        Map<String, Object> details = Json.map("axis", "COLUMNS", "location", "BOTTOM",
                "measures", new ArrayList<Object>());
        Map<String, Object> queryModel = Json.map(
                "axes", new LinkedHashMap<String, Object>(),
                "details", details,
                "calculatedMeasures", new ArrayList<Object>(),
                "calculatedMembers", new ArrayList<Object>(),
                "visualTotals", Boolean.FALSE);
        Map<String, Object> request = Json.map(
                "name", "samples-check-" + System.currentTimeMillis(),
                "mdx", mdx, "cube", cubeRef, "queryModel", queryModel,
                "parameters", new LinkedHashMap<String, Object>(),
                "plugins", new LinkedHashMap<String, Object>(),
                "properties", new LinkedHashMap<String, Object>(),
                "metadata", new LinkedHashMap<String, Object>(),
                "queryType", "OLAP", "type", "MDX");

        Http.Resp r = http.body("POST", "/plugin/datafor/api/admin/query/execute",
                "application/json", Json.write(request));
        Map<String, Object> resp = r.json();
        // A non-JSON answer is reported as status plus excerpt; an error field is reported by its
        // text.
        if (resp == null) return r.status + " " + r.excerpt();
        if (resp.get("error") != null) return String.valueOf(resp.get("error"));
        // The cellset is a list of rows of cells; rows that are not lists are treated as empty.
        List<Object> cellset = Json.arr(resp.get("cellset"));
        if (cellset != null) {
            for (Object row : cellset) {
                List<Object> cells = Json.arr(row);
                for (Object cell : (cells == null ? new ArrayList<Object>() : cells)) {
                    if ("DATA_CELL".equals(Json.str(Json.obj(cell), "type"))) return null;
                }
            }
        }
        // The MDX is included so a maintainer can rerun the query by hand.
        return t("查询没有返回数据（" + mdx + "）", "the query returned no data (" + mdx + ")");
    }

    // --- helpers --------------------------------------------------------------

    private List<Map<String, Object>> list(String key) { return maps(manifest.get(key)); }

    /**
     * Each array element is converted with Json.obj; a non-array value gives an empty list rather
     * than an error.
     */
    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        List<Object> arr = Json.arr(o);
        if (arr != null) for (Object e : arr) out.add(Json.obj(e));
        return out;
    }

    /**
     * Each element becomes its String.valueOf text; a non-array value gives an empty list.
     */
    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<String>();
        List<Object> arr = Json.arr(o);
        if (arr != null) for (Object e : arr) out.add(String.valueOf(e));
        return out;
    }

}
