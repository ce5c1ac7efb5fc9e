/*
 * Stand-in miner: a device that can't be had here, not the real firmware. It plays one miner of the
 * given firmware on a loopback address, answering that firmware's own APIs in their wire format
 * (TCP 4028, and Braiins' REST API on HTTP port 80, which needs root) from the values in
 * stubs/<firmware>.properties, and sends the miner's IP report to the app on this machine: once at
 * the start and again for each line typed on stdin. Ctrl-C stops it.
 *
 *   java stubs/StubMiner.java braiins|whatsminer|stock [127.0.0.x] [values file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Loads one miner's readings from a properties file and answers that firmware's APIs from them,
 * reading the values again on every request, so editing the shared Properties changes later
 * answers. serve() binds TCP 4028 on the given address and handles one connection at a time: it
 * reads a single JSON request up to its matching closing brace, takes the cmd or command name, and
 * has answer() build the reply for the chosen firmware. For braiins, serve() also starts an HTTP
 * server on port 80, where every path except auth/login needs the random token that login hands
 * out. sendIpReport() sends one UDP datagram to the loopback address, once after serve() and again
 * for each stdin line.
 */
public class StubMiner {
    private final String firmware, ip;
    private final Properties v = new Properties();
    private final String token = UUID.randomUUID().toString();

