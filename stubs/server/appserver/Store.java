// Part of the app-server stand-in (stubs/server): the server's data. Every table is a JSON-shaped
// map or list under one root object, so the whole store can be written to a JSON file (system
// property appserver.data) and read back at the next start. Records are maps whose keys are the
// field names the app's data classes use.
package appserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store
{
    private final Map<String, Object> root;
    private final File file;

    Store(File file)
    {
        this.file = file;
        Map<String, Object> loaded = null;
        if (file != null && file.isFile()) {
            try {
                loaded = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                AppServer.log("cannot read " + file + ": " + e);
            }
        }
        root = loaded != null ? loaded : new LinkedHashMap<String, Object>();
    }

    /** Writes the store to its file, if it has one. */
    void save()
    {
        if (file == null) {
            return;
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.write(root).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            AppServer.log("cannot write " + file + ": " + e);
        }
    }

    /** A table of records by key (created empty on first use). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> table(String name)
    {
        Object t = root.get(name);
        if (!(t instanceof Map)) {
            t = new LinkedHashMap<String, Object>();
            root.put(name, t);
        }
        return (Map<String, Object>) t;
    }

    /** A list of rows (created empty on first use). */
    @SuppressWarnings("unchecked")
    public List<Object> list(String name)
    {
        Object t = root.get(name);
        if (!(t instanceof List)) {
            t = new ArrayList<Object>();
            root.put(name, t);
        }
        return (List<Object>) t;
    }

    /** The next id of a sequence: first, first + 1, ... */
    public int nextId(String sequence, int first)
    {
        Map<String, Object> seq = table("sequences");
        int id = seq.containsKey(sequence) ? i(seq, sequence) + 1 : first;
        seq.put(sequence, id);
        return id;
    }

    /** The record stored under key in a table, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> record(String tableName, Object key)
    {
        Object r = table(tableName).get(String.valueOf(key));
        return r instanceof Map ? (Map<String, Object>) r : null;
    }

    /** All records of a table, in insertion order. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> records(String tableName)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object r : table(tableName).values()) {
            out.add((Map<String, Object>) r);
        }
        return out;
    }

    /** All rows of a list that are records. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> rows(String listName)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object r : list(listName)) {
            out.add((Map<String, Object>) r);
        }
        return out;
    }

    // ---- users and points -------------------------------------------------------------------

    public Map<String, Object> user(int userId)
    {
        return record("users", userId);
    }

    /** The user, or an ApiException(-2) when there is none. */
    public Map<String, Object> requireUser(int userId) throws AppServer.ApiException
    {
        Map<String, Object> user = user(userId);
        if (user == null) {
            throw new AppServer.ApiException(-2, "No such user.");
        }
        return user;
    }

    /** The user a sign-in token belongs to, or an ApiException(-3). */
    public Map<String, Object> userByToken(String token) throws AppServer.ApiException
    {
        Object id = token == null ? null : table("tokens").get(token);
        Map<String, Object> user = id == null ? null : user(((Number) id).intValue());
        if (user == null) {
            throw new AppServer.ApiException(-3, "Please sign in again.");
        }
        return user;
    }

    /**
     * Changes a user's points by amount and writes a history row. Bonus points (check-in, shares,
     * likes) also count in extraPoint, the part of the balance that cannot be refunded; spending
     * uses bonus points first. Returns the new balance.
     */
    public int addPoints(Map<String, Object> user, int amount, boolean bonus, String title, String content)
    {
        int point = i(user, "point") + amount;
        int extra = i(user, "extraPoint");
        if (amount > 0 && bonus) {
            extra += amount;
        } else if (amount < 0) {
            extra = Math.max(0, extra + amount);
        }
        extra = Math.min(extra, Math.max(point, 0));
        user.put("point", point);
        user.put("extraPoint", extra);

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", nextId("history", 1));
        row.put("userId", user.get("userId"));
        row.put("date", now());
        row.put("title", title);
        row.put("content", content);
        row.put("amount", amount);
        row.put("balance", point);
        list("history").add(row);
        return point;
    }

    // ---- small helpers ------------------------------------------------------------------------

    public static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String today()
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static int i(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return 0;
    }

    public static long l(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public static double d(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    public static boolean b(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : (v instanceof Number && ((Number) v).intValue() != 0);
    }

    public static String s(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
