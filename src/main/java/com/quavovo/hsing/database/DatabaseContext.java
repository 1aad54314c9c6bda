/*
 * Context wrapper that resolves database names to files under FileUtils.getDatabaseDir(), so code
 * opening a database by name through this context creates or opens it there.
 */
package com.quavovo.hsing.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.utils.FileUtils;

import java.io.File;

public class DatabaseContext extends ContextWrapper
{

    public DatabaseContext(Context base)
    {
        super(base);
    }

    /**
     * 数据库文件放在 FileUtils.getDatabaseDir() 目录下
     */
    @Override
    public File getDatabasePath(String name)
    {
        return new File(FileUtils.getDatabaseDir(), name);

    }

    /**
     * Forwards with a null error handler so both overloads go through the same path lookup.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
        return openOrCreateDatabase(name, mode, factory, null);
    }

    /**
     * 按 getDatabasePath 的路径打开数据库，mode 与 factory 不使用
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)
    {
        File dbFile = getDatabasePath(name);
        // Opens by absolute path, so the file lands in the redirected directory.
        return SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), null, errorHandler);

    }

}