    public static void main(String[] args) throws Exception {
        String firmware = args[0];
        String ip = args.length > 1 ? args[1] : "127.0.0.2";
        Path values = Path.of(args.length > 2 ? args[2] : "stubs/" + firmware + ".properties");
        StubMiner miner = new StubMiner(firmware, ip, values);
        miner.serve();
        System.out.println("Stand-in " + firmware + " miner on " + ip + "; Enter sends its IP report again");
        miner.sendIpReport();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) miner.sendIpReport();
        Thread.currentThread().join();
    }

    StubMiner(String firmware, String ip, Path values) throws IOException {
        this.firmware = firmware;
        this.ip = ip;
        try (Reader r = Files.newBufferedReader(values)) { v.load(r); }
    }

    // ── values ──────────────────────────────────────────────────────────────────

    private String s(String key) { return v.getProperty(key, "").trim(); }
    private double d(String key) { return s(key).isEmpty() ? 0 : Double.parseDouble(s(key)); }
    private long l(String key) { return (long) d(key); }
    private boolean sleeping() { return Boolean.parseBoolean(s("sleeping")); }
    private boolean answers(String call) { return !Arrays.asList(s("unsupported").split(",")).contains(call); }
    private List<Integer> boards() { return IntStream.rangeClosed(1, (int) d("boards")).boxed().collect(Collectors.toList()); }
    private List<Integer> fans() {
        return Arrays.stream(s("fans").split(",")).filter(f -> !f.isBlank()).map(f -> Integer.parseInt(f.trim())).collect(Collectors.toList());
    }
    /** A sleeping miner hashes nothing. */
    private double boardGhs(int b) { return sleeping() ? 0 : d("board" + b + ".ghs"); }
    private double totalGhs() { return boards().stream().mapToDouble(this::boardGhs).sum(); }
    private double maxOf(String field) { return boards().stream().mapToDouble(b -> d("board" + b + "." + field)).max().orElse(0); }
    private double minOf(String field) { return boards().stream().mapToDouble(b -> d("board" + b + "." + field)).min().orElse(0); }
    private double avgOf(String field) { return boards().stream().mapToDouble(b -> d("board" + b + "." + field)).average().orElse(0); }
    private long chips() { return boards().stream().mapToLong(b -> l("board" + b + ".chips")).sum(); }
    private List<Integer> pools() { return IntStream.rangeClosed(1, 3).filter(i -> !s("pool" + i + ".url").isEmpty()).boxed().collect(Collectors.toList()); }
    /** "code:text,code:text" */
    private List<String[]> errors() {
        return Arrays.stream(s("errors").split(",")).filter(e -> !e.isBlank()).map(e -> e.trim().split(":", 2)).collect(Collectors.toList());
    }

    // ── serving ─────────────────────────────────────────────────────────────────

    void serve() throws IOException {
        ServerSocket api = new ServerSocket(4028, 50, InetAddress.getByName(ip));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket c = api.accept()) {
                    c.setSoTimeout(5000);
                    String command = readCommand(c.getInputStream());
                    c.getOutputStream().write(answer(command).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    if (api.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        if (firmware.equals("braiins")) serveRest();
    }

    private static String readCommand(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c, depth = 0;
        while ((c = in.read()) > 0) {
            sb.append((char) c);
            if (c == '{') depth++;
            if (c == '}' && --depth == 0) break;
        }
        in.skip(in.available());  // the cgminer request's closing NUL
        Matcher m = Pattern.compile("\"(?:cmd|command)\"\\s*:\\s*\"([^\"]+)\"").matcher(sb);
        return m.find() ? m.group(1) : "";
    }

    private String answer(String command) {
        switch (firmware) {
            case "whatsminer": return json(whatsminer(command));
            case "stock": return stock(command) + "\0";
            // Only version gets an answer on 4028 here, and every other command gets Invalid
            // command, whereas Braiins OS also answers cgminer commands such as summary and pools
            // on this port.
            default: return json(command.equals("version")
                    ? obj("STATUS", List.of(obj("STATUS", "S", "Msg", "BOSer Version")),
                          "VERSION", List.of(obj("BOSer", s("firmware"), "API", "3.7")), "id", 1)
                    : cgminerError()) + "\0";
        }
    }

    private static Map<String, Object> cgminerError() {
        return obj("STATUS", List.of(obj("STATUS", "E", "Msg", "Invalid command")), "id", 1);
    }

    private static Map<String, Object> cgminer(String section, Object body) {
        return obj("STATUS", List.of(obj("STATUS", "S", "When", System.currentTimeMillis() / 1000)),
                section, body, "id", 1);
    }

    // ── Whatsminer: {"cmd": …}, hashrates in MH/s ───────────────────────────────

    private Object whatsminer(String cmd) {
        if (!answers(cmd)) return obj("STATUS", "E", "Code", 14, "Msg", "invalid cmd", "Description", "");
        switch (cmd) {
            // MHS av, 5s, 1m and 15m all carry the same total, while a real Whatsminer averages
            // each window separately, so the four differ.
            case "summary": return cgminer("SUMMARY", List.of(obj(
                    "Elapsed", l("uptime_s"), "MHS av", totalGhs() * 1000, "MHS 5s", totalGhs() * 1000,
                    "MHS 1m", totalGhs() * 1000, "MHS 15m", totalGhs() * 1000, "Target MHS", d("target_ghs") * 1000,
                    "Accepted", l("accepted"), "Rejected", l("rejected"), "Stale", l("stale"),
                    "Hardware Errors", l("hw_errors"), "Temperature", maxOf("board_temp"),
                    "freq_avg", (long) avgOf("freq_mhz"), "Target Freq", (long) avgOf("freq_mhz"),
                    "Fan Speed In", fans().get(0), "Fan Speed Out", fans().get(1),
                    "Power", sleeping() ? 0 : l("power_w"), "Power Limit", l("power_limit_w"), "Power Mode", s("power_mode"),
                    "Chip Temp Min", minOf("chip_temp_min"), "Chip Temp Max", maxOf("chip_temp"),
                    "Chip Temp Avg", avgOf("chip_temp"), "Env Temp", d("env_temp"), "Uptime", l("uptime_s"),
                    "MAC", s("mac").toUpperCase(), "Firmware Version", "'" + s("firmware") + "'",
                    "Pool Rejected%", percent(l("rejected")), "Pool Stale%", percent(l("stale")), "Best Share", l("best_share"))));
            case "devs": return cgminer("DEVS", boards().stream().map(b -> obj(
                    "ASC", b - 1, "Slot", b - 1, "Enabled", "Y", "Status", "Alive",
                    "MHS av", boardGhs(b) * 1000, "MHS 5s", boardGhs(b) * 1000,
                    "Temperature", d("board" + b + ".board_temp"), "Chip Frequency", l("board" + b + ".freq_mhz"),
                    "Chip Temp Min", d("board" + b + ".chip_temp_min"), "Chip Temp Max", d("board" + b + ".chip_temp"),
                    "Chip Temp Avg", (d("board" + b + ".chip_temp") + d("board" + b + ".chip_temp_min")) / 2,
                    "Effective Chips", l("board" + b + ".chips"), "PCB SN", s("board" + b + ".serial"),
                    "Hardware Errors", l("hw_errors") / boards().size())).collect(Collectors.toList()));
            case "pools": return cgminer("POOLS", cgminerPools());
            case "devdetails": return cgminer("DEVDETAILS", boards().stream().map(b -> obj(
                    "DEVDETAILS", b - 1, "Name", "SM", "ID", b - 1, "Driver", "bitmicro", "Kernel", "", "Model", s("model")))
                    .collect(Collectors.toList()));
            case "get_version": return btminer(obj("api_ver", "2.0.5", "fw_ver", s("firmware")));
            case "get_psu": return btminer(obj("name", "power", "model", s("psu_model"), "serial_no", s("psu_serial"),
                    "vin", s("psu_vin"), "pin", String.valueOf(sleeping() ? 0 : l("power_w")),
                    "fan_speed", s("psu_fan"), "temp0", s("psu_temp")));
            case "get_miner_info": return btminer(obj("hostname", s("hostname"), "mac", s("mac").toUpperCase(),
                    "minersn", s("serial"), "ip", ip));
            case "get_error_code": return btminer(obj("error_code", errors().stream()
                    .map(e -> obj(e[0], java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')))
                    .collect(Collectors.toList())));
            case "status": return btminer(obj("mineroff", String.valueOf(sleeping()),
                    "mineroff_reason", sleeping() ? s("sleep_reason") : "", "FirmwareVersion", "'" + s("firmware") + "'"));
            default: return obj("STATUS", "E", "Code", 14, "Msg", "invalid cmd", "Description", "");
        }
    }

    private static Map<String, Object> btminer(Object msg) {
        return obj("STATUS", "S", "When", System.currentTimeMillis() / 1000, "Code", 131, "Msg", msg, "Description", "");
    }

    private double percent(long part) {
        double all = l("accepted") + l("rejected") + l("stale");
        return all == 0 ? 0 : Math.round(part / all * 10000) / 100.0;
    }

    private List<Object> cgminerPools() {
        return pools().stream().map(i -> obj("POOL", i - 1, "URL", s("pool" + i + ".url"), "User", s("pool" + i + ".user"),
                "Status", "Alive", "Stratum Active", i == 1, "Accepted", i == 1 ? l("accepted") : 0,
                "Rejected", i == 1 ? l("rejected") : 0, "Stale", i == 1 ? l("stale") : 0)).collect(Collectors.toList());
    }

    // ── stock Antminer: {"command": …}, hashrates in GH/s ───────────────────────

    private String stock(String command) {
        if (!answers(command)) return json(cgminerError());
        switch (command) {
            case "version": return json(cgminer("VERSION", List.of(obj("BMMiner", "1.0.0", "API", "3.1",
                    "Miner", "uart_trans.1.3", "CompileTime", s("firmware"), "Type", s("model")))));
            case "summary": return json(cgminer("SUMMARY", List.of(obj("Elapsed", l("uptime_s"),
                    "GHS 5s", String.format(Locale.US, "%.2f", totalGhs()), "GHS av", totalGhs(), "GHS 30m", totalGhs(),
                    "Accepted", l("accepted"), "Rejected", l("rejected"), "Stale", l("stale"),
                    "Hardware Errors", l("hw_errors"), "Pool Rejected%", percent(l("rejected")),
                    "Pool Stale%", percent(l("stale")), "Best Share", l("best_share")))));
            case "stats": {
                Map<String, Object> st = obj("STATS", 0, "ID", "BC50", "Elapsed", l("uptime_s"),
                        "total_rateideal", d("target_ghs"), "total_freqavg", avgOf("freq_mhz"),
                        "total_acn", chips(), "total_rate", totalGhs(), "fan_num", fans().size());
                for (int i = 0; i < fans().size(); i++) st.put("fan" + (i + 1), fans().get(i));
                for (int b : boards()) {
                    String k = "board" + b + ".";
                    st.put("temp" + b, (long) d(k + "board_temp"));
                    String chip = (long) d(k + "chip_temp_min") + "-" + (long) d(k + "chip_temp_min") + "-"
                            + (long) d(k + "chip_temp") + "-" + (long) d(k + "chip_temp");
                    st.put("temp_chip" + b, chip);
                    st.put("temp_pcb" + b, (long) d(k + "board_temp") + "-" + (long) d(k + "board_temp") + "-"
                            + (long) (d(k + "board_temp") + 5) + "-" + (long) (d(k + "board_temp") + 5));
                    st.put("chain_rate" + b, String.format(Locale.US, "%.2f", boardGhs(b)));
                    st.put("chain_acn" + b, l(k + "chips"));
                    st.put("chain_acs" + b, chipStatus(l(k + "chips")));
                    // Like the Whatsminer devs reply, this gives each chain an equal integer share
                    // of the total hardware errors instead of the chain's own count.
                    st.put("chain_hw" + b, l("hw_errors") / boards().size());
                    st.put("freq" + b, l(k + "freq_mhz"));
                }
                // The stock firmware writes no comma between the two objects of STATS.
                return json(cgminer("STATS", List.of(obj("BMMiner", "1.0.0", "Type", s("model")), st)))
                        .replace("},{\"STATS\":0", "}{\"STATS\":0");
            }
            case "pools": return json(cgminer("POOLS", cgminerPools()));
            default: return json(cgminerError());
        }
    }

    /** One "o" a working chip, in groups of eight. */
    private static String chipStatus(long chips) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chips; i++) sb.append(i > 0 && i % 8 == 0 ? " o" : "o");
        return sb.toString();
    }

    // ── Braiins OS: REST on port 80 ─────────────────────────────────────────────

    private void serveRest() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/api/v1/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object reply = null;
            int code = 200;
            if (path.equals("auth/login")) {
                if (body.matches("(?s).*\"username\"\\s*:\\s*\"root\".*")
                        && body.matches("(?s).*\"password\"\\s*:\\s*\"" + Pattern.quote(s("password")) + "\".*")) {
                    // The token is one random UUID fixed when the miner is built and it never
                    // expires, although the reply announces 3600 seconds. Braiins OS stops
                    // accepting a token once that time has passed.
                    reply = obj("token", token, "timeout_s", 3600);
                } else code = 401;
            } else if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (!answers(path) || (reply = braiins(path)) == null) {
                code = 404;
            }
            send(ex, code, reply == null ? "{\"message\":\"" + (code == 401 ? "Unauthorized" : "Not Found") + "\"}" : json(reply));
        });
        http.start();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, Object> ghs(double value) { return obj("gigahash_per_second", value); }
    private static Map<String, Object> degrees(double value) { return obj("degree_c", value); }

    private Object braiins(String path) {
        double total = totalGhs();
        switch (path) {
            case "miner/details": return obj("hostname", s("hostname"), "mac_address", s("mac"),
                    "miner_identity", obj("miner_model", s("model")), "serial_number", s("serial"),
                    "bos_version", obj("current", s("firmware"), "bos_plus", Boolean.parseBoolean(s("bos_plus"))),
                    "status", sleeping() ? 3 : 2, "system_uptime_s", l("uptime_s"), "bosminer_uptime_s", l("miner_uptime_s"),
                    "psu_info", obj("model_name", s("psu_model"), "serial_number", s("psu_serial")));
            case "miner/stats": {
                Map<String, Object> real = obj();
                // Every window from last_5s to since_restart gets the same total, while Braiins OS
                // reports a separate average for each window.
                for (String w : List.of("last_5s", "last_15s", "last_1m", "last_15m", "last_1h", "last_24h", "since_restart")) real.put(w, ghs(total));
                double watts = sleeping() ? 0 : d("power_w");
                return obj("miner_stats", obj("real_hashrate", real, "nominal_hashrate", ghs(d("target_ghs"))),
                        "power_stats", obj("approximated_consumption", obj("watt", watts),
                                "efficiency", obj("joule_per_terahash", total == 0 ? 0 : Math.round(watts / (total / 1000) * 10) / 10.0)),
                        "pool_stats", obj("accepted_shares", l("accepted"), "rejected_shares", l("rejected"), "stale_shares", l("stale")));
            }
            case "miner/hw/hashboards": return obj("hashboards", boards().stream().map(b -> {
                String k = "board" + b + ".";
                return obj("id", String.valueOf(b), "enabled", true, "chips_count", l(k + "chips"),
                        "current_frequency", obj("hertz", d(k + "freq_mhz") * 1e6), "board_temp", degrees(d(k + "board_temp")),
                        "highest_chip_temp", obj("temperature", degrees(d(k + "chip_temp"))),
                        "lowest_inlet_temp", degrees(d(k + "board_temp") - 8), "highest_outlet_temp", degrees(d(k + "board_temp") + 4),
                        "serial_number", s(k + "serial"),
                        "stats", obj("real_hashrate", obj("last_5s", ghs(boardGhs(b)), "since_restart", ghs(boardGhs(b)))));
            }).collect(Collectors.toList()));
            case "cooling/state": {
                int max = fans().stream().mapToInt(Integer::intValue).max().orElse(1);
                return obj("fans", IntStream.range(0, fans().size()).mapToObj(i -> obj("position", i, "rpm", fans().get(i),
                        "target_speed_ratio", Math.round(fans().get(i) * 100.0 / Math.max(max, 1)) / 100.0)).collect(Collectors.toList()),
                        "highest_temperature", obj("temperature", degrees(maxOf("chip_temp"))));
            }
            case "performance/tuner-state": return obj("mode_state", obj("powertargetmodestate",
                    obj("current_target", obj("watt", l("power_limit_w")))));
            case "pools/": return List.of(obj("name", "Default", "pools", pools().stream().map(i -> obj(
                    "url", s("pool" + i + ".url"), "user", s("pool" + i + ".user"), "enabled", true, "alive", true, "active", i == 1,
                    "stats", obj("accepted_shares", i == 1 ? l("accepted") : 0, "rejected_shares", i == 1 ? l("rejected") : 0,
                            "stale_shares", i == 1 ? l("stale") : 0))).collect(Collectors.toList())));
            case "miner/errors": return obj("errors", errors().stream().map(e -> obj("message", e.length > 1 ? e[1] : e[0],
                    "error_codes", List.of(obj("code", e[0], "reason", e.length > 1 ? e[1] : "")))).collect(Collectors.toList()));
            default: return null;
        }
    }

    // ── IP report ───────────────────────────────────────────────────────────────

    /** Stock and Braiins report "IP,MAC" on 14235; Whatsminer "IP:…MAC:…" on 8888. */
    void sendIpReport() throws IOException {
        boolean wm = firmware.equals("whatsminer");
        byte[] payload = (wm ? "IP:" + ip + "MAC:" + s("mac") : ip + "," + s("mac")).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), wm ? 8888 : 14235));
        }
    }

    // ── JSON ────────────────────────────────────────────────────────────────────

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i].toString(), kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (o instanceof Map) return ((Map<?, ?>) o).entrySet().stream()
                .map(e -> json(e.getKey().toString()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List) return ((List<?>) o).stream().map(StubMiner::json).collect(Collectors.joining(",", "[", "]"));
        return o.toString();
    }
}
