package com.sonyericsson.extras.liveware.devicesearch.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.utils.Dbg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Utils.
 *
 * Use it in Device Search App.
 */


public class Utils {
    
    /** Log prefix. */
    private static final String LOG_PREFIX = "[Utils]";

    /**
     * Timeout time (ms).
     */
    private static final int TIME_OUT_SET = 15000;

    /**
     * Connection timeout time (ms).
     */
    private static final int TIME_LIMIT_CONNECTION = 15000;
    
    /**
     * This function open the wifi settings page.
     * 
     * @param activity [IN] Determine which activity will be instantiated.
     */
    public static void openWifiSettings(final Activity activity) {
        
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        
        Intent intent = new Intent(Intent.ACTION_MAIN);
        
        // From SDK 15 on, the Wi-Fi screen is an inner activity of Settings; earlier releases name
        // a class in the wifi package. If neither exists, startActivity throws
        // ActivityNotFoundException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setClassName("com.android.settings",
                    "com.android.settings.Settings$WifiSettingsActivity");
        } else {
            intent.setClassName("com.android.settings",
                    "com.android.settings.wifi.WifiSettings");
        }
        activity.startActivity(intent);
    }
    
    /**
     * This function convert pictures from Uri to Bitmap.
     *
     * @param context [IN] Context
     * @param uriStr [IN] Get picture based on Uri string.
     * @return the picture
     */
    public static Bitmap getIconFromUri(Context context, String uriStr) {
        
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        
        Bitmap ret = null;
        // Null or empty strings and any scheme other than android.resource give null; only
        // resources packaged on the device are loaded here.
        if (TextUtils.isEmpty(uriStr) == false) {
            final Uri uri = Uri.parse(uriStr);
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) == true) {
                ret = getIconFromOwnPackage(context, uri);
            }
        }
        return ret;
    }
    
    /**
     * This function convert pictures from an android.resource Uri to Bitmap.
     * @param context [IN] Context.
     * @param uri [IN] This Uri opens a bitmap.
     * @return the picture.
     */
    private static Bitmap getIconFromOwnPackage(final Context context, final Uri uri) {
        
        Bitmap bmp = null;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null when the data is not a decodable image, so callers must
            // handle null even when no exception was thrown.
            bmp = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage[Utils]#getIconFromContent thrown the FileNotFoundException : ", e);
            }
            bmp = null;
        } finally {
            // Closing runs on both success and failure; a failed close is only logged and the
            // decoded bitmap is still returned.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage[Utils]#close thrown the IOException : ", e);
                }
            }
        }
        return bmp;
    }

    /**
     * This function convert pictures from URL string to Bitmap.
     *
     * @param urlString [IN] URL address string. 
     * @return the picture. 
     */
    public static Bitmap getIconFromHttp(final String urlString) {
        
        if (urlString == null) {
            throw new IllegalArgumentException("url is null");
        }
        
        Bitmap bmp = null;
        
        final HttpParams httpParams = new BasicHttpParams();
        
        // Both limits are 15000 ms: up to 15 s to connect and up to 15 s per wait on the socket. A
        // slow transfer can take longer in total.
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_LIMIT_CONNECTION);
        
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_SET);
        
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        
        // Only plain http on port 80 is registered, so this client can fetch only http URLs.
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        } catch (IllegalArgumentException e) {
            // A failed registration gives null instead of throwing to the caller.
            return bmp;
        }
        // Each call builds its own manager, so shutting it down in finally affects only this
        // request's connections.
        final ClientConnectionManager cm = 
            new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        try {
            
            DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);

            // A malformed URL string throws IllegalArgumentException here. It is not caught below
            // and reaches the caller, although the manager is still shut down.
            final HttpGet get = new HttpGet(urlString);
            
            HttpResponse res = client.execute(get);

            if (res != null) {
                HttpEntity ent = res.getEntity();
                if (ent != null) {
                    // The image is decoded straight from the open connection, before the manager
                    // is shut down in finally.
                    bmp = BitmapFactory.decodeStream(ent.getContent());
                }
            }
        } catch (ClientProtocolException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage[Utils]getIconFromHttp : thrown ClientProtocolException : "
                        + e);
            }
        } catch (IOException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage[Utils]getIconFromHttp : thrown IOException : " + e);
            }
        } catch (IllegalStateException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage[Utils]getIconFromHttp : thrown IllegalStateException : "
                        + e);
            }
        } finally {
            cm.shutdown();
        }
        return bmp;
    }
    
    /**
     * check application is installed 
     * @param context [IN] Application context of the calling.
     * @param packageName [IN] Target application package
     * @return true: Target application is installed / false : not installed
     * @throws IllegalArgumentException parameter error
     */
    public static boolean checkInstalled(final Context context, final String packageName) {
        
        if(Dbg.d()) {
            Dbg.d("DeviceSearchPage[Utils]checkInstalled ----------------<in>");
        }
        
        if (context == null || packageName == null) {
            throw new IllegalArgumentException("parameter is null");
        }

        // Starts as installed; only NameNotFoundException turns the result to false.
        boolean ret = true;
        try {
            // Flag 0 asks for no extra metadata; only whether the lookup succeeds matters.
            context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (Dbg.e()) {
                Dbg.e("DeviceSearchPage[Utils]application is not installed");
            }
            ret = false;
        }
        
        if(Dbg.d()) {
            Dbg.d("DeviceSearchPage[Utils]checkInstalled ----------------<out>");
        }
        
        return ret;
    }

    /**
     * Get the resource string from the package.<br>
     * 
     * @param context Instance of the calling context.
     * @param resName Resource name.
     * @return Resource string
     * @throws IllegalArgumentException If context is null. 
     */
    public static String getResourceString(final Context context, final String resName) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        // An empty string is returned when the name is empty or no string resource of that name
        // exists, since getIdentifier gives 0 then.
        String ret = "";
        int resId = getResourceId(context, resName, "string");
        if (resId != 0) {
            ret = context.getResources().getString(resId);
        }
        return ret;
    }

    /**
     * Get the ID of the resource from the package.<br>
     * 
     * @param context Instance of the calling context.
     * @param resName Resource name 
     * @param defType Resource type
     * @return ID of the resource
     */
    private static int getResourceId(final Context context, final String resName,
            final String defType) {
        int ret = 0;

        if (!TextUtils.isEmpty(resName)) {
            // The lookup is limited to the calling context's own package.
            ret = context.getResources().getIdentifier(
                    resName, defType, context.getPackageName());
        }

        return ret;
    }
    
    /**
     * Call (private) method by reflection.
     * 
     * @param c Class
     * @param instance Object to preform method on
     * @param methodName Name of method
     * @param paramTypes Parameter types
     * @param params Method parameters
     * @return Return value of method
     * @throws Exception Various exceptions
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Class<? extends Object> c, Object instance,
            String methodName, Class<?>[] paramTypes, Object[] params)
        throws Exception {
        try {
            // getDeclaredMethod finds only methods declared on c itself, not inherited ones.
            // paramTypes must match the declared signature exactly.
            Method method = c.getDeclaredMethod(methodName, paramTypes);
            // Lets private and otherwise inaccessible methods be called.
            method.setAccessible(true);
            // instance may be null for a static method. A return type mismatch shows up as
            // ClassCastException where the caller assigns the result.
            return (T) method.invoke(instance, params);
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw e;
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw new Exception(e);
        } catch (ClassCastException e) {
            throw new Exception(e);
        }
    }
    
}
