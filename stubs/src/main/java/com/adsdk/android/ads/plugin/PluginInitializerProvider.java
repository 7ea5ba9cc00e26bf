// Stand-in for the ad SDK host (com.adsdk.android.ads), which is not served. Not packaged in the plug-in's jar.
package com.adsdk.android.ads.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A plug-in's start: Android creates the provider from the plug-in's manifest when the app starts,
 * and its onCreate registers the plug-in's services. It holds no data.
 */
public abstract class PluginInitializerProvider extends ContentProvider {
    protected abstract void registerPlugins();

    @Override
    public boolean onCreate() {
        registerPlugins();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
