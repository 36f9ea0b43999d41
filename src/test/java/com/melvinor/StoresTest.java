/*
 * Tests for the app's local stores: the My Pops table, per-contact pop choices, the stats queue
 * and the encrypted pref. They also check that Pop and PopGroup survive JSON, copying and
 * parcelling. Each test writes through a store's own methods and reads back through another
 * method. The pop chosen for an incoming message is reached by reflection on the queue's private
 * chooser.
 */
package com.melvinor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.melvinor.common.Pref;
import com.melvinor.common.contacts.ContactsManager;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.stats.PopsTrackEvent;
import com.melvinor.queue.MessageQueue;
import com.melvinor.stats.PopsStatsDB;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;

/** The app's own stores: My Pops, the pops set per contact, the stats queue and encrypted prefs. */
public class StoresTest extends PopsTestBase {
	/**
	 * The id of the everyone contact, which answers for a sender that matches no contact.
	 */
	private static final long EVERYONE = 9223372036854775806L;

	@Test
	public void popStoredAgainUnderSameIdIsUpdated() {
		MyPops myPops = new MyPops(app);
		myPops.insert(new Pop(1311, 131, "Banana", "/sdcard/a.pop", "s", "l", false, 1));
		// The second insert has the same id, 1311, so it replaces the first row instead of adding
		// one, and its name, path and flags win.
		myPops.insert(new Pop(1311, 131, "Banana ripe", "/sdcard/b.pop", "s", "l", true, 1));
		assertEquals(1, myPops.getAll().size());
		assertEquals("Banana ripe", myPops.get(1311).getName());
		// The lookup by group 131 sees the updated row as well, so both indexes point at the
		// replacement.
		assertEquals("/sdcard/b.pop", myPops.getAllByGroup(131).get(0).getFileName());
	}

	@Test
	public void popsAndGroupsKeptWholeThroughJson() throws Exception {
		MyPops myPops = new MyPops(app);
		myPops.insert(new Pop(new JSONObject("{id:1451,pack_id:145,name:'Sunrise',file_name:'f',image_small:'s',image_large:'l',"
				+ "timestamp:1,loop:false,lock:1,is_popular:true,featured:{background:'b',card:'c',logo:'o',thumb:'t'}}")));
		Pop.FeaturedDetails featured = myPops.get(1451).getFeatured();
		assertEquals("b", featured.getBackgroundURL());
		assertEquals("c", featured.getCardURL());
		assertEquals("o", featured.getLogoURL());
		assertEquals("t", featured.getThumbURL());

		PopGroup group = new PopGroup(131, "Funny");
		ArrayList<Pop> pops = new ArrayList<Pop>();
		for (int i = 1; i <= 8; i++) {
			pops.add(new Pop(1310 + i, 131, "Pop " + i, "/sdcard/" + i + ".pop", "s", "l", false, 1));
		}
		group.setPops(pops);
		// The featured list is the first 6 of the 8 pops, so the round trip must keep both lists
		// at their own sizes.
		group.setFeatured(new ArrayList<Pop>(pops.subList(0, 6)));
		PopGroup back = new PopGroup(group.toJSON());
		assertEquals(6, back.getFeatured().size());
		assertEquals(8, back.getPops().size());
		// The last of the 8 pops must keep its position and name, which shows the order of the
		// pops list survives.
		assertEquals("Pop 8", back.getPops().get(7).getName());
	}

	@Test
	public void popsAndGroupsKeptWholeThroughCopyAndParcel() throws Exception {
		Pop custom = new Pop(2000005, 2000000, "PopOut_5", "http://f", "http://s", "http://l", false, 1);
		// The copy constructor must keep an absolute file URL as it is.
		assertEquals("http://f", new Pop(custom).getFileName());

		Pop test = new Pop(new JSONObject("{id:1451,pack_id:145,name:'Sunrise',file_name:'f',image_small:'s',image_large:'l',"
				+ "timestamp:1,loop:false,lock:1,is_popular:false,test:true,featured:{background:'b',card:'c',logo:'o',thumb:'t'}}"));
		PopGroup group = new PopGroup(145, "Trending");
		group.setDownloadURL("http://example.com/pack145.zip");
		ArrayList<Pop> pops = new ArrayList<Pop>();
		pops.add(test);
		group.setPops(pops);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(group, 0);
		parcel.setDataPosition(0);
		// The group is written and read as a Parcelable, so the download URL and each nested pop's
		// test flag and featured URLs must all cross.
		PopGroup back = parcel.readParcelable(PopGroup.class.getClassLoader());
		parcel.recycle();
		assertEquals("http://example.com/pack145.zip", back.getDownloadURL());
		assertTrue(back.getPops().get(0).isTest());
		assertEquals("c", back.getPops().get(0).getFeatured().getCardURL());
		assertEquals("t", back.getPops().get(0).getFeatured().getThumbURL());
	}

