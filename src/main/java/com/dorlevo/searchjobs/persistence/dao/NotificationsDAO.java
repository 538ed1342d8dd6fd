/*
 * Persists search alerts in the notifications table, keyed by what, where and country, and returns
 * them as Notification models. Unlike the other tables here, both dates are written and read as
 * strings exactly as the model holds them. Lookups go by id or by the three search fields.
 * notificationExists is a lighter check that selects only not_id, while every other reader maps
 * rows through cursorToNotification, whose indexes follow allColumns.
 */
package com.dorlevo.searchjobs.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlevo.searchjobs.model.Notification;

import java.util.ArrayList;

public class NotificationsDAO extends AbstractDAO {

    private static final String TAG = "NotificationsDAO";

    private String[] allColumns = {"not_id",
            "not_what", "not_where", "not_cou",
            "not_date", "not_action_date"};

    public NotificationsDAO(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    public void saveOrUpdateNotification(Notification notification) {

        ContentValues values = new ContentValues();

        values.put("not_what", notification.getWhat());
        values.put("not_where", notification.getWhere());
        values.put("not_cou", notification.getCou());
        // Both dates pass through as strings with no conversion, so their format is whatever the
        // model holds and any ordering on them is textual.
        values.put("not_date", notification.getDate());
        values.put("not_action_date", notification.getActionDate());

        // A row that conflicts on a unique constraint is replaced instead of the insert failing;
        // with no not_id supplied, the database assigns the id.
        database.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public Notification getNotificationById(long id) {

        Notification notification = null;

        // The long id is written into the selection, so no selection arguments are needed; only
        // the first matching row is mapped.
        Cursor cursor = database.query("notifications", allColumns, "not_id = " + id, null, null, null, null);

        // moveToFirst returns false for an empty result, which leaves notification null.
        if (cursor.moveToFirst()) {
            notification = cursorToNotification(cursor);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return notification;

    }

    public Notification getNotificationByWhatAndWhereAndCountry(String what, String where, String cou) {

        Notification notification = null;

        // All three values are bound as arguments; the first row matching all of them is returned,
        // or null when none match.
        Cursor cursor = database.query("notifications", allColumns,
                "not_what = ? AND " +
                        "not_where = ? AND " +
                        "not_cou = ?",
                new String[]{what, where, cou}, null, null, null);

        if (cursor.moveToFirst()) {
            notification = cursorToNotification(cursor);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return notification;

    }

    public ArrayList<Notification> getAllNotifications() {

        ArrayList<Notification> notifications = new ArrayList<Notification>();

        // Sorted by the what text in descending order, so the list is reverse alphabetical by
        // search term rather than by date.
        Cursor cursor = database.query("notifications", allColumns, null, null, null, null, "not_what DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Notification notification = cursorToNotification(cursor);
            notifications.add(notification);
            cursor.moveToNext();
        }

        cursor.close();

        return notifications;

    }

    public boolean removeNotification(Notification notification) {

        boolean removed = false;

        if (notification != null) {
            long id = notification.getId();
            // True only when exactly one row with that id was deleted.
            int rowsDeleted = database.delete("notifications", "not_id = " + id, null);
            if (rowsDeleted == 1) {
                removed = true;
            }
        }
        return removed;
    }

    public void removeAllAlerts() {
        database.delete("notifications", null, null);
    }

    public boolean notificationExists(String what, String where, String cou) {

        boolean exists = false;

        // Only the id column is fetched because the result is only counted.
        Cursor cursor = database.query("notifications", new String[]{"not_id"},
                "not_what = ? AND " +
                        "not_where = ? AND " +
                        "not_cou = ?",
                new String[]{what, where, cou}, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            } else {
                exists = false;
            }
            cursor.close();
        }

        return exists;
    }

    /**
     * Reads by position, so indexes 0 to 5 must match allColumns; the id is read with getInt
     * rather than getLong.
     */
    private Notification cursorToNotification(Cursor cursor) {
        Notification notification = new Notification();

        notification.setId(cursor.getInt(0));
        notification.setWhat(cursor.getString(1));
        notification.setWhere(cursor.getString(2));
        notification.setCou(cursor.getString(3));
        notification.setDate(cursor.getString(4));
        notification.setActionDate(cursor.getString(5));

        return notification;
    }
}
