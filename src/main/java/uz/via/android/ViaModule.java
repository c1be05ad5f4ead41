/*
 * Tells RoboGuice to supply DefaultClient wherever a ViaClient is requested. It builds a new
 * PublicService around that client at each injection, since that provider has no scope. It also
 * opens the app database once as a writable SQLiteDatabase, shared under the name "AppDB".
 */
package uz.via.android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import uz.via.android.data.DatabaseHelper;
import uz.via.android.data.client.DefaultClient;
import uz.via.android.data.client.PublicService;
import uz.via.android.data.client.ViaClient;

/**
 * Bindings for RoboGuice: the server client and service, and the app's database.
 */
public class ViaModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ViaClient.class).to(DefaultClient.class);
    }

    @Provides
    PublicService providePublicService(ViaClient client) {
        return new PublicService(client);
    }

    /**
     * Singleton keeps one open connection for the app; the first getWritableDatabase on a new file
     * makes SQLiteOpenHelper run DatabaseHelper.onCreate to build the tables.
     */
    @Provides
    @Singleton
    @Named("AppDB")
    SQLiteDatabase provideAppDB(Application application) {
        return new DatabaseHelper(application).getWritableDatabase();
    }
}
