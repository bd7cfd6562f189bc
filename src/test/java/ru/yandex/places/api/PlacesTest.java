/*
 * Tests the home/work places model that PlacesRoot loads over a datasync database, both signed out
 * and for a signed-in account. setUp initializes the database manager, deletes the addresses
 * database and drops the PlacesRoot singleton, because both last for the whole process; start then
 * builds a new model, and the Loaded listener keeps the Places it was last given. write and read
 * go through separate snapshots of the same database, acting as another copy of the app, so the
 * tests see how the model reacts to records it did not write. Main-looper work is run with idle
 * after every step that posts callbacks.
 */
package ru.yandex.places.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.yandex.auth.AmTypes;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;

import com.yandex.datasync.AbsoluteTimestamp;
import com.yandex.datasync.Collection;
import com.yandex.datasync.Database;
import com.yandex.datasync.DatabaseInfo;
import com.yandex.datasync.DatabaseListener;
import com.yandex.datasync.DatabaseManager;
import com.yandex.datasync.DatabaseManagerFactory;
import com.yandex.datasync.Record;
import com.yandex.datasync.Snapshot;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.Error;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import ru.yandex.account.session.AccountSession;
import ru.yandex.account.ui.host.CallbackActivity;
import ru.yandex.common.stub.StubFactory;
import ru.yandex.datasync.internal.FolderPlace;
import ru.yandex.datasync.internal.PlacesCache;