	@Test
	public void popSetForContactAndCleared() {
		ContactsManager contacts = new ContactsManager(app);
		contacts.updatePopIn(42, 1311, "http://img/1311");
		// A second update for contact 42 overwrites the first. A null image URL is stored as an
		// empty string.
		contacts.updatePopIn(42, 551, null);
		assertEquals(1, contacts.getAll().size());
		assertEquals(551, contacts.get(42).getPopInId());
		assertEquals("", contacts.get(42).getPopInImageURL());
		contacts.clearPopIn(42);
		// Clearing removes the row itself, so get returns null instead of an empty entry.
		assertNull(contacts.get(42));
	}

	@Test
	public void unknownSenderFallsBackToEveryoneContact() throws Exception {
		// Moves the main looper ahead by 2 s in virtual time, which is enough for the delayed init
		// to have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // PopsApp.onCreate runs init 2 s later
		assertTrue(app.isInitialized());
		File file = new File(app.getCacheDir(), "rose.pop");
		assertTrue(file.createNewFile());
		app.addToMyPops(new Pop(551, 55, "Rose", file.getPath(), "s", "l", false, 1));
		app.getContactsManager().updatePopIn(42, 1311, "http://img/1311");
		// setPopToMessage is private, so it is called by reflection with the queue as receiver.
		Method choose = MessageQueue.class.getDeclaredMethod("setPopToMessage", PopMessage.class);
		choose.setAccessible(true);
		// the everyone contact starts with the built-in default pop
		assertTrue(choose.invoke(app.getMessageQueue(), new PopMessage(0)) instanceof DefaultPop);
		// From here on, a sender without a contact should get pop 551. Contact 42's pop 1311 is
		// never consulted, because the message has no contact.
		app.getContactsManager().updatePopIn(EVERYONE, 551, "http://img/551");

		PopMessage msg = new PopMessage(0); // sender -1: no contact
		Pop pop = (Pop) choose.invoke(app.getMessageQueue(), msg);
		assertEquals(551, pop.getId());
		// The chooser returns the pop and also writes its id into the message.
		assertEquals(551, msg.getPopId());
	}

	@Test
	public void statsEventsTakenOutAreGoneAndDailyKeptApart() {
		PopsStatsDB db = new PopsStatsDB(app);
		db.insert("/set", "20240501", false);
		// Two inserts with the same event, day and flag merge into one entry with count 2.
		db.insert("/set", "20240501", false);
		db.insert("/page/main", "20240501", true);

		// Removing both returns the false-flagged entries and deletes them, so the next call with
		// false is empty.
		ArrayList<PopsTrackEvent> events = db.remove(false);
		assertEquals(1, events.size());
		assertEquals("/set", events.get(0).getEvent());
		assertEquals(2, events.get(0).getCount());
		assertTrue(db.remove(false).isEmpty());
		// The true-flagged entry was left out of the earlier removal and is only returned here.
		events = db.remove(true);
		assertEquals(1, events.size());
		assertEquals("/page/main", events.get(0).getEvent());
		assertTrue(db.remove(true).isEmpty());
	}

	@Test
	public void encryptedPrefReadBack() {
		// The encryption reads ANDROID_ID, so a fixed value is set first for a repeatable key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// As on Android, Bouncy Castle serves PBEWithMD5AndDES (the JDK's own wants an 8-byte salt).
		Provider bc = Security.getProvider("BC");
		// Moves the provider to position 1 so it is asked first for the cipher.
		Security.removeProvider("BC");
		Security.insertProviderAt(bc, 1);
		try {
			String secret = "a token long enough that a wrapping Base64 encoder would break its line somewhere";
			// The secret is long enough that a Base64 encoder that wraps lines would put a break
			// in it. The round trip must still give back the exact string.
			Pref.setPrefStringEnc(app, "token", secret);
			// The encrypted value is not reachable through the plain getter under the same key.
			assertNull(Pref.getPrefString("token"));
			assertEquals(secret, Pref.getPrefStringEnc(app, "token"));
		} finally {
			Security.removeProvider("BC");
			// addProvider appends, which puts the provider back at the end of the list for the
			// other tests.
			Security.addProvider(bc);
		}
	}
}
