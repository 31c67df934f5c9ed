/*
 * Builds the SQL text for the upload_info table: the seven-column schema, a lookup by file name
 * and a full select. Table and column names are placed into each statement with String.format.
 */
package com.brametra.videocpature.database;

import android.database.DatabaseUtils;
import android.text.TextUtils;

public class SqlStatements {
    public static String createTableSql() {
        String result = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
                "upload_info", "id", "file_name", "cloud_id", "thumb_url", "video_url", "duration", "upload_time");
        return result;
    }

    public static String queryByFileNameSql(String filename) {
        // A null or empty name yields an empty string. Otherwise sqlEscapeString wraps the name in
        // single quotes and doubles any inner quote, so a name like it's becomes 'it''s'.
        return TextUtils.isEmpty(filename) ? "" :
                String.format("SELECT * FROM %s WHERE %s = %s", "upload_info", "file_name", DatabaseUtils.sqlEscapeString(filename));
    }

    public static String selectAllSql() {
        return String.format("SELECT * FROM %s", "upload_info");
    }
}
