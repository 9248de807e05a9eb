/*
 * Keeps one row per campaign in a single SQLite table, holding a part id and a landing URL,
 * through the `database` field that BaseDB supplies. pushPartInfo calls getInfo to choose between
 * insert and update. getAllIndex and getAllIndex_Camp use BaseDB's getCount and queryAll to list
 * every row or only the campaign ids. Each method that uses the `database` field does nothing, or
 * returns null, when it is null.
 */
package com.jaldarix.baselib.frame.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allavan.offerwall.bean.PartInfo;
import com.jaldarix.baselib.frame.base.BaseDB;

import java.util.ArrayList;
import java.util.List;

public class DB_Offerwall_PartAds extends BaseDB {

    public DB_Offerwall_PartAds(Context context, SQLiteDatabase.CursorFactory factory) {
        // 10 is the schema version handed to BaseDB; onUpgrade drops and recreates the table when
        // a higher one is seen, so raising it discards all stored rows.
        super(context, TABLE_PART, factory, 10);
    }

    public static final String TABLE_PART = "db_offerwall_part";

    private static class PartTable {

        /**
         * campaign_id is the primary key, so a campaign has at most one row; part_id and landurl
         * may be null.
         */
        private static String createTableSql() {

            return TABLE_PART +
                    "(campaign_id TEXT PRIMARY KEY," +
                    "part_id TEXT ," +
                    "landurl TEXT" +
                    ");";
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade reuse this after its drop and makes a repeated call
        // harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PartTable.createTableSql());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a strictly higher new version wipes the table; an equal or lower one leaves the
        // data untouched.
        if (oldVersion >= newVersion) {
            return;
        }
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PART);
        onCreate(db);
    }

    /**
     * Inserts the part info, or updates it if its campaign is already stored.
     */
    public void pushPartInfo(PartInfo info) {
        ContentValues values = new ContentValues();
        values.put("part_id", info.getPart_id());
        values.put("campaign_id", info.getCampaign_id());
        values.put("landurl", info.getLandingUrl());
        // The lookup is needed because inserting an existing campaign_id would break the primary
        // key. For example, a first push of campaign "7" inserts, and a second push of "7" updates
        // that same row.
        boolean isFirst = getInfo(info.getCampaign_id()) == null;
        if (database != null) {
            if (isFirst) {
                database.insert(TABLE_PART, null, values);
            } else {
                database.update(TABLE_PART, values, "campaign_id=?", new String[]{info.getCampaign_id()});
            }
        }
    }

    public PartInfo getInfo(String campaignId) {
        if (database == null) {
            return null;
        }
        PartInfo info = null;
        // With the primary key at most one row matches, so only the first row is read.
        Cursor cursor = database.query(TABLE_PART, null, "campaign_id=?", new String[]{campaignId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String partId = cursor.getString(cursor.getColumnIndex("part_id"));
                    String campaign_id = cursor.getString(cursor.getColumnIndex("campaign_id"));
                    String landUrl = cursor.getString(cursor.getColumnIndex("landurl"));
                    info = new PartInfo();
                    info.setPart_id(partId);
                    info.setLandingUrl(landUrl);
                    info.setCampaign_id(campaign_id);
                }
            } catch (Exception e) {
                // info is built only after all three strings are read, so a failure while reading
                // returns null instead of a half-filled object.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return info;
    }

    public void removePartInfo(PartInfo info) {
        if (database != null) {
            // Only the campaign id of info matters; if no row matches, nothing is deleted.
            database.delete(TABLE_PART, "campaign_id=?", new String[]{info.getCampaign_id()});
        }
    }

    public boolean clear() {
        return clearTable(TABLE_PART);
    }

    public List<PartInfo> getAllIndex(Context context) {
        List<PartInfo> list = new ArrayList<PartInfo>();
        // The count check skips opening a cursor on an empty table, which returns an empty list;
        // on a read error the list keeps the rows gathered so far.
        if (getCount(TABLE_PART) > 0) {
            Cursor cursor = queryAll(TABLE_PART);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        String part = cursor.getString(cursor.getColumnIndex("part_id"));
                        String campaign_id = cursor.getString(cursor.getColumnIndex("campaign_id"));
                        String landUrl = cursor.getString(cursor.getColumnIndex("landurl"));
                        PartInfo item = new PartInfo();
                        item.setPart_id(part);
                        item.setCampaign_id(campaign_id);
                        item.setLandingUrl(landUrl);
                        list.add(item);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return list;
    }

    public List<String> getAllIndex_Camp(Context context) {
        List<String> list = new ArrayList<String>();
        // Same walk as getAllIndex, but this collects only campaign ids, in cursor order.
        if (getCount(TABLE_PART) > 0) {
            Cursor cursor = queryAll(TABLE_PART);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        String campaign_id = cursor.getString(cursor.getColumnIndex("campaign_id"));
                        list.add(campaign_id);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return list;
    }

}
