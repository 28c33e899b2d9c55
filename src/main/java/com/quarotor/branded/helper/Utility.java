/*
 * Shared helpers for the car services: read the brand flag from the manifest, tell whether the
 * device is in car UI mode, and build one MediaItem of the browse tree from an id, title, icon and
 * flags.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;

public class Utility {

    // The brand is set in the manifest's meta-data "radiopup": true for the station directory
    public static boolean isRadiopup() {
        // Static access goes through the application object, so BrandedApplication.onCreate must
        // have set it before this is called.
        Context context = BrandedApplication.getContext();
        try {
            // getBoolean yields false when the "radiopup" key is absent, so a brand without that
            // entry gets the branded root.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("radiopup");
        } catch (PackageManager.NameNotFoundException ex) {
            // A package lookup failure is treated like a missing flag.
            return false;
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only while the system UI mode type is car, for example after
        // UiModeManager.enableCarMode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    // One item of the browse tree; flags tell whether it is browsable or playable
    public static MediaBrowserCompat.MediaItem buildMediaItem(String mediaId, String title, Bitmap icon, int flags) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setTitle(title);
        // A null icon leaves the item without artwork, as station and folder items are built.
        builder.setIconBitmap(icon);
        return new MediaBrowserCompat.MediaItem(builder.build(), flags);
    }
}
