/*
 * Stores one reading position, a part and an offset within it, per work id in a small SQLite
 * database. setBookmark replaces the row for the id given to the constructor, and getBookmark
 * reads it back. Both methods open the database and close the helper before returning.
 */
package com.nv95.ficbook.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkManager {
    private DBHelper dbHelper;
    private int id;
    public BookmarkManager(Context context,int ficid)
    {
        dbHelper= new DBHelper(context);
        id=ficid;
    }

    public void setBookmark(int part,int pos)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deleting first keeps at most one row per id, which the primary key needs for the insert
        // to succeed.
        db.delete("bookmarks","id = " + id, null);
        ContentValues cv = new ContentValues();
        cv.put("id",id);
        cv.put("part",part);
        cv.put("pos",pos);
        db.insert("bookmarks",null,cv);
        dbHelper.close();
    }

    public Bookmark getBookmark()
    {
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        // Defaults to part 0, position 0 when no row exists.
        Bookmark bookmark=new Bookmark(0,0);
        Cursor c=db.rawQuery("select * from bookmarks where id="+id,null);
        if (c.moveToFirst())
        {
            // Column indexes follow the table order: id, part, pos.
            bookmark.part=c.getInt(1);
            bookmark.pos=c.getInt(2);
        }
        c.close();
        dbHelper.close();
        return bookmark;
    }

    public class Bookmark
    {
        public Bookmark(int part,int pos)
        {
            this.part=part;
            this.pos=pos;
        }
        public int part;
        public int pos;
    }

    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, "bookmarks", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table bookmarks (id integer primary key,part integer,pos integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
