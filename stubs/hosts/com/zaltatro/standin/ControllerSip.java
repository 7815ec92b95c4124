/*
 * STAND-IN for the irrigation controller itself (the box behind the Wi-Fi stick): its state and
 * the answers to the SIP hex commands the app tunnels through `tunnelSip`, including the
 * "universal" 0C... messages of ESP-ME3, ESP-2WIRE and the ISK RC2. Layouts follow the app's own code:
 * src/main/res/raw/sipcommands.json (reply layouts), controllerType/ESPMESIPProcessing,
 * RZXSIPProcessing, ST8SIPProcessing (schedule pages and queue replies), rpc/RPCRequestManager
 * (request encodings) and universal/UniversalRequestManager, UniversalResponseProcessor, dto/*
 * (CDT blocks). Every reply is computed from the fields below; a set changes them, the next get
 * reads them; an unknown command gets the NAK "00"+"01" (command not supported).
 * Hex is upper case; SIP numbers are big-endian, universal (CDT) numbers little-endian.
 */
package com.zaltatro.standin;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers hex command strings in handle, which upper-cases the input, dispatches on the first byte
 * and turns any RuntimeException from a command that is too short into the bad-length NAK. For the
 * universal family, 0C messages go through universal, which checks the little-endian payload
 * length before switching on the two-byte message type. SIP schedule pages 20/21 and the CDT ids
 * handled in cdtGet and cdtSet use the same arrays; other CDT ids are kept in a map keyed by id
 * and packed indices. Running stations sit in a queue timed by the wall clock: enqueue logs their
 * minutes to wateredMinutes at once, prune drops entries whose seconds have passed and moves
 * headStartedAt forward, and remaining counts down the head. The controller clock is the system
 * clock plus clockOffsetMillis, which the set-time and set-date commands adjust.
 */
public class ControllerSip {

    enum Family { ME, TM2, LCR, UNIVERSAL }

    /** model name (ControllerType constant) -> model id, family, programs, start times, stations */
    static final Object[][] MODELS = {
            {"ESP_ME", "0007", Family.ME, 4, 6, 22},
            {"ESP_TM2", "0005", Family.TM2, 3, 4, 12},
            {"ESP_TM2v2", "000A", Family.TM2, 3, 4, 12},
            {"ESP_TM2v3", "010A", Family.TM2, 3, 4, 12},
            {"TM2R", "0014", Family.TM2, 3, 4, 12},
            {"TRU", "0015", Family.TM2, 3, 4, 12},
            {"ST8X_WF", "0006", Family.LCR, 0, 6, 8},
            {"ST8X_WF2", "0008", Family.LCR, 0, 6, 8},
            {"ESP_RZXe", "0003", Family.LCR, 0, 6, 8},
            {"ESP_RZXe2", "0103", Family.LCR, 0, 6, 8},
            {"ESP_ME3", "0009", Family.UNIVERSAL, 4, 6, 22},
            {"ESP_2WIRE", "0011", Family.UNIVERSAL, 4, 6, 50},
            {"RC2", "0812", Family.UNIVERSAL, 3, 4, 8},
            {"LXME2", "000C", Family.UNIVERSAL, 40, 10, 12},
    };

    static final int NAK_NOT_SUPPORTED = 0x01, NAK_BAD_LENGTH = 0x02, NAK_INCOMPATIBLE = 0x04;
    static final int PROGRAM_START_OFF = 0xFFFF;      // SIP program start time "off" (RBProgram.START_OFF)
    static final int UNIVERSAL_START_OFF = 1440;      // RBProgram.ESP2_START_OFF
    static final int LCR_START_OFF = 1440;            // RBRZXStation.START_OFF (minutes)
    /** internal frequency kinds, numbered as RBFrequency.FrequencyType.values() (the LCR wire code) */
    static final int CUSTOM = 0, ODD = 1, EVEN = 2, CYCLIC = 3;

    // ---- identity -------------------------------------------------------------------------
    public final String model;
    public final String modelId;
    public final Family family;
    public final int programs, startsPerProgram, maxStations;
    public String serial = "0000000000A1B2C3";
    public int firmwareMajor = 2, firmwareMinor = 41, bootMajor = 0, bootMinor = 24;

    // ---- firmware upload (universal 0B messages of service/FirmwareUpdateService) ----------
    public String imageHeader;                               // 48-byte file header, hex; null: no upload open
    public final java.util.TreeMap<Integer, String> imageBlocks = new java.util.TreeMap<>();   // block number -> 128 bytes, hex
    public boolean imageVerified;
    public int commits;                                      // images committed (the controller rebooted into them)

    // ---- schedule (program based: [program][...]; LCR: one "program" per station) ----------
    public boolean[] available;          // index = station number - 1
    public int[][] runMinutes;           // program based: [program][station]; LCR: [0][station]
    public int[][] startMinutes;         // program based: [program][k]; LCR: [station][k]
    public int[] frequency, customDays, cyclicDays, daysRemaining, permanentDaysOff, budget;
    public boolean[] stationSensor;      // per station: obeys the rain sensor
    public int interStationDelay, snooze;
    public boolean rainSensorBypassed;
    public int[] zoneAdjust;             // ST8/RZX seasonal adjust per zone (%)
    public long scheduleTimestamp = System.currentTimeMillis() / 1000;

