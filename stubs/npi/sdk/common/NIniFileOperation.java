package npi.sdk.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the printer SDK's NIniFileOperation (not served by any registry): only the members
 * this project's files use. Reads and writes a plain INI file made of "[SECTION]" lines and
 * "KEY=VALUE" lines. Section and key names are matched without regard to case, values are
 * trimmed.
 */
public class NIniFileOperation {
    /** Result the callers test for: the file could not be read (for example, it does not exist). */
    private static final int READ_FAILED = -10;

    private final String path;
    private final List<String> lines = new ArrayList<String>();
    private int readResult;

    public NIniFileOperation(String path) {
        this.path = path;
        readResult = load() ? 0 : READ_FAILED;
    }

    /** 0 when the file was read, -10 when it could not be read. */
    public int getReadResult() {
        return readResult;
    }

    /** The value of {@code key} in {@code section}, or null when the section or key is missing. */
    public synchronized String get(String section, String key) {
        int i = findSection(section);
        if (i < 0) {
            return null;
        }
        for (i = i + 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[")) {
                break;
            }
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** Sets {@code key} in {@code section} (adding either when missing) and rewrites the file. */
    public synchronized void set(String section, String key, String value) {
        String entry = key + "=" + (value == null ? "" : value);
        int i = findSection(section);
        if (i < 0) {
            lines.add("[" + section + "]");
            lines.add(entry);
        } else {
            int insertAt = i + 1;
            boolean done = false;
            for (int j = i + 1; j < lines.size(); j++) {
                String line = lines.get(j).trim();
                if (line.startsWith("[")) {
                    break;
                }
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    lines.set(j, entry);
                    done = true;
                    break;
                }
                if (!line.isEmpty()) {
                    insertAt = j + 1;
                }
            }
            if (!done) {
                lines.add(insertAt, entry);
            }
        }
        save();
    }

    private int findSection(String section) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[") && line.endsWith("]")
                    && line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section)) {
                return i;
            }
        }
        return -1;
    }

    private boolean load() {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
            return true;
        } catch (Exception e) {
            lines.clear();
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void save() {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
            for (String line : lines) {
                pw.println(line);
            }
            readResult = 0;
        } catch (Exception ignored) {
            // The value stays in memory; the caller has no way to report the failure.
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }
}
