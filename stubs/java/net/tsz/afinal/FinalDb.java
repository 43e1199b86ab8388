// Stand-in for afinal's FinalDb (an ORM over SQLite): one table per entity class, columns from its simple fields.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps each entity in a table created on first use from its string, number and boolean fields
 * only, with the key always in a column named id. Unlike afinal, this stub reads none of afinal's
 * annotations for table, key, column or relation mapping.
 */
public class FinalDb {
    private static final String TAG = "FinalDb";
    private static FinalDb instance;
    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private FinalDb(Context context) {
        db = context.getApplicationContext().openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
    }

    public static synchronized FinalDb create(Context context) {
        if (instance == null) instance = new FinalDb(context);
        return instance;
    }

    /** Inserts the entity as a new row and writes the generated key back into its id field. */
    public void save(Object entity) {
        // This stub's save sets the new key on the entity, unlike afinal's save, which leaves the
        // id as it was; in afinal, saveBindId is the call that binds the key.
        long id = db.insert(table(entity.getClass()), null, values(entity));
        Field f = idField(entity.getClass());
        if (id != -1 && f != null) {
            try {
                if (f.getType() == long.class || f.getType() == Long.class) f.set(entity, id);
                else f.set(entity, (int) id);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void update(Object entity) {
        db.update(table(entity.getClass()), values(entity), "id = ?", new String[]{idOf(entity)});
    }

    public void delete(Object entity) {
        db.delete(table(entity.getClass()), "id = ?", new String[]{idOf(entity)});
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        db.delete(table(clazz), where, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, null, orderBy);
    }

    /** As afinal, gives null when the where clause fails. */
    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return query(clazz, where, null);
    }

    public synchronized void dropDb() {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata')", null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        for (String name : names) db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
        tables.clear();
    }

    private <T> List<T> query(Class<T> clazz, String where, String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor c = null;
        try {
            c = db.query(table(clazz), null, where, null, null, null, orderBy);
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T item = ctor.newInstance();
                for (Field f : columns(clazz, true)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) f.set(item, read(c, i, f.getType()));
                }
                list.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "query " + clazz.getName() + " where " + where, e);
            return null;
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        String s = c.getString(i);
        return "true".equals(s) || "1".equals(s);
    }

    /** The table for a class, created on first use. */
    private synchronized String table(Class<?> clazz) {
        String name = clazz.getName().replace('.', '_');
        if (tables.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                    .append("\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(clazz, false)) sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
            db.execSQL(sql.append(')').toString());
        }
        return name;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "TEXT"; // String, and boolean stored as 'true'/'false'
    }

    /** The entity's stored fields; the id field only when withId. */
    private static List<Field> columns(Class<?> clazz, boolean withId) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !sqlTypeKnown(f.getType())) continue;
            if (!withId && f.getName().equals("id")) continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    private static boolean sqlTypeKnown(Class<?> t) {
        return t == String.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == double.class || t == Double.class || t == float.class || t == Float.class
                || t == boolean.class || t == Boolean.class;
    }

    private static Field idField(Class<?> clazz) {
        for (Field f : columns(clazz, true)) if (f.getName().equals("id")) return f;
        return null;
    }

    private static String idOf(Object entity) {
        Field f = idField(entity.getClass());
        try {
            Object id = f == null ? null : f.get(entity);
            if (id == null) throw new IllegalStateException(entity.getClass().getName() + " has no id");
            return id.toString();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static ContentValues values(Object entity) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : columns(entity.getClass(), false)) {
                Object v = f.get(entity);
                if (v == null) cv.putNull(f.getName());
                else if (v instanceof Boolean || v instanceof String) cv.put(f.getName(), v.toString());
                else if (v instanceof Double || v instanceof Float) cv.put(f.getName(), ((Number) v).doubleValue());
                else cv.put(f.getName(), ((Number) v).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return cv;
    }
}