    // ---- live state ------------------------------------------------------------------------
    public int rainDelayDays;
    public boolean irrigationOn = true;
    public boolean sensorWet;
    public long clockOffsetMillis;
    public final List<int[]> queue = new ArrayList<>();   // {station, program, seconds, type}
    private long headStartedAt = System.currentTimeMillis();
    public final Map<LocalDate, int[]> wateredMinutes = new HashMap<>();
    public boolean flowMonitorOn;
    public int learnProgress = 0xFF;                      // FF = not learning
    public int[] flowRate;                                // learned flow per station (L/s, float bits as CDT 0x3D)
    public boolean[] flowLearned;                         // stations whose flow is learned (CDT 0x3E bit mask)
    public boolean[] learnZones;                          // stations the running learn sequence measures
    public String posixTimeZone = "UTC0";
    public int logicalDial = 1;
    public String frontPanelSession;                      // hex session id while locked
    public int discoveryStatus, discoveryPercent;         // 2-wire field discovery
    public final List<int[]> twoWireDevices = new ArrayList<>(); // {assignment, index, address, status}
    private final Map<Integer, Map<Long, Integer>> cdt = new HashMap<>();  // other CDT data ids

    public ControllerSip(String modelName) {
        Object[] row = null;
        for (Object[] r : MODELS) if (((String) r[0]).equalsIgnoreCase(modelName)) row = r;
        if (row == null) throw new IllegalArgumentException("unknown model " + modelName + "; one of ESP_ME, ESP_TM2, ESP_TM2v2, ST8X_WF, ST8X_WF2, ESP_RZXe, ESP_RZXe2, ESP_ME3, ESP_2WIRE, ...");
        model = (String) row[0];
        modelId = (String) row[1];
        family = (Family) row[2];
        startsPerProgram = (Integer) row[4];
        maxStations = (Integer) row[5];
        programs = family == Family.LCR ? maxStations : (Integer) row[3];
        available = new boolean[maxStations];
        stationSensor = new boolean[maxStations];
        flowRate = new int[maxStations];
        flowLearned = new boolean[maxStations];
        learnZones = new boolean[maxStations];
        zoneAdjust = new int[maxStations];
        runMinutes = new int[family == Family.LCR ? 1 : programs][maxStations];
        startMinutes = new int[programs][startsPerProgram];
        frequency = new int[programs];
        customDays = new int[programs];
        cyclicDays = new int[programs];
        daysRemaining = new int[programs];
        permanentDaysOff = new int[programs];
        budget = new int[Math.max(programs, 4)];
        int off = family == Family.LCR ? LCR_START_OFF : family == Family.UNIVERSAL ? UNIVERSAL_START_OFF : PROGRAM_START_OFF;
        for (int[] s : startMinutes) java.util.Arrays.fill(s, off);
        java.util.Arrays.fill(budget, 100);
        java.util.Arrays.fill(zoneAdjust, 100);
        java.util.Arrays.fill(customDays, 0x7F);
        java.util.Arrays.fill(stationSensor, true);
        // a small starting schedule: zones 1-6 wired, program A waters 1-3 at 06:00 and 18:30
        for (int s = 0; s < Math.min(6, maxStations); s++) available[s] = true;
        if (family == Family.LCR) {
            int[] mins = {10, 15, 5, 0, 0, 0};
            for (int s = 0; s < 6; s++) {
                runMinutes[0][s] = mins[s];
                if (mins[s] > 0) startMinutes[s][0] = 360;
            }
        } else {
            runMinutes[0][0] = 10; runMinutes[0][1] = 15; runMinutes[0][2] = 5;
            startMinutes[0][0] = 360; startMinutes[0][1] = 1110;
            runMinutes[1][3] = 20; startMinutes[1][0] = 480;
            frequency[1] = CYCLIC; cyclicDays[1] = 2; daysRemaining[1] = 1;
        }
        for (int s = 0; s < maxStations; s++) flowRate[s] = available[s] ? Float.floatToIntBits(1.2f) : 0;   // 1.2 L/s, as the app's float
        // flow monitor as shipped (CDT ids 0x27-0x2B): high 130 %, low 70 %, 2 min settle times
        cdtSet(0x27, 0, 0, 0, 2); cdtSet(0x28, 0, 0, 0, 130); cdtSet(0x2A, 0, 0, 0, 2); cdtSet(0x2B, 0, 0, 0, 70);
    }

