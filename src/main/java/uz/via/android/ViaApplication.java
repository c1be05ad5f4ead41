/*
 * Builds three two-level (memory and disk) caches with the same version and size limits, then
 * keeps them and the application context in static fields that the static getters return. It then
 * creates the RoboGuice base injector from the default module plus ViaModule, and initializes the
 * shared ImageLoader with default settings. Every getter returns null until onCreate has run, so
 * nothing may call them from static initializers that run before the Application is created.
 */
package uz.via.android;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vincentbrison.openlibraries.android.dualcache.lib.DualCache;

import java.util.HashSet;

import roboguice.RoboGuice;

import uz.via.android.data.Route;
import uz.via.android.data.StationItem;

/**
 * Sets up injection, the image loader and the caches RouteHelper uses, before any screen.
 */
public class ViaApplication extends Application {
    /**
     * One version number shared by all three caches.
     */
    private static final int CACHE_VERSION = 1;
    /**
     * 4 * 1024 * 1024 = 4,194,304, the RAM limit given to each of the three caches.
     */
    private static final int RAM_SIZE = 4 * 1024 * 1024;
    /**
     * 16 * 1024 * 1024 = 16,777,216, the disk limit given to each of the three caches.
     */
    private static final int DISK_SIZE = 16 * 1024 * 1024;

    /**
     * Set to the application context, not the Application object itself, in onCreate.
     */
    private static Context context;
    // route by mid
    private static DualCache<Route> routeCache;
    // route ids (mid) by station name
    private static DualCache<HashSet> routeStationCache;
    // station item by "mid_stationId"
    private static DualCache<StationItem> stationCache;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        routeCache = new DualCache<>(this, "route", CACHE_VERSION, RAM_SIZE, DISK_SIZE);
        routeStationCache = new DualCache<>(this, "routestation", CACHE_VERSION, RAM_SIZE, DISK_SIZE);
        stationCache = new DualCache<>(this, "station", CACHE_VERSION, RAM_SIZE, DISK_SIZE);

        RoboGuice.setUseAnnotationDatabases(false);
        // ViaModule's bindings join the default Robo module in one base injector for the whole
        // app, so its ViaClient binding and "AppDB" database reach every injected screen.
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new ViaModule());

        // ImageLoader is a process-wide singleton; init must run before any screen asks it to
        // display an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getApplicationCtx() {
        return context;
    }

    public static DualCache<Route> getRouteCache() {
        return routeCache;
    }

    public static DualCache<HashSet> getRouteStationCache() {
        return routeStationCache;
    }

    public static DualCache<StationItem> getStationCache() {
        return stationCache;
    }
}
