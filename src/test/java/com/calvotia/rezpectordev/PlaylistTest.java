/*
 * Tests Playlist on its own, with no service: moving under the repeat and shuffle modes, identity
 * and lookup, a round trip through a Parcel and through a saved JSON file, and which resource
 * lists count as expandable. playlist() builds plain lists through PlaylistExpander from generated
 * arrays, so none of these tests needs the server.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plain tracks through the expander's arrays; no entry needs the network. */
    private static Playlist playlist(String id, int count)
    {
        // Every array has the same length, count; track i is "t<i>.mp3" with the title "Track i"
        // and an empty description.
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++)
        {
            files[i] = "t" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            // Only item 0 is typed "Stream", so item 0 is the live stream with a URI and the
            // others are assets (see matchesComparesIdsAndSameAsTheObject).
            types[i] = (i == 0) ? "Stream" : "asset";
        }
        return new Playlist.PlaylistExpander(id, "Tracks").expand(files, titles, descriptions, types).build();
    }

    /** Moves with next(reason), or previous() for a null reason, and checks each index reached. */
    private static void steps(Playlist p, Playlist.AdvanceReason reason, int... expected)
    {
        for (int index : expected)
        {
            // Each step must succeed, and it must land on the next expected index.
            assertTrue((reason == null) ? p.previous() : p.next(reason));
            assertEquals(index, p.getCurrentIndex());
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist p = playlist("a", 3);
        // A new list has no current track, shown as index -1.
        assertEquals(-1, p.getCurrentIndex());
        steps(p, Playlist.AdvanceReason.MANUAL, 0, 1, 2);
        // In the default mode, the end stops the list: next fails at 2 and leaves the index there,
        // and previous fails at 0 in the same way.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        steps(p, null, 1, 0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays the current track when it completes (0 stays 0), while a manual next
        // still moves and still stops at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        steps(p, Playlist.AdvanceReason.MANUAL, 1, 2);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: from 2, COMPLETED gives 0 and then 1, and previous gives 0
        // and then wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        steps(p, Playlist.AdvanceReason.COMPLETED, 0, 1);
        steps(p, null, 0, 2);
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheList()
    {
        Playlist p = playlist("a", 20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The shuffle order is built here, after the mode is set.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 20; i++)
        {
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
            seen.add(p.getCurrentIndex());
        }
        // Twenty completions reach twenty distinct indices, so no track repeats before all have
        // played.
        assertEquals(20, seen.size());
        int first = p.getCurrentIndex();
        // Previous retraces the shuffled order, returning to the track before next rather than to
        // index minus one.
        p.next(Playlist.AdvanceReason.COMPLETED);
        p.previous();
        assertEquals(first, p.getCurrentIndex());
        // Shuffling changes the play order only; the position of each URI in the list stays as
        // built.
        for (int i = 0; i < 20; i++)
            assertEquals("t" + i + ".mp3", p.getUri(i));

        Playlist same = playlist("a", 20);
        // hasSameOrder follows the shuffle mode: the shuffled list differs from a fresh one, and
        // switched to SEQUENTIAL it matches again.
        assertFalse(p.hasSameOrder(same));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(same));
    }

    @Test
    public void matchesComparesIdsAndSameAsTheObject()
    {
        Playlist a = playlist("a", 2), copy = playlist("a", 2), other = playlist("b", 2);
        // matches compares ids, so a separately built list with the same id "a" matches, while
        // sameAs holds only for the same object.
        assertTrue(a.matches(copy));
        assertFalse(a.sameAs(copy));
        assertTrue(a.sameAs(a));
        assertFalse(a.matches(other));
        assertFalse(a.matches(null));

        AudioItem item = copy.getItem(1);
        // indexOf finds an item taken from another playlist, so the lookup goes by matching, not
        // by object identity.
        assertEquals(1, a.indexOf(item));
        assertEquals(1, a.indexOfUri("t1.mp3"));
        assertTrue(AudioItem.areSame(a.getItem(1), item));
        assertFalse(AudioItem.areSame(a.getItem(1), AudioItem.empty()));
        // Two nulls are not the same item.
        assertFalse(AudioItem.areSame(null, null));
        // An index past the end gives null instead of throwing.
        assertNull(a.getItem(2));
        assertTrue(a.getItem(0).type.isLiveStream() && a.getItem(0).hasUri() && !a.getItem(0).isDownloadable());
        assertFalse(a.getItem(1).hasUri());
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception
    {
        Playlist p = playlist("a", 4);
        p.author = "Someone";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Artist";

        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        // Rewinds the parcel; without it, createFromParcel would start reading at the end of what
        // was just written.
        parcel.setDataPosition(0);
        AudioItem carried = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(carried.matches(p.getItem(1)));
        assertEquals("Artist", carried.artist);

        // Saving goes through a loader that wraps the list; reading back takes two steps, load
        // from the file and then read into a Playlist.
        new Playlist.PlaylistLoader(p).save(app, "first.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "first.json");
        Playlist read = loader.read(app);
        // The loader's timestamp is the file's modification time, which the managers' age test
        // compares against.
        assertEquals(app.getFileStreamPath("first.json").lastModified(), loader.timestamp);
        assertEquals("Someone", read.author);
        assertEquals(2, read.getCurrentIndex());
        assertTrue(read.hasSameOrder(p));
        new Playlist.PlaylistLoader(read).save(app, "second.json");
        // Saving the list that was read back gives byte-identical JSON, so every saved field
        // survives the round trip.
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("first.json").toPath()),
                Files.readAllBytes(app.getFileStreamPath("second.json").toPath()));
    }

    @Test
    public void onlyAnM3uAtARemoteEntryMakesTheListExpandable()
    {
        assertTrue(Playlist.isExpandable(app, R.array.Audio142392_track_types, R.array.Audio142392_track_files));
        // With the titles array in place of the files array, the same types give a list that is
        // not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio142392_track_types, R.array.Audio142392_track_titles));
        // fromResources builds the entries as listed, without fetching, so the M3U entry stays a
        // single downloadable item at index 4.
        Playlist built = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio142392_track_files,
                R.array.Audio142392_track_titles, R.array.Audio142392_track_descriptions, R.array.Audio142392_track_types).build();
        assertEquals(5, built.size());
        assertTrue(built.getItem(4).isDownloadable());
    }
}