    // =========================================================================================
    public synchronized String handle(String hex) {
        String d = hex.toUpperCase();
        if (d.length() < 2 || d.length() % 2 != 0) return nak(NAK_BAD_LENGTH);
        String c = d.substring(0, 2);
        try {
            switch (c) {
                case "02": return "82" + modelId + "0209";
                case "03": return "83" + d.substring(2, 4) + stationMask(available, hexInt(d, 2, 2));
                case "04": return "84" + d.substring(2, 4) + (supports(d.substring(2, 4)) ? "01" : "00");
                case "05": return "85" + serial;
                case "0B": return "8B" + h2(firmwareMajor) + h2(firmwareMinor) + "00000000" + h2(bootMajor) + h2(bootMinor);
                case "0C":
                    if (family != Family.UNIVERSAL) return nak(NAK_NOT_SUPPORTED);
                    return universal(d);
                case "10": { LocalDateTime t = now(); return "90" + h2(t.getHour()) + h2(t.getMinute()); }
                case "11": {
                    LocalDateTime t = now();
                    setNow(t.withHour(hexInt(d, 2, 2)).withMinute(hexInt(d, 4, 2)).withSecond(hexInt(d, 6, 2)));
                    return ack(c);
                }
                case "12": { LocalDateTime t = now(); return "92" + h2(t.getDayOfMonth()) + h2(t.getMonthValue()) + h4(t.getYear()); }
                case "13": {
                    LocalDateTime t = now();   // 13 dd M yyy (RPCRequestManager.setControllerDate)
                    setNow(t.withYear(hexInt(d, 5, 3)).withMonth(hexInt(d, 4, 1)).withDayOfMonth(hexInt(d, 2, 2)));
                    return ack(c);
                }
                case "20": return readSchedule(d);
                case "21": return writeSchedule(d);
                case "30": { int p = hexInt(d, 2, 2); return "B0" + h2(p) + h4(budget[Math.min(p, budget.length - 1)]); }
                case "31": {
                    int p = hexInt(d, 2, 2), v = hexInt(d, 4, 4);
                    if (p == 0xFF) java.util.Arrays.fill(budget, v); else budget[p] = v;
                    touch();
                    return ack(c);
                }
                case "32": {
                    StringBuilder b = new StringBuilder("B2");
                    for (int s = 0; s < 8; s++) b.append(h4(s < zoneAdjust.length ? zoneAdjust[s] : 0));
                    return b.toString();
                }
                case "33": {   // 33 FF + %04X per zone
                    for (int i = 0, at = 4; at + 4 <= d.length() && i < zoneAdjust.length; i++, at += 4) zoneAdjust[i] = hexInt(d, at, 4);
                    touch();
                    return ack(c);
                }
                case "36": return "B6" + h4(rainDelayDays);
                case "37": {   // 37 %04X days, or 37 80|00 dd (resume flag)
                    rainDelayDays = hexInt(d, 2, 4) & 0x7FFF;
                    if ((hexInt(d, 2, 2) & 0x80) != 0) rainDelayDays = hexInt(d, 4, 2);
                    return ack(c);
                }
                case "38": {
                    int p = hexInt(d, 2, 2);   // the app sends the program number - 1
                    if (family == Family.LCR || p < 0 || p >= programs) return nak(NAK_INCOMPATIBLE);
                    for (int s = 0; s < maxStations; s++) if (runMinutes[p][s] > 0) enqueue(s + 1, p + 1, runMinutes[p][s] * 60, 1);
                    return ack(c);
                }
                case "39": {   // 39 %04X zone %02X minutes, as 4B
                    int zone = hexInt(d, 2, 4), minutes = hexInt(d, 6, 2);
                    if (!validZone(zone)) return nak(NAK_INCOMPATIBLE);
                    queue.clear();
                    enqueue(zone, 0, minutes * 60, 0);
                    return ack(c);
                }
                case "3A": {
                    int minutes = hexInt(d, 2, 2);
                    queue.clear();
                    for (int s = 0; s < maxStations; s++) if (available[s]) enqueue(s + 1, 0, minutes * 60, 2);
                    return ack(c);
                }
                case "3B": return queueReply(hexInt(d, 2, 2));
                case "3D": return "BD" + d.substring(2, 4) + "00";
                case "3E": return "BE" + (sensorWet ? "01" : "00");
                case "3F": return "BF" + stationMask(activeMask(), hexInt(d, 2, 2));
                case "40": queue.clear(); return ack(c);
                case "42": prune(); if (!queue.isEmpty()) { queue.remove(0); headStartedAt = System.currentTimeMillis(); } return ack(c);
                case "48": return "C8" + (irrigationOn ? "01" : "00");
                case "49": irrigationOn = hexInt(d, 2, 2) != 0; if (!irrigationOn) queue.clear(); return ack(c);
                case "4A": return "CA" + String.format("%08X", scheduleTimestamp);
                case "4B": {   // 4B ssss mm: stack a station
                    int zone = hexInt(d, 2, 4), minutes = hexInt(d, 6, 2);
                    if (!validZone(zone)) return nak(NAK_INCOMPATIBLE);
                    enqueue(zone, 0, minutes * 60, 0);
                    return ack(c);
                }
                case "4C": {
                    prune();
                    LocalDateTime t = now();
                    int[] head = queue.isEmpty() ? null : queue.get(0);
                    return "CC" + h2(t.getDayOfMonth()) + h2(t.getMonthValue()) + h4(t.getYear()) + (sensorWet ? "01" : "00")
                            + (irrigationOn ? "01" : "00") + h4(rainDelayDays) + h4(budget[0]) + h2(t.getHour()) + h2(t.getMinute())
                            + h2(head == null ? 0 : head[0]) + h4(head == null ? 0 : remaining());
                }
                case "4D": {   // 4D zz pp: zone zz (0 = all); page 0 this month's programmed and watered
                    // minutes, pages 1-2 programmed and 3-4 watered minutes of each earlier month, latest first
                    int zone = hexInt(d, 2, 2), page = hexInt(d, 4, 2);
                    if (page > 4) return nak(NAK_INCOMPATIBLE);
                    LocalDate month = now().toLocalDate().withDayOfMonth(1);
                    StringBuilder b = new StringBuilder("CD" + h2(zone) + h2(page));
                    if (page == 0) return b + h4(Math.min(0xFFFF, programmedMinutes(zone, month))) + h4(Math.min(0xFFFF, loggedMinutes(zone, month)));
                    for (int i = 0; i < 12; i++) {
                        LocalDate m = month.minusMonths(1 + i + (page % 2 == 0 ? 12 : 0));
                        b.append(h4(Math.min(0xFFFF, page <= 2 ? programmedMinutes(zone, m) : loggedMinutes(zone, m))));
                    }
                    return b.toString();
                }
                case "60": learnProgress = 0; learnZones = available.clone(); return ack(c);
                case "61": learnProgress = 0xFF; return ack(c);
                case "62": {
                    String r = "E2" + h2(learnProgress);
                    if (learnProgress != 0xFF) {
                        learnProgress = learnProgress >= 100 ? 0xFF : learnProgress + 25;
                        if (learnProgress == 0xFF) for (int s = 0; s < maxStations; s++) flowLearned[s] |= learnZones[s];   // the sequence ended
                    }
                    return r;
                }
                case "63": return "E3" + (flowMonitorOn ? "01" : "00");
                case "64": flowMonitorOn = hexInt(d, 2, 2) != 0; return ack(c);
                case "65": {   // 65 zz: flow now in thousandths of L/s, low byte first: the flow monitor (zz 0) reads the running zone's
                    prune();
                    int zone = hexInt(d, 2, 2), s = zone == 0 && !queue.isEmpty() ? queue.get(0)[0] : zone;
                    return "E5" + h2(zone) + le(validZone(s) ? Math.round(Float.intBitsToFloat(flowRate[s - 1]) * 1000) : 0, 2);
                }
                default: return nak(NAK_NOT_SUPPORTED);
            }
        } catch (RuntimeException e) {
            return nak(NAK_BAD_LENGTH);   // too short for its command
        }
    }

