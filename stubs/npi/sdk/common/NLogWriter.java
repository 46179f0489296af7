package npi.sdk.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the printer SDK's NLogWriter (not served by any registry): only the members this
 * project's files use. Appends log lines to one text file.
 *
 * The constructor gets the file path, the size limit in bytes and the list of enabled outputs
 * (integers 1 to 7, read from the OUTPUT key of NLogInf.inf). No call site fixes what each number
 * means; this stand-in uses them as message categories: 1 error, 2 warning, 3 function trace,
 * 4 received data, 5 sent data, 6 status polling (check), 7 extended information. The write(...)
 * overloads take that category as their last argument, as the callers do (4 for received data,
 * 5 for sent data). Nothing is written when the path is empty or the category is not enabled.
 * When the file grows past the size limit it is renamed to the same path with ".old" appended
 * and a new file is started.
 */
public class NLogWriter {
    private static final int ERROR = 1;
    private static final int WARN = 2;
    private static final int FUNC = 3;
    private static final int CHECK = 6;
    private static final int EXINFO = 7;

    private final String logPath;
    private final long logSize;
    private final boolean[] enabled = new boolean[8];

    public NLogWriter(String logPath, int logSize, ArrayList<Integer> outputs) {
        this.logPath = logPath == null ? "" : logPath;
        this.logSize = logSize > 0 ? logSize : 1000000;
        if (outputs != null) {
            for (Integer o : outputs) {
                if (o != null && o >= 1 && o <= 7) {
                    enabled[o] = true;
                }
            }
        }
    }

    public void func(String msg) {
        out(FUNC, "FUNC", null, msg);
    }

    public void func(String msg, String printer) {
        out(FUNC, "FUNC", printer, msg);
    }

    public void warn(String msg) {
        out(WARN, "WARN", null, msg);
    }

    public void warn(String msg, String printer) {
        out(WARN, "WARN", printer, msg);
    }

    public void error(String msg) {
        out(ERROR, "ERROR", null, msg);
    }

    public void error(String msg, String printer) {
        out(ERROR, "ERROR", printer, msg);
    }

    public void error(Throwable e) {
        if (!isOn(ERROR)) {
            return;
        }
        StringWriter sw = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(sw));
        }
        out(ERROR, "ERROR", null, sw.toString().trim());
    }

    public void check(String msg, String printer) {
        out(CHECK, "CHECK", printer, msg);
    }

    /** Extended information item {@code itemNo} received for {@code printer}. */
    public void exinfo(String msg, int itemNo, String printer) {
        out(EXINFO, "EXINFO", printer, msg + " item:" + itemNo);
    }

    public void write(String msg, int category) {
        out(category, "LOG" + category, null, msg);
    }

    public void write(String msg, byte[] data, int category) {
        write(msg, data, data == null ? 0 : data.length, category);
    }

    /** Logs {@code msg} followed by the first {@code length} bytes of {@code data} in hex. */
    public void write(String msg, byte[] data, int length, int category) {
        if (!isOn(category)) {
            return;
        }
        StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
        if (data != null) {
            int n = Math.max(0, Math.min(length, data.length));
            sb.append(" [");
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(String.format(Locale.US, "%02X", data[i] & 0xff));
            }
            sb.append(']');
        }
        out(category, "LOG" + category, null, sb.toString());
    }

    private boolean isOn(int category) {
        return !logPath.isEmpty() && category >= 1 && category <= 7 && enabled[category];
    }

    private synchronized void out(int category, String tag, String printer, String msg) {
        if (!isOn(category)) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " [" + tag + "] " + (printer != null ? printer + ": " : "") + msg;
        try {
            File file = new File(logPath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists() && file.length() > logSize) {
                File old = new File(logPath + ".old");
                old.delete();
                file.renameTo(old);
            }
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            try {
                pw.println(line);
            } finally {
                pw.close();
            }
        } catch (Exception ignored) {
            // Logging must never break the caller.
        }
    }
}
