/*
 * Stores and reads upload records in the upload_info table through one process-wide instance,
 * which holds a writable database opened once through DatabaseHelper. The existence check, insert,
 * update and delete all lock on the database object. Insert is also synchronized on the instance,
 * so its check-then-insert pair cannot interleave with another insert. Reads turn each row into a
 * SortableItem or write a short line per row to the log. When the first caller passed no context,
 * every method does nothing, or returns false or an empty list.
 */
package com.brametra.videocpature.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brametra.videocpature.user.SortableItem;

import java.util.ArrayList;
import java.util.List;

public class UploadInfoDao
{
    /**
     * Stays null when the first getInstance call got a null context, which is why each method
     * checks it before use.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile UploadInfoDao instance = null;

    private UploadInfoDao(Context context)
    {
        if (context != null)
        {
            dbHelper = new DatabaseHelper(context);
            // Opening the database here runs DatabaseHelper.onCreate on first use, which creates
            // the table. No method in this class closes the connection.
            database = dbHelper.getWritableDatabase();
        }
    }

    public static UploadInfoDao getInstance(Context context)
    {
        // Only the first call's context matters. Later calls return the existing instance and
        // ignore their argument, even if the first context was null.
        if (instance == null)
        {
            synchronized (UploadInfoDao.class)
            {
                if (instance == null)
                {
                    instance = new UploadInfoDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when at least one row has exactly this file name, and false for an empty name
     * or a missing database. The cursor is closed on both paths before returning.
     */
    private boolean exists(String filename)
    {
        if (database != null && !TextUtils.isEmpty(filename))
        {
            String sql = SqlStatements.queryByFileNameSql(filename);
            synchronized (database)
            {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.close();
                    return true;
                }
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Column indexes follow createTableSql: 0 id, 1 file_name, 2 cloud_id, 3 thumb_url, 4
     * video_url, 5 duration, 6 upload_time. The sort key gets upload_time.
     */
    public List<SortableItem> getAll()
    {
        String sql = SqlStatements.selectAllSql();
        List<SortableItem> result = new ArrayList<>();
        if (database != null)
        {
            Cursor cursor = database.rawQuery(sql, null);
            // The getCount check guards the do-while: without it, row 0 of an empty cursor would
            // be read after moveToFirst failed.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    String filename = cursor.getString(1);
                    String cloudId = cursor.getString(2);
                    String thumbUrl = cursor.getString(3);
                    String videoUrl = cursor.getString(4);
                    String duration = cursor.getString(5);
                    String sortKey = cursor.getString(6);
                    SortableItem item = new SortableItem(filename, cloudId, thumbUrl, videoUrl);
                    item.setDuration(duration);
                    item.setSortKey(sortKey);
                    // Every item loaded from the table starts as a cloud item, not a local one.
                    item.setLocal(false);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes every row whose video_url matches exactly, passing the URL as a bound argument. An
     * empty URL or missing database does nothing, and any exception is swallowed, so the caller
     * gets no sign of failure.
     */
    public void deleteByVideoUrl(String videoUrl)
    {
        try
        {
            if (database != null && !TextUtils.isEmpty(videoUrl))
            {
                synchronized (database)
                {
                    String whereClause = "video_url = ?";
                    database.delete("upload_info", whereClause, new String[]{videoUrl});
                }
            }
        } catch (Throwable e)
        {
        }
    }

    /**
     * Renames every row stored under oldFileName, and both names must be non-empty. newFileName is
     * not checked against existing rows, and any exception is swallowed.
     */
    public void updateFileName(String oldFileName, String newFileName)
    {
        try
        {
            if (database != null && !TextUtils.isEmpty(oldFileName) && !TextUtils.isEmpty(newFileName))
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("file_name", newFileName);
                synchronized (database)
                {
                    String whereClause = "file_name = ?";
                    database.update("upload_info", contentValues, whereClause, new String[]{oldFileName});

                }
            }
        } catch (Throwable e)
        {

        }
    }

    /**
     * The name, cloud id, thumb URL and video URL must be non-empty, while duration and upload
     * time may be empty. A file name that is already stored is not inserted a second time; the check
     * and the insert run as one step.
     */
    public synchronized void insert(String filename, String cloudId, String thumbUrl, String videoUrl,
                       String duration, String uploadTime)
    {
        // The exists check runs last, so no query is made for incomplete input. A null duration or
        // uploadTime is stored as SQL NULL through ContentValues.
        if (database != null && !TextUtils.isEmpty(filename)
                && !TextUtils.isEmpty(cloudId)
                && !TextUtils.isEmpty(thumbUrl)
                && !TextUtils.isEmpty(videoUrl)
                && !exists(filename)
                )
        {
            synchronized (database)
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("file_name", filename);
                contentValues.put("cloud_id", cloudId);
                contentValues.put("thumb_url", thumbUrl);
                contentValues.put("video_url", videoUrl);
                contentValues.put("duration", duration);
                contentValues.put("upload_time", uploadTime);
                database.insert("upload_info", null, contentValues);
            }

        }
    }

    /**
     * Writes each row's file name and cloud id to the log under the UploadInfoDao tag, using the
     * same empty-cursor guard as getAll.
     */
    public void logAll()
    {
        String sql = SqlStatements.selectAllSql();
        if (database != null)
        {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    String filename = cursor.getString(1);
                    String cloudId = cursor.getString(2);
                    Log.i("UploadInfoDao", "Item 1: name: " + filename + " id: " + cloudId);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
