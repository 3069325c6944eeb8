/*
 * Gives scripts access to installed apps: listing them as JSON, reading one app's label or icon,
 * and launching one. get with a null method builds a Package entry for each installed package and
 * serializes the list through Utils.toJSON. With a method it looks up the application named by
 * arg1 and returns its label, or its icon drawn to a bitmap, compressed as PNG and Base64-encoded.
 * has treats the method string itself as a package name, and set("start", packageName) opens the
 * app's launch activity when it has one.
 */
package com.velrerel.ddtv.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PackagesManager extends AbstractManager {

    public static final String NAME = "packages";

    public static final String METHOD_NAME = "name";
    public static final String METHOD_ICON = "icon";
    public static final String METHOD_START = "start";

    public static final String[] METHODS = new String[] {
        METHOD_NAME,
        METHOD_ICON,
        METHOD_START,
    };

    /**
     * Plain record filled by getApplicationLists and handed to toJSON; fields start as empty
     * strings and zero until overwritten.
     */
    private class Package {
        public String name = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode = 0;
    }

    final Context mContext;
    final PackageManager mPackageManager;

    public PackagesManager(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public String name() {
        return NAME;
    }

    private List<Package> getApplicationLists() {
        List<Package> res = new ArrayList<Package>();

        List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(
            PackageManager.GET_META_DATA);

        // Each package the package manager returns becomes one entry, in the order returned.
        for (PackageInfo p: packageInfoList) {
            Package newPackage = new Package();
            // The label is loaded from the application info, so it is the user-visible name rather
            // than the package id.
            newPackage.name = p.applicationInfo.loadLabel(mPackageManager).toString();
            newPackage.packageName = p.packageName;
            newPackage.versionName = p.versionName;
            newPackage.versionCode = p.versionCode;

            res.add(newPackage);
        }

        return res;
    }

    public boolean has(String method, String arg1) {
        // A null method asks about the manager itself and always gives true.
        boolean res = true;
        if (method != null) {
            try {
                // Here the method string is a package name, unlike get and set where it selects an
                // operation; a failed lookup gives false.
                mPackageManager.getPackageInfo(method, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                res = false;
            }
        }
        return res;
    }

    static public String toJSON(Object objects) {
        return Utils.toJSON(objects);
    }

    public String get(String method, String arg1) {
        String res = null;

        if (method == null) {
            // With no method the whole installed list is returned as JSON.
            res = toJSON(getApplicationLists());
        } else {
            ApplicationInfo appInfo = null;
            try {
                // arg1 must be a package name; if it is unknown the exception is swallowed,
                // appInfo stays null and the result is null.
                appInfo = mPackageManager.getApplicationInfo(arg1, 0);
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            if (appInfo != null) {
                if (method.equals(METHOD_NAME)) {
                    res = mPackageManager.getApplicationLabel(appInfo).toString();
                } else if (method.equals(METHOD_ICON)) {
                    Drawable drawable = mPackageManager.getApplicationIcon(appInfo);
                    Bitmap icon = drawableToBitmap(drawable);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    icon.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        stream);

                    byte[] image = stream.toByteArray();
                    // Base64.DEFAULT breaks lines every 76 characters, so callers get a multi-line
                    // string.
                    res = Base64.encodeToString(image, Base64.DEFAULT);
                }
            }
        }
        // Unknown methods and unknown packages both end here as null.
        return res;
    }

    public void set(String method, String data) {
        if (method != null && data != null) {
            if (method.equals(METHOD_START)) {
                Intent launchIntent = mPackageManager.getLaunchIntentForPackage(data);
                // No launch intent for unknown or non-launchable packages
                if (launchIntent != null) {
                    mContext.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise draws the drawable onto a new
     * ARGB bitmap of its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables with no intrinsic size report -1, for example a plain color; they get a 1x1
        // bitmap so createBitmap never receives a zero or negative size.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds start empty, so without setting them to the canvas size the draw would paint
        // nothing and the bitmap would stay transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public String[] methods() {
        return METHODS;
    }
}
