import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level file reader: keys, values, number lists, pipes, the last line and a missing file. */
public class KeyValueResourceTest {
    static final String TEXT = "Name=Hero\r\nno key here\r\nHP=30\r\nhp=99\r\nids=3\r\n3|10|7\r\n";

    @BeforeClass
    public static void writeResource() throws Exception {
        Phone.start();
        File dir = new File(KeyValueResourceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "kv.ngf")));
        out.writeInt(4 + TEXT.length() * 2);
        out.writeChars(TEXT);
        out.close();
    }

    @Test
    public void seekKeyMatchesTheFirstKeyInAnyCaseAndAMissLeavesTheCursor() {
        KeyValueResource kv = new KeyValueResource();
        kv.load("/kv.ngf", "test");
        assertEquals(6, kv.lineCount);
        assertTrue(kv.seekKey("hp"));
        assertEquals(30, kv.readInt());
        assertFalse(kv.seekKey("no key here"));
        assertFalse(kv.seekKey("missing"));
        assertEquals("30", kv.readValue());
        assertTrue(kv.seekKey("NAME"));
        assertEquals("Hero", kv.readValue());
        assertTrue(kv.nextLine());
        assertEquals("no key here", kv.readValue());
    }

    @Test
    public void numberListsAndTheLastLine() {
        KeyValueResource kv = new KeyValueResource();
        kv.load("/kv.ngf", "test");
        new KeyValueResource().load("/res/1.ngf", "starwars"); // a longer file read meanwhile
        assertTrue(kv.seekKey("ids"));
        assertTrue(kv.nextLine());
        assertArrayEquals(new int[]{3, 10, 7}, kv.readIntList());
        assertFalse("the last line has no next", kv.nextLine());
        assertEquals("3|10|7", kv.readRest());
    }

    @Test
    public void splitPipeKeepsEmptySegments() {
        assertArrayEquals(new String[]{"a", "", "b", ""}, KeyValueResource.splitPipe("a||b|"));
        assertArrayEquals(new String[]{"one"}, KeyValueResource.splitPipe("one"));
    }

    @Test
    public void aMissingResourceReadsAsNull() {
        assertNull(KeyValueResource.readResourceChars("/res/missing.ngf"));
        assertEquals(TEXT, new String(KeyValueResource.readResourceChars("/kv.ngf")));
    }
}