    /** the SIP codes this controller answers (command support request 04) */
    private boolean supports(String code) {
        return " 02 03 04 05 0B 10 11 12 13 20 21 30 31 32 33 36 37 38 39 3A 3B 3D 3E 3F 40 42 48 49 4A 4B 4C 4D 60 61 62 63 64 65 ".contains(" " + code + " ")
                || (family == Family.UNIVERSAL && code.equals("0C"));
    }

    // ---- schedule pages ----------------------------------------------------------------------
    private String readSchedule(String d) {
        int page = hexInt(d, 4, 2);
        String head = "A000" + h2(page);
        if (family == Family.UNIVERSAL) return nak(NAK_NOT_SUPPORTED);
        if (family == Family.LCR) {
            if (page == 0) return head + (rainSensorBypassed ? "80" : "00");
            if (!validZone(page)) return nak(NAK_INCOMPATIBLE);
            int s = page - 1;
            StringBuilder b = new StringBuilder(head).append(h2(runMinutes[0][s]));
            for (int k = 0; k < 6; k++) b.append(h2(startMinutes[s][k] / 10));
            b.append(h2(frequency[s])).append(h2(customDays[s])).append(h2(cyclicDays[s]))
                    .append(h2(daysRemaining[s] | (stationSensor[s] ? 0x80 : 0)));
            return b.toString();
        }
        int maxP = programs;
        if (page == 0x00) return head + h4(interStationDelay) + h2(snooze) + (rainSensorBypassed ? "01" : "00");
        if (page >= 0x10 && page < 0x10 + maxP) {
            int p = page - 0x10;
            return head + h2(customDays[p]) + h2(cyclicDays[p]) + h2(daysRemaining[p]) + h2(permanentDaysOff[p])
                    + h2(Math.min(budget[p], 0xFF)) + h2(meFrequencyCode(frequency[p]));
        }
        if (page == 0x20) {
            StringBuilder b = new StringBuilder(head);
            for (int s = 0; s < maxStations; s++) b.append(stationSensor[s] ? "01" : "00");
            return b.toString();
        }
        if (page >= 0x60 && page < 0x60 + maxP) {
            StringBuilder b = new StringBuilder(head);
            for (int k = 0; k < startsPerProgram; k++) b.append(h4(startMinutes[page - 0x60][k]));
            return b.toString();
        }
        if (page >= 0x80 && page < 0x80 + (maxStations + 1) / 2) {
            StringBuilder b = new StringBuilder(head);
            for (int half = 0; half < 2; half++) {
                int s = (page - 0x80) * 2 + half;
                for (int p = 0; p < maxP; p++) b.append(h4(s < maxStations ? runMinutes[p][s] : 0));
            }
            return b.toString();
        }
        return nak(NAK_INCOMPATIBLE);
    }

    private String writeSchedule(String d) {
        if (family == Family.UNIVERSAL) return nak(NAK_NOT_SUPPORTED);
        if (family == Family.LCR) {
            int zone = hexInt(d, 2, 4);
            if (zone == 0) { rainSensorBypassed = (hexInt(d, 6, 2) & 0x80) != 0; touch(); return ack("21"); }
            if (!validZone(zone) || d.length() < 28) return nak(zone == 0 || validZone(zone) ? NAK_BAD_LENGTH : NAK_INCOMPATIBLE);
            int s = zone - 1;
            runMinutes[0][s] = hexInt(d, 6, 2);
            for (int k = 0; k < 6; k++) startMinutes[s][k] = hexInt(d, 8 + 2 * k, 2) * 10;
            frequency[s] = hexInt(d, 20, 2);
            customDays[s] = hexInt(d, 22, 2);
            cyclicDays[s] = hexInt(d, 24, 2);
            int dr = hexInt(d, 26, 2);
            stationSensor[s] = (dr & 0x80) != 0;
            daysRemaining[s] = dr & 0x7F;
            touch();
            return ack("21");
        }
        int page = hexInt(d, 4, 2);
        String body = d.substring(6);
        if (page == 0x00) {
            interStationDelay = hexInt(body, 0, 4);
            snooze = hexInt(body, 4, 2);
            rainSensorBypassed = hexInt(body, 6, 2) == 1;
        } else if (page >= 0x10 && page < 0x10 + programs) {
            int p = page - 0x10;
            customDays[p] = hexInt(body, 0, 2);
            cyclicDays[p] = hexInt(body, 2, 2);
            daysRemaining[p] = hexInt(body, 4, 2);
            permanentDaysOff[p] = hexInt(body, 6, 2);
            frequency[p] = fromMeFrequencyCode(hexInt(body, 10, 2));
        } else if (page == 0x20) {
            for (int s = 0; s < maxStations && 2 * s + 2 <= body.length(); s++) stationSensor[s] = body.startsWith("01", 2 * s);
        } else if (page >= 0x60 && page < 0x60 + programs) {
            for (int k = 0; k < startsPerProgram; k++) startMinutes[page - 0x60][k] = 4 * k + 4 <= body.length() ? hexInt(body, 4 * k, 4) : PROGRAM_START_OFF;
        } else if (page >= 0x80 && page < 0x80 + (maxStations + 1) / 2) {
            if (body.length() != 2 * programs * 4) return nak(NAK_BAD_LENGTH);
            for (int half = 0; half < 2; half++) {
                int s = (page - 0x80) * 2 + half;
                for (int p = 0; p < programs; p++) if (s < maxStations) runMinutes[p][s] = hexInt(body, (half * programs + p) * 4, 4);
            }
        } else {
            return nak(NAK_INCOMPATIBLE);
        }
        touch();
        return ack("21");
    }