/** The home/work model over the datasync store, as TrafficApplication starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlacesTest {
    /**
     * The database id and collection that the model reads; write, read and snapshot all use the
     * same pair.
     */
    private static final String DATABASE = ".ext.profile@addresses";
    private static final String COLLECTION = "common_addresses";

    /**
     * One listener for the whole test: after dropModel and start it is attached to the new model
     * and takes that model's places.
     */
    private final Loaded loaded = new Loaded();

    @Before
    public void setUp() throws Exception {
        DatabaseManagerFactory.initialize(RuntimeEnvironment.getApplication());
        DatabaseManager manager = DatabaseManagerFactory.getInstance();
        manager.initialize("uuid", "device");
        // The store and PlacesRoot live per process: each test starts from an empty database
        // and a new model.
        manager.deleteDatabase(DATABASE, new DatabaseManager.DeleteListener() {
            @Override public void onDatabaseDeleted(String databaseId) {}
            @Override public void onDatabaseDeleteError(Error error) {}
        }, null);
        // Runs what the deletion posted before the model is dropped; its listener ignores both
        // success and error.
        idle();
        // Drops any model left over from an earlier test in this process.
        dropModel();
    }

    @Test
    public void signedOutModelLoadsFromAnonymousDatabase() {
        // Written before start, so the model finds the record on its first load.
        write("home", 55.75, 37.62, "Tverskaya 1");

        start();

        assertEquals(55.75, place(PlaceType.HOME).getPoint().getLatitude(), 1e-9);
        assertEquals("Tverskaya 1", place(PlaceType.HOME).getShortAddress());
        // Only home was written; work is in the model but has no record.
        assertFalse(place(PlaceType.WORK).hasRecord());
    }

    @Test
    public void homeWrittenIsStoredAndReloadedAfterRestart() throws Exception {
        start();
        // update takes a point, a full address and a short address; idle lets the write reach the
        // database.
        place(PlaceType.HOME).update(new Point(55.73, 37.59), "Lva Tolstogo 16, Moscow", "Lva Tolstogo 16");
        idle();

        Record stored = read("home");
        assertEquals("Lva Tolstogo 16, Moscow", stored.fieldAsString("address_line"));
        // The title is the home name given to PlacesRoot.initialize, not anything passed to
        // update.
        assertEquals("Home", stored.fieldAsString("title"));

        // A new PlacesRoot must load the same record back, as after the application restarts.
        dropModel();
        start();
        assertEquals(37.59, place(PlaceType.HOME).getPoint().getLongitude(), 1e-9);
        assertEquals("Lva Tolstogo 16", place(PlaceType.HOME).getShortAddress());
    }

    @Test
    public void outdatedSnapshotIsReRead() {
        start();
        Place work = place(PlaceType.WORK);
        final int[] changes = {0};
        // Counts change notifications on the work place.
        ChangeListener.ChangeCallback callback = new ChangeListener.ChangeCallback() {
            @Override
            public void run() {
                changes[0]++;
            }
        };
        work.onChange(callback);

        // A record written through another snapshot leaves the model's snapshot outdated; after
        // idle the work place must have re-read it and notified exactly once.
        write("work", 59.94, 30.31, "Nevsky 28");
        idle();

        assertEquals(1, changes[0]);
        assertEquals(59.94, work.getPoint().getLatitude(), 1e-9);
        assertEquals("Nevsky 28", work.getShortAddress());
    }

    @Test
    public void signInSwitchesToTheAccountsPlacesAndSignOutBack() throws Exception {
        PassportFixture passport = new PassportFixture();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The account session and the stored account are set up before the model starts.
            AccountSession.initialize(context, PassportFixture.CLIENT_ID, PassportFixture.CLIENT_SECRET);
            String xToken = passport.server.addUser("places.user", "3001", "Places User");
            YandexAccountManager.from(context).addAccount(
                    YandexAccount.newInstance("places.user", xToken, "login", "3001", AmTypes.Affinity.PROD));
            // The signed-out database gets a home before sign-in; the checks after log out expect
            // to see it again.
            write("home", 55.75, 37.62, "Tverskaya 1");
            start();

            // the account list answers as the account library does after the user picked one
            CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
            // registerDefaultListener starts the account list from this activity; that intent is
            // answered with the picked account name and a token.
            AccountSession session = new AccountSession(activity);
            session.registerDefaultListener();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("authAccount", "places.user").putExtra("authtoken", "t"));
            idle();
            // After sign-in the model reads the account's own database, which has no home.
            assertFalse("the account's database has no home", place(PlaceType.HOME).hasRecord());
            place(PlaceType.WORK).update(new Point(59.94, 30.31), "Nevsky 28", "Nevsky 28");
            idle();

            // After log out the model goes back to the signed-out database: the earlier home
            // returns and the work written while signed in is absent.
            session.logOut();
            idle();
            assertEquals("Tverskaya 1", place(PlaceType.HOME).getShortAddress());
            assertFalse("the account's work stays in its database", place(PlaceType.WORK).hasRecord());
        } finally {
            passport.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void folderSkipsAnOrdinaryPlaceInItsChildren() throws Exception {
        write("home", 55.75, 37.62, "Tverskaya 1");
        Collection collection = snapshot().collection(COLLECTION);
        Record root = collection.insertRecord("root");
        root.setField("title", "Places");
        // the stand-in record has no list setter: the children list goes into its fields
        Field fields = root.getClass().getDeclaredField("fields");
        fields.setAccessible(true);
        ((Map<String, Object>) fields.get(root)).put("children", new ArrayList<>(Arrays.asList("home")));
        // A folder over the root record, with a no-op callback and the shared cache.
        FolderPlace folder = new FolderPlace(null, () -> {}, PlacesCache.getInstance(), collection, root);
        final int[] changes = {0};
        ChangeListener.ChangeCallback callback = () -> changes[0]++;
        folder.onChange(callback);

        // The root and its child home are reported changed in one batch; the folder must notify
        // its listeners once.
        folder.applyRecords(new HashSet<>(Arrays.asList("root", "home")));
        assertEquals("the update reached the folder's listeners", 1, changes[0]);
    }

    interface Counter {
        byte count();
    }

    @Test
    public void stubAnswersZeroForAByte() {
        // The stub answers zero for a byte-returning method; the byte widens to int for the
        // comparison.
        assertEquals(0, StubFactory.getStub(Counter.class).count());
    }

    /// Helpers

    private void start() {
        // Home and work titles; a new PlacesRoot is made only because dropModel cleared the
        // previous one.
        PlacesRoot.initialize("Home", "Work", null);
        PlacesRoot.loadModel().addListener(loaded);
        idle();
        // Loaded clears places on onLoading and sets it on onLoaded, so null here means loading
        // had not finished after idle.
        assertNotNull("model loaded", loaded.places);
    }

    private Place place(PlaceType type) {
        // Linear search by type; a missing type fails the test with an AssertionError.
        for (int i = 0; i < loaded.places.size(); i++) {
            if (loaded.places.get(i).getType() == type) {
                return loaded.places.get(i);
            }
        }
        throw new AssertionError("no " + type);
    }

    /** Writes a record as another copy of the application would, through its own snapshot. */
    private static void write(String id, double latitude, double longitude, String address) {
        Snapshot snapshot = snapshot();
        Record record = snapshot.collection(COLLECTION).insertRecord(id);
        // Timestamps are in whole seconds: currentTimeMillis divided by 1000.
        AbsoluteTimestamp now = new AbsoluteTimestamp(System.currentTimeMillis() / 1000);
        record.setField("title", id);
        record.setField("latitude", latitude);
        record.setField("longitude", longitude);
        record.setField("address_line", address);
        record.setField("address_line_short", address);
        record.setField("created", now);
        record.setField("modified", now);
        record.setField("last_used", now);
        // Synced and then closed, so the write leaves this snapshot before the model or read looks
        // at the database.
        snapshot.sync();
        snapshot.close();
    }

    private static Record read(String id) {
        return snapshot().collection(COLLECTION).record(id);
    }

    private static Snapshot snapshot() {
        // The snapshot only arrives through the listener; the one-element array carries it out of
        // the callback.
        final Snapshot[] result = new Snapshot[1];
        Database database = DatabaseManagerFactory.getInstance().openDatabase(DATABASE, null);
        database.setListener(new DatabaseListener() {
            @Override public void onDatabaseInfo(DatabaseInfo databaseInfo) {}
            @Override public void onDatabaseSnapshot(Snapshot snapshot) { result[0] = snapshot; }
            @Override public void onDatabaseSyncStarted() {}
            @Override public void onDatabaseSyncFinished() {}
            @Override public void onDatabaseReset() {}
            @Override public void onDatabaseError(Error error) {}
        });
        // result[0] is read only after the blocking open returns.
        database.openSnapshotBlocking();
        return result[0];
    }

    /** PlacesRoot is created once per process; a restart of the application makes a new one. */
    private static void dropModel() throws Exception {
        Field instance = PlacesRoot.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        // Only an existing root is detached: it is removed as a global session listener so it
        // stops following sign-in and log out, and the field is cleared so the next start creates
        // a new root.
        if (old != null) {
            AccountSession.removeGlobalListener((AccountSession.SessionListener) old);
            instance.set(null, null);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the latest model the loader reported; an error leaves places as it was.
     */
    private static class Loaded implements PlacesListener {
        Places places;

        @Override
        public void onLoading(boolean outdated) {
            places = null;
        }

        @Override
        public void onLoaded(Places model, Container container) {
            places = model;
        }

        @Override
        public void onError(Error error) {
        }
    }
}
