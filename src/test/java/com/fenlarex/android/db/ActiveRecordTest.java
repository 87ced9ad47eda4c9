/*
 * Exercises the ActiveRecord layer end to end on a real SQLite database under Robolectric. Record
 * classes declare their columns with @DbColumn fields, and the Helper subclass of DatabaseHelper
 * creates or upgrades tables for the five listed classes. A reference field to another record is
 * stored as that record's _id. Its annotation flags choose cascade delete, set-null or lazy
 * loading, and a plain reference blocks deletion of a record it still points to. Each test opens
 * its own helper, which the @After method closes. The checks cover the type round trip, upgrades,
 * delete rules under two levels of foreign-key support, one-to-many cursors, lazy loads and
 * where-clause building.
 */
package com.fenlarex.android.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveRecordTest {

    public static class Owner extends ActiveRecord<Owner> {
        @DbColumn public String name;
        /**
         * Filled on load with the Items whose owner is this record.
         */
        @DbColumn public OneToManyCursor<Item> items;
    }

    public static class Item extends ActiveRecord<Item> {
        @DbColumn public String s;
        @DbColumn public Integer i;
        @DbColumn public Double d;
        @DbColumn public Long l;
        @DbColumn public Short sh;
        @DbColumn public Float f;
        @DbColumn public Boolean b;
        @DbColumn public Date dt;
        /**
         * Deleting the owner also deletes its Items.
         */
        @DbColumn(cascadeDelete = true) public Owner owner;
    }

    /**
     * Shares the Item table: its extra column appears in Item, and a BigItem row can also be found
     * as an Item.
     */
    @DbAugmentedTable
    public static class BigItem extends Item {
        @DbColumn public String extra;
    }

    public static class Tag extends ActiveRecord<Tag> {
        /**
         * Deleting the owner leaves the Tag in place with a null owner.
         */
        @DbColumn(cascadeSetNull = true) public Owner owner;
        /**
         * A loaded Tag holds an Item with only _id set until load(db) is called.
         */
        @DbColumn(lazy = true) public Item item;
    }

    public static class Pin extends ActiveRecord<Pin> {
        /**
         * No flag: a Pin still pointing at an Owner makes deleting that Owner fail.
         */
        @DbColumn public Owner owner;
    }

    static class Helper extends DatabaseHelper {
        /**
         * When not null, replaces the foreign-key support that introspection chose, so the
         * constraint-based path can be tested too.
         */
        final ForeignKeySupport forced;
        boolean upgraded;

        Helper(ForeignKeySupport forced) {
            // A null name gives SQLiteOpenHelper an in-memory database, at version 1.
            this(forced, null, 1);
        }

        @SuppressWarnings("unchecked")
        Helper(ForeignKeySupport forced, String name, int version) {
            super(RuntimeEnvironment.getApplication(), name, version, Owner.class, Item.class, BigItem.class,
                    Tag.class, Pin.class);
            this.forced = forced;
        }

        @Override
        public void afterActiveRecordTablesUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgraded = true;
        }

        @Override
        protected void introspectDatabaseIfRequired(SQLiteDatabase db) {
            super.introspectDatabaseIfRequired(db);
            // foreignKeySupport is read elsewhere as a static DatabaseHelper field, so the forced
            // value applies to the whole class.
            if (forced != null) foreignKeySupport = forced;
        }
    }

    Helper helper;
    SQLiteDatabase db;

    SQLiteDatabase open(ForeignKeySupport forced) {
        helper = new Helper(forced);
        return db = helper.getWritableDatabase();
    }

    @After
    public void close() {
        // Every test must assign helper before it ends, or this would fail.
        helper.close();
    }

    <R extends ActiveRecord> R saved(R record) throws DatabaseException {
        // Saving assigns the record's _id, which later finds and references rely on.
        record.save(db);
        return record;
    }

    Owner owner(String name) throws DatabaseException {
        Owner o = new Owner();
        o.name = name;
        return saved(o);
    }

    Item item(Owner owner, String s) throws DatabaseException {
        Item it = new Item();
        it.owner = owner;
        it.s = s;
        return saved(it);
    }

    @Test
    public void tablesCreatedOnFirstOpen() {
        open(null);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?)",
                new String[] { "Owner", "Item", "Tag", "Pin" });
        assertEquals(4, c.getCount());
        c.close();
        // Throws if any of these columns were missing, which includes BigItem's extra column in
        // the Item table.
        c = db.rawQuery("SELECT _id, extra, s, owner FROM Item", null);
        c.close();
    }

    @Test
    public void upgradeKeepsRowsAndAddsColumns() throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("up.db");
        // The databases directory may not exist yet in the test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Item (_id INTEGER PRIMARY KEY AUTOINCREMENT, s TEXT)");
        old.execSQL("INSERT INTO Item (s) VALUES ('kept')");
        old.setVersion(1);
        old.close();
        // Opening the version-1 file at version 2 runs the upgrade, which must keep the existing
        // row.
        helper = new Helper(null, "up.db", 2);
        db = helper.getWritableDatabase();
        assertTrue(helper.upgraded);
        Item it = ActiveRecord.findAll(db, Item.class).get(0);
        assertEquals("kept", it.s);
        it.i = 5;
        it.save(db);
        // Column i did not exist in the old table, so this proves the upgrade added it.
        assertEquals(5, (int) ActiveRecord.findById(db, Item.class, it._id).i);
        // Pin had no table in the old file; an empty result shows one was created.
        assertEquals(0, ActiveRecord.findAll(db, Pin.class).size());
    }

    @Test
    public void saveFindUpdateDeleteEveryType() throws Exception {
        open(null);
        Owner o = owner("o");
        Item a = new Item();
        // Values chosen to stress conversion: an apostrophe to quote, a negative int, and a long
        // beyond the int range.
        a.s = "it's"; a.i = -3; a.d = 2.5; a.l = 1L << 40; a.sh = 7; a.f = 1.5f; a.b = true;
        a.dt = new Date(123456789L); a.owner = o;
        saved(a);
        // A record with every field null must save and reload as nulls.
        Item empty = saved(new Item());
        Item got = ActiveRecord.findById(db, Item.class, a._id);
        // The owner reference is loaded eagerly, so its name is available without a separate load.
        assertEquals(Arrays.asList("it's", -3, 2.5, 1L << 40, (short) 7, 1.5f, true, new Date(123456789L), "o"),
                Arrays.asList(got.s, got.i, got.d, got.l, got.sh, got.f, got.b, got.dt, got.owner.name));
        got = ActiveRecord.findById(db, Item.class, empty._id);
        assertNull(got.s); assertNull(got.i); assertNull(got.b); assertNull(got.dt); assertNull(got.owner);
        Item example = new Item();
        example.b = true;
        example.owner = o;
        // Only the non-null fields of the example are matched. The empty item has a null b, so
        // only a qualifies.
        assertEquals(a._id, ActiveRecord.findByExample(db, example)._id);
        assertEquals(2, ActiveRecord.findAll(db, Item.class).size());

        // Setting fields to null must write NULL in the update rather than keep the old values;
        // false must stay false and not become null.
        a.s = null; a.i = 4; a.d = null; a.l = null; a.sh = null; a.f = null; a.b = false; a.dt = null; a.owner = null;
        a.save(db);
        got = ActiveRecord.findById(db, Item.class, a._id);
        assertEquals(Arrays.asList(null, 4, null, null, null, null, false, null, null),
                Arrays.asList(got.s, got.i, got.d, got.l, got.sh, got.f, got.b, got.dt, got.owner));

        BigItem big = new BigItem();
        big.s = "big"; big.extra = "x";
        saved(big);
        assertEquals("x", ActiveRecord.findById(db, BigItem.class, big._id).extra);
        // Same _id through both classes, since BigItem lives in the Item table.
        assertEquals("big", ActiveRecord.findById(db, Item.class, big._id).s);

        assertTrue(a.delete(db));
        assertNull(ActiveRecord.findById(db, Item.class, a._id));
        // The two left are the empty item and the BigItem.
        assertEquals(2, ActiveRecord.findAll(db, Item.class).size());
    }

    @Test
    public void deleteKindsEnforcedBySQLite() throws Exception {
        // Without forcing, this environment is expected to report FULL support.
        checkDeleteKinds(null, ForeignKeySupport.FULL);
    }

    @Test
    public void deleteKindsThroughConstraints() throws Exception {
        checkDeleteKinds(ForeignKeySupport.DECLARATIONS, ForeignKeySupport.DECLARATIONS);
    }

    void checkDeleteKinds(ForeignKeySupport forced, ForeignKeySupport expected) throws Exception {
        // Also asserts which support level is active, since the same delete rules must hold under
        // either level.
        open(forced);
        assertEquals(expected, DatabaseHelper.foreignKeySupport);
        Owner o = owner("o");
        Item it = item(o, "cascaded");
        Tag t = new Tag();
        t.owner = o;
        saved(t);
        Pin p = new Pin();
        p.owner = o;
        saved(p);
        // The Pin reference must make the delete fail and leave everything untouched, including
        // the cascade and set-null targets.
        try {
            o.delete(db);
            fail("a Pin still references the owner");
        } catch (DatabaseException expectedException) {
        }
        assertNotNull(ActiveRecord.findById(db, Owner.class, o._id));
        assertNotNull(ActiveRecord.findById(db, Item.class, it._id));
        assertNotNull(ActiveRecord.findById(db, Tag.class, t._id).owner);

        p.delete(db);
        // With the Pin gone, the delete cascades to the Item and nulls the Tag's owner.
        o.delete(db);
        assertNull(ActiveRecord.findById(db, Owner.class, o._id));
        assertNull(ActiveRecord.findById(db, Item.class, it._id));
        assertNull(ActiveRecord.findById(db, Tag.class, t._id).owner);
    }

    @Test
    public void oneToManyNavigation() throws Exception {
        open(null);
        Owner o = owner("o");
        item(o, "a");
        item(o, "b");
        item(owner("other"), "c");
        OneToManyCursor<Item> items = ActiveRecord.findById(db, Owner.class, o._id).items;
        // The other owner's item "c" is excluded.
        assertEquals(2, items.getCount());
        String seen = "";
        while (items.moveToNext()) {
            Item it = items.getActiveRecord();
            assertEquals(o._id, it.owner._id);
            seen += it.s;
        }
        // Rows come back in insertion order.
        assertEquals("ab", seen);
        // Releases the cursor's resources.
        items.releaseResources();
    }

    @Test
    public void lazyReferenceLoadsOnDemand() throws Exception {
        open(null);
        Owner o = owner("o");
        Tag t = new Tag();
        t.owner = o;
        t.item = item(null, "lazy");
        saved(t);
        Tag got = ActiveRecord.findById(db, Tag.class, t._id);
        assertEquals("o", got.owner.name);
        assertEquals(t.item._id, got.item._id);
        // Only the id is filled until the record is loaded.
        assertNull(got.item.s);
        // load fills the same instance in place and returns it.
        assertSame(got.item, got.item.load(db));
        assertEquals("lazy", got.item.s);
    }

    @Test
    public void versionParsingAndWhereClauses() throws Exception {
        Helper h = new Helper(null);
        // Splits on dots into numbers.
        assertArrayEquals(new int[] { 3, 7, 11 }, h.parseVersionNumbersFromVersionString("3.7.11"));
        assertArrayEquals(new int[] {}, h.parseVersionNumbersFromVersionString(""));
        h.setSQLiteVersions(3, 8);
        // Setting major and minor versions leaves the build version at 0.
        assertEquals(0, DatabaseHelper.SQLiteBuildVersion);
        // Lets the @After method close this helper.
        helper = h;

        Item it = new Item();
        it.s = "it's"; it.b = true; it.dt = new Date(1000); it.owner = new Owner();
        it.owner._id = 5L;
        StringBuilder b = new StringBuilder();
        for (String name : new String[] { "s", "i", "b", "dt", "owner" }) {
            // With false, null fields such as i add nothing. Booleans become 1, dates become
            // milliseconds, references become their _id, and apostrophes are doubled. Clauses are
            // joined with AND.
            new ColumnDefinition(Item.class.getField(name)).appendWhereClauseInstanceValueIntoBuilder(it, b, false);
        }
        // With true, a null field is written as IS NULL.
        new ColumnDefinition(Item.class.getField("d")).appendWhereClauseInstanceValueIntoBuilder(it, b, true);
        assertEquals("s = 'it''s' AND b = 1 AND dt = 1000 AND owner = 5 AND d IS NULL", b.toString());

        b.setLength(0);
        for (String[] renamed : new String[][] { { "s", "label" }, { "i", "count" } }) { // columns named apart from their fields
            ColumnDefinition c = new ColumnDefinition(Item.class.getField(renamed[0]));
            // The clause uses the column name set here, not the field name.
            c.setName(renamed[1]);
            c.appendWhereClauseInstanceValueIntoBuilder(it, b, true);
        }
        assertEquals("label = 'it''s' AND count IS NULL", b.toString());
    }
}