    static int meFrequencyCode(int kind) { return kind == CYCLIC ? 1 : kind == ODD ? 2 : kind == EVEN ? 3 : 0; }

    static int fromMeFrequencyCode(int code) { return code == 1 ? CYCLIC : code == 2 ? ODD : code == 3 ? EVEN : CUSTOM; }

    static int universalFrequencyCode(int kind) { return kind == CYCLIC ? 4 : kind == ODD ? 2 : kind == EVEN ? 3 : 0; }

    static int fromUniversalFrequencyCode(int code) { return code == 4 ? CYCLIC : code == 2 ? ODD : code == 3 ? EVEN : CUSTOM; }

    // ---- queue -------------------------------------------------------------------------------
    private void enqueue(int station, int program, int seconds, int type) {
        prune();
        if (queue.isEmpty()) headStartedAt = System.currentTimeMillis();
        queue.add(new int[]{station, program, seconds, type});
        wateredMinutes.computeIfAbsent(now().toLocalDate(), k -> new int[maxStations])[station - 1] += seconds / 60;
    }

    /** drops runs whose time is over, moving the head start forward */
    private void prune() {
        long t = System.currentTimeMillis();
        while (!queue.isEmpty() && t - headStartedAt >= queue.get(0)[2] * 1000L) {
            headStartedAt += queue.remove(0)[2] * 1000L;
        }
        if (queue.isEmpty()) headStartedAt = t;
    }

    private int remaining() {
        return (int) Math.max(0, queue.get(0)[2] - (System.currentTimeMillis() - headStartedAt) / 1000);
    }

    private boolean[] activeMask() {
        prune();
        boolean[] m = new boolean[maxStations];
        if (!queue.isEmpty()) m[queue.get(0)[0] - 1] = true;
        return m;
    }

    private String queueReply(int page) {
        prune();
        String head = "BB" + h2(page);
        int[] first = queue.isEmpty() ? null : queue.get(0);
        int rem = first == null ? 0 : remaining();
        if (family == Family.LCR) {            // ST8SIPProcessing.interpretCurrentQueueResponse
            if (page == 0)
                return head + h2(queue.size()) + (first != null ? "01" : "00") + "0000" + h2(first == null ? 0 : first[0])
                        + h2(first == null ? 0 : 1 << first[3]) + h4(rem);
            StringBuilder b = new StringBuilder(head);
            for (int i = 1; i < queue.size(); i++) b.append(h2(queue.get(i)[0])).append(h2(1 << queue.get(i)[3])).append(h4(queue.get(i)[2]));
            return b.toString();
        }
        if (family == Family.UNIVERSAL && "ESP_2WIRE".equals(model)) {   // interpretCurrentQueueResponseUniversal
            if (page == 0) return head + "00" + h2(first == null ? 0 : 1 + first[3]) + le(queue.isEmpty() ? 0 : 1, 2);
            StringBuilder b = new StringBuilder(head);
            for (int i = 0; i < 8; i++) {
                int[] q = i < queue.size() ? queue.get(i) : null;
                b.append(h2(q == null ? 0 : q[1])).append(h2(q == null ? 0 : q[0])).append(le(q == null ? 0 : i == 0 ? rem : q[2], 4));
            }
            return b.toString();
        }
        if (family == Family.UNIVERSAL) {      // interpretCurrentQueueResponseME2 (ME3)
            if (page == 0) return head + h2(first == null ? 0 : 1 + first[3]) + h2(queue.isEmpty() ? 0 : 1);
            StringBuilder b = new StringBuilder(head);
            int from = page == 1 ? 0 : 1;
            for (int i = 0; i < 8; i++) {
                int[] q = from + i < queue.size() && (page > 1 || i == 0) ? queue.get(from + i) : null;
                int secs = q == null ? 0 : from + i == 0 ? rem : q[2];
                b.append(h2(q == null ? 0 : q[1])).append(h2(q == null ? 0 : q[0])).append(le(secs, 2));
                if (page > 1) b.append("0000");
            }
            return b.toString();
        }
        // ESP-ME / TM2: ESPMESIPProcessing.interpretCurrentQueueResponse
        if (page == 0)
            return head + "0000" + h4(rem) + "0000" + h2(first == null ? 0 : first[0]) + h2(first == null ? 0 : first[1]);
        StringBuilder b = new StringBuilder(head);
        for (int i = 0; i < 11; i++) {   // the running station first, as the manual-watering presenters read it
            int[] q = i < queue.size() ? queue.get(i) : null;
            b.append(h2(q == null ? 0 : q[0])).append(h4(q == null ? 0 : i == 0 ? rem : q[2]));
        }
        return b.toString();
    }

