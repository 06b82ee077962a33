package com.activeandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Table(name = "campaigns")
    public static class Owner extends Model {
        @Column(name = "name")
        public String name;

        public List<Entry> entries() {
            return getMany(Entry.class, "owner");
        }
    }

    @Table(name = "entries")
    public static class Entry extends Model {
        @Column(name = "name")
        public String name;

        @Column(name = "rank")
        public int rank;

        @Column(name = "active")
        public boolean active;

        @Column(name = "data")
        public byte[] data;

        @Column(name = "owner")
        public Owner owner;

        public Entry() {
        }

        Entry(Owner owner, String name, int rank, boolean active) {
            this.owner = owner;
            this.name = name;
            this.rank = rank;
            this.active = active;
        }
    }

    private Context context;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(context);
    }

    @Test
    public void savesQueriesUpdatesAndDeletesRows() {
        Owner owner = new Owner();
        owner.name = "spring";
        owner.save();
        new Entry(owner, "b", 2, true).save();
        new Entry(owner, "a", 1, false).save();
        Entry c = new Entry(owner, "c'; DROP TABLE entries; --", 3, true);
        c.data = new byte[] {1, 2, 3};
        c.save();

        // Reopening forgets the objects in memory, so what follows is read from the file.
        ActiveAndroid.initialize(context);
        List<Entry> active = new Select().from(Entry.class).where("active = ?", true).orderBy("rank DESC").execute();
        assertEquals(2, active.size());
        assertEquals("c'; DROP TABLE entries; --", active.get(0).name);
        assertArrayEquals(new byte[] {1, 2, 3}, active.get(0).data);
        assertEquals("b", active.get(1).name);
        assertEquals("spring", active.get(1).owner.name);
        assertSame(active.get(0).owner, active.get(1).owner);

        Entry a = new Select().from(Entry.class).where("name = ?", "a").executeSingle();
        a.rank = 10;
        a.save();
        active.get(0).delete();

        ActiveAndroid.initialize(context);
        List<Entry> all = new Select().from(Entry.class).orderBy("rank").execute();
        assertEquals(2, all.size());
        assertEquals("b", all.get(0).name);
        assertEquals(10, all.get(1).rank);
        assertFalse(new Select().from(Entry.class).where("rank = ?", 3).exists());
        assertNull(new Select().from(Entry.class).where("name = ?", "c").executeSingle());
        assertEquals(2, all.get(0).owner.entries().size());
    }

    @Test
    public void transactionNotMarkedSuccessfulIsRolledBack() {
        ActiveAndroid.beginTransaction();
        try {
            new Entry(null, "x", 1, true).save();
            assertTrue(new Select().from(Entry.class).where("name = ?", "x").exists());
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertFalse(new Select().from(Entry.class).where("name = ?", "x").exists());

        ActiveAndroid.beginTransaction();
        try {
            new Entry(null, "y", 1, true).save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertTrue(new Select().from(Entry.class).where("name = ?", "y").exists());
    }
}