    // ---- universal (0C ...) ------------------------------------------------------------------
    private String universal(String d) {
        byte[] m = bytes(d);
        if (m.length < 25) return nak(NAK_BAD_LENGTH);
        int payloadLength = (m[21] & 0xFF) | (m[22] & 0xFF) << 8;
        if (payloadLength != m.length - 23) return nak(NAK_BAD_LENGTH);
        String type = d.substring(46, 50);
        String body = d.substring(50);
        String header = "8C" + d.substring(2, 42);
        switch (type) {
            case "070B": return header + cdtBunchGet(m, 25, type);
            case "030B": return header + cdtBunchGet(m, 25, type);
            case "050B": case "010B": return header + cdtBunchSet(m, 25, type);
            case "0B05": return header + msg("0C05", hex(posixTimeZone.getBytes(StandardCharsets.US_ASCII)) + "00");
            case "0905": {
                byte[] tz = bytes(body);
                int n = 0;
                while (n < tz.length && tz[n] != 0) n++;
                posixTimeZone = new String(tz, 0, n, StandardCharsets.US_ASCII);
                return header + msg("0A05", "00");
            }
            case "1330": return header + msg("1430", "00000000" + (twoWireShort() ? "80" : "00") + "000000");
            case "0A30": return header + msg("0B30", h2(logicalDial) + (irrigationOn ? "00" : "01") + "00");
            case "2D30": logicalDial = hexInt(body, 0, 2); return header + msg("2E30", "00");
            case "0114": {
                boolean locked = frontPanelSession != null;
                if (!locked) frontPanelSession = String.format("%016X", Double.doubleToLongBits(Math.random()));
                String ref = body.length() >= 16 ? body.substring(0, 16) : "0000000000000000";
                return header + msg("0214", ref + frontPanelSession + (locked ? "01" : "00"));
            }
            case "0714": return header + msg("0814", frontPanelSession != null && body.startsWith(frontPanelSession) ? "00" : "01");
            case "0314": {
                boolean ok = frontPanelSession != null && body.startsWith(frontPanelSession);
                if (ok) frontPanelSession = null;
                return header + msg("0414", ok ? "00" : "01");
            }
            case "240B": return header + msg("250B", "01" + "010000000000");
            case "220B": {   // one module: device id, image id "41010000", version major.minor (LE16)
                StringBuilder e = new StringBuilder("01000700" + "41010000" + "00" + le(1, 2) + le(24, 2));
                while (e.length() < 84) e.append('0');
                return header + msg("230B", body.substring(0, Math.min(body.length(), 22)) + "0".repeat(Math.max(0, 22 - body.length())) + "01" + e);
            }
            case "260B": return header + msg("270B", "00");
            case "2F20": {   // initiate learned flow map (setFlowLearnByStation): 02 FF FF, then one bit per station, least significant first
                boolean any = false;
                for (int s = 0; s < maxStations && 8 + s / 8 * 2 <= body.length(); s++) {
                    learnZones[s] = available[s] && (hexInt(body, 6 + s / 8 * 2, 2) >> (s % 8) & 1) != 0;
                    if (learnZones[s]) { flowLearned[s] = false; any = true; }   // relearned: not learned until its run ends
                }
                if (any) learnProgress = 0;
                return header + msg("3020", any ? "00" : "01");
            }
            case "110B": case "120B": case "130B": case "140B": case "150B": case "170B": return header + firmwareUpload(type, body);
            default: break;
        }
        if (!"ESP_2WIRE".equals(model)) return nak(NAK_NOT_SUPPORTED);
        switch (type) {   // 2-wire field devices (dest 04) and diagnostics
            case "3D09": {
                boolean start = hexInt(body, 0, 2) == 1;
                discoveryStatus = start ? 1 : 3;
                discoveryPercent = 0;
                return header + msg("3E09", "00");
            }
            case "4C09": {
                if (discoveryStatus == 1) {
                    discoveryPercent = Math.min(100, discoveryPercent + 50);
                    if (discoveryPercent == 100) { discoveryStatus = 2; discover(); }
                }
                return header + msg("4D09", h2(discoveryStatus) + h2(discoveryPercent));
            }
            case "4E09": {
                int pageNo = hexInt(body, 0, 2);
                StringBuilder b = new StringBuilder(h2(pageNo) + le(twoWireDevices.size(), 2));
                for (int i = pageNo * 15; i < Math.min(twoWireDevices.size(), pageNo * 15 + 15); i++) {
                    int[] dv = twoWireDevices.get(i);
                    b.append(h2(dv[0])).append(le(dv[1], 2)).append(le(dv[2], 2)).append(h2(dv[3]));
                }
                b.append("000000000000");
                return header + msg("4F09", b.toString());
            }
            case "4109": {   // auto-assign: every station device gets address = its index + 1
                if (hexInt(body, 0, 2) == 1) for (int[] dv : twoWireDevices) if (dv[0] == 2) { dv[2] = dv[1] + 1; dv[3] = 0; }
                return header + msg("4109", "00");
            }
            case "4809": for (int[] dv : twoWireDevices) dv[2] = 0; return header + msg("4909", "00");
            case "4A09": { int a = hexInt(body, 0, 2); for (int[] dv : twoWireDevices) if (dv[2] == a) dv[2] = 0; return header + msg("4B09", "00"); }
            case "5009": return header + msg("5109", "00");
            case "2F09": {
                long ts = System.currentTimeMillis() / 1000;
                return header + msg("3009", String.format("%08X", ts) + le(27500, 2) + le(27400, 2) + le(27300, 2) + le(27200, 2)
                        + le(120, 2) + le(118, 2) + "80" + "64");
            }
            case "2350": return header + msg("2450", "00");
            case "1F50": return header + msg("2050", "00");
            default: return nak(NAK_NOT_SUPPORTED);
        }
    }

    private boolean twoWireShort() { return false; }

    private void discover() {
        twoWireDevices.clear();
        twoWireDevices.add(new int[]{1, 0, 0, 2});                        // a master valve, new
        for (int s = 0; s < maxStations; s++) if (available[s]) twoWireDevices.add(new int[]{2, s, s + 1, 0});
    }

    /** length (LE16, counting the 2 id bytes) + response id + body */
    /**
     * One step of a firmware upload: 11 header (code 02), 12 ready? (03), 13 block (04 + LE32 number
     * + 128 bytes), 14 verify (05), 15 verify result? (06, then 07 with the result), 17 commit (08).
     * Steps answer 0F 0B + status (00 ok, 01 refused) + code; block and result replies are
     * 16 0B + code + status; every reply ends with a LE32 block number (0 outside blocks).
     */
    private String firmwareUpload(String type, String body) {
        switch (type) {
            case "110B":
                imageHeader = body.length() >= 98 ? body.substring(2, 98) : null;
                imageBlocks.clear();
                imageVerified = false;
                return msg("0F0B", (imageHeader == null ? "01" : "00") + "02" + le(0, 4));
            case "120B": return msg("0F0B", (imageHeader == null ? "01" : "00") + "03" + le(0, 4));
            case "130B": {
                int block = (int) Long.parseLong(body.substring(8, 10) + body.substring(6, 8) + body.substring(4, 6) + body.substring(2, 4), 16);
                boolean ok = imageHeader != null && body.length() == 10 + 256;
                if (ok) imageBlocks.put(block, body.substring(10));
                return msg("160B", "04" + (ok ? "00" : "01") + le(block, 4));
            }
            case "140B":   // every block from 0 on arrived, none missing
                imageVerified = imageHeader != null && !imageBlocks.isEmpty() && imageBlocks.lastKey() == imageBlocks.size() - 1;
                return msg("0F0B", (imageVerified ? "00" : "01") + "05" + le(0, 4));
            case "150B": return msg("160B", "07" + (imageVerified ? "00" : "01") + le(0, 4));
            case "170B": {
                if (!imageVerified) return msg("0F0B", "01" + "08" + le(0, 4));
                runImage(bytes(imageHeader));
                commits++;
                imageHeader = null;
                imageVerified = false;
                return msg("0F0B", "00" + "08" + le(0, 4));
            }
            default: return nak(NAK_NOT_SUPPORTED);
        }
    }

    /**
     * Runs the version the image names in its header, after the "IMAGE " of the app's placeholder
     * images: the first two numbers of its name ("isk_univ__2_107_0_app": 2.107); none named: no change.
     */
    public void runImage(byte[] image) {
        Matcher version = Pattern.compile("IMAGE [^\\x00 ]*?_(\\d+)_(\\d+)").matcher(new String(image, StandardCharsets.ISO_8859_1));
        if (!version.find()) return;
        firmwareMajor = Integer.parseInt(version.group(1));
        firmwareMinor = Integer.parseInt(version.group(2));
    }

    private static String msg(String id, String body) {
        return le(body.length() / 2 + 2, 2) + id + body;
    }

    /** CDT bunch get (07 0B) -> 08 0B, or single get (03 0B) -> 04 0B. Replies echo the ranges. */
    private String cdtBunchGet(byte[] m, int at, String type) {
        int blocks = m[at++] & 0xFF;
        StringBuilder b = new StringBuilder(h2(blocks));
        for (int i = 0; i < blocks; i++) {
            int id = (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8;
            int rank = m[at + 2] & 0xFF;
            at += 3;
            int[] lo = new int[3], hi = new int[3];
            for (int r = 0; r < rank; r++) {
                lo[r] = le16(m, at); hi[r] = le16(m, at + 2);
                at += 4;
                if ("030B".equals(type)) hi[r] = lo[r];   // a single get names one element
            }
            int width = widthOf(id);
            b.append(le(id, 2)).append(h2(rank));
            for (int r = 0; r < rank; r++) b.append(le(lo[r], 2)).append("030B".equals(type) ? "" : le(hi[r], 2));
            if (id == 0x3E) { b.append("FF").append(learnedMask(lo[0], hi[0])); continue; }
            b.append(h2(width));
            for (int x = lo[0]; x <= (rank > 0 ? hi[0] : 0); x++)
                for (int y = lo[1]; y <= (rank > 1 ? hi[1] : 0); y++)
                    for (int z = lo[2]; z <= (rank > 2 ? hi[2] : 0); z++)
                        b.append(le(cdtGet(id, x, y, z), width));
        }
        return msg("070B".equals(type) ? "080B" : "040B", b.toString());
    }

    /** CDT bunch set (05 0B) -> 06 0B, or single set (01 0B) -> 02 0B, with ACK 00 */
    private String cdtBunchSet(byte[] m, int at, String type) {
        int blocks = m[at++] & 0xFF;
        for (int i = 0; i < blocks && at + 3 <= m.length; i++) {
            int id = (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8;
            int rank = m[at + 2] & 0xFF;
            at += 3;
            int[] lo = new int[3], hi = new int[3];
            for (int r = 0; r < rank; r++) { lo[r] = le16(m, at); hi[r] = le16(m, at + 2); at += 4; }
            int width = m[at++] & 0xFF;
            if (id == 0x3E) {   // learned stations: a bit mask of (hi - lo + 1) bits, whatever the width byte
                for (int s = lo[0]; s <= hi[0]; s++) if (inS(s) && at + (s - lo[0]) / 8 < m.length) flowLearned[s] = (m[at + (s - lo[0]) / 8] >> ((s - lo[0]) % 8) & 1) != 0;
                at += (hi[0] - lo[0]) / 8 + 1;
                continue;
            }
            if (width == 0xFF || width == 0xFD || width == 0) return msg(type.equals("050B") ? "060B" : "020B", "01" + "01" + "05" + h2(id) + "00");
            for (int x = lo[0]; x <= (rank > 0 ? hi[0] : 0); x++)
                for (int y = lo[1]; y <= (rank > 1 ? hi[1] : 0); y++)
                    for (int z = lo[2]; z <= (rank > 2 ? hi[2] : 0); z++) {
                        if (at + width > m.length) break;
                        int v = 0;
                        for (int k = width - 1; k >= 0; k--) v = v << 8 | (m[at + k] & 0xFF);
                        at += width;
                        cdtSet(id, x, y, z, v);
                    }
        }
        touch();
        return msg("050B".equals(type) ? "060B" : "020B", "00");
    }

    private static int widthOf(int id) {
        switch (id) {
            case 0x10: case 0x11: case 0x12: case 0x13: case 0x0D: case 0x1C: case 0x21: case 0x4D: return 1;
            case 0x3D: case 0x26: case 0x27: case 0x4F: case 0x50: return 4;
            default: return 2;
        }
    }

    /** CDT data ids the app reads (universal/CDTDataId), backed by the same state as the SIP pages */
    public int cdtGet(int id, int x, int y, int z) {
        switch (id) {
            case 0x15: return inP(x) && inS(y) ? runMinutes[x][y] * 60 : 0;            // run times, seconds [program][station]
            case 0x1D: return inP(x) && z < startsPerProgram ? startMinutes[x][z] : UNIVERSAL_START_OFF; // [program][0][k]
            case 0x14: return rainDelayDays;
            case 0x0D: return rainSensorBypassed ? 1 : 0;
            case 0x18: return inP(x) ? budget[x] : 100;
            case 0x10: return inP(x) ? (customDays[x] >> y) & 1 : 0;                   // [program][day]
            case 0x11: return inP(x) ? daysRemaining[x] : 0;
            case 0x12: return inP(x) ? cyclicDays[x] : 0;
            case 0x13: return inP(x) ? universalFrequencyCode(frequency[x]) : 0;
            case 0x3D: return inS(x) ? flowRate[x] : 0;
            default: return cdt.getOrDefault(id, Map.of()).getOrDefault(key(x, y, z), 0);
        }
    }

    public void cdtSet(int id, int x, int y, int z, int v) {
        switch (id) {
            case 0x15: if (inP(x) && inS(y)) runMinutes[x][y] = v / 60; return;
            case 0x1D: if (inP(x) && z < startsPerProgram) startMinutes[x][z] = v; return;
            case 0x14: rainDelayDays = v; return;
            case 0x0D: rainSensorBypassed = v != 0; return;
            case 0x18: if (inP(x)) budget[x] = v; return;
            case 0x10: if (inP(x) && y < 7) customDays[x] = v != 0 ? customDays[x] | 1 << y : customDays[x] & ~(1 << y); return;
            case 0x11: if (inP(x)) daysRemaining[x] = v; return;
            case 0x12: if (inP(x)) cyclicDays[x] = v; return;
            case 0x13: if (inP(x)) frequency[x] = fromUniversalFrequencyCode(v); return;
            case 0x3D: if (inS(x)) flowRate[x] = v; return;
            default: cdt.computeIfAbsent(id, k -> new HashMap<>()).put(key(x, y, z), v);
        }
    }

    /** bit mask of the learned stations lo..hi, least significant bit first */
    private String learnedMask(int lo, int hi) {
        StringBuilder b = new StringBuilder();
        for (int first = lo; first <= hi; first += 8) {
            int v = 0;
            for (int bit = 0; bit < 8 && first + bit <= hi; bit++) if (inS(first + bit) && flowLearned[first + bit]) v |= 1 << bit;
            b.append(h2(v));
        }
        return b.toString();
    }

    private boolean inP(int p) { return p >= 0 && p < programs && family != Family.LCR; }

    private boolean inS(int s) { return s >= 0 && s < maxStations; }

    private static long key(int x, int y, int z) { return ((long) x << 32) | ((long) y << 16) | z; }

    // ---- helpers -----------------------------------------------------------------------------
    private boolean validZone(int zone) { return zone >= 1 && zone <= maxStations && available[zone - 1]; }

    private void touch() { scheduleTimestamp = Math.max(scheduleTimestamp + 1, System.currentTimeMillis() / 1000); }

    /** minutes watered in the month starting at this date (station 0 = all), from the log */
    public synchronized int loggedMinutes(int station, LocalDate month) {
        int sum = 0;
        for (Map.Entry<LocalDate, int[]> e : wateredMinutes.entrySet())
            if (e.getKey().withDayOfMonth(1).equals(month))
                for (int s = 0; s < e.getValue().length; s++) if (station == 0 || station == s + 1) sum += e.getValue()[s];
        return sum;
    }

    /** minutes the schedule asks for in that month up to today, each start once a day (station 0 = all) */
    public synchronized int programmedMinutes(int station, LocalDate month) {
        LocalDate today = now().toLocalDate();
        int days = month.isAfter(today) ? 0 : month.withDayOfMonth(1).equals(today.withDayOfMonth(1)) ? today.getDayOfMonth() : month.lengthOfMonth();
        int perDay = 0;
        for (int p = 0; p < programs; p++) {
            int starts = 0;
            for (int t : startMinutes[p]) if (t < 1440) starts++;
            for (int z = 0; z < maxStations; z++) {
                if (station != 0 && station != z + 1) continue;
                if (family == Family.LCR) { if (z == p) perDay += runMinutes[0][z] * starts; }
                else perDay += runMinutes[p][z] * starts;
            }
        }
        return perDay * days;
    }

    public LocalDateTime now() { return LocalDateTime.now().plus(Duration.ofMillis(clockOffsetMillis)); }

    private void setNow(LocalDateTime t) { clockOffsetMillis += Duration.between(now(), t).toMillis(); }

    /** 4-byte mask for stations 32*page+1 .. 32*page+32, little-endian: bit 0 of byte 0 = first station */
    static String stationMask(boolean[] set, int page) {
        StringBuilder b = new StringBuilder();
        for (int byteNo = 0; byteNo < 4; byteNo++) {
            int v = 0;
            for (int bit = 0; bit < 8; bit++) {
                int s = page * 32 + byteNo * 8 + bit;
                if (s < set.length && set[s]) v |= 1 << bit;
            }
            b.append(h2(v));
        }
        return b.toString();
    }

    static String ack(String command) { return "01" + command; }

    static String nak(int code) { return "00" + h2(code); }

    static String h2(int v) { return String.format("%02X", v & 0xFF); }

    static String h4(int v) { return String.format("%04X", v & 0xFFFF); }

    static String le(int v, int width) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < width; i++) b.append(h2(v >> (8 * i)));
        return b.toString();
    }

    static int le16(byte[] m, int at) { return (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8; }

    static int hexInt(String s, int at, int len) { return Integer.parseInt(s.substring(at, at + len), 16); }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(h2(x));
        return s.toString();
    }
}
