/*
 * Tests the secure text field end to end. Each test adds fields to a plain activity's vertical
 * layout and gives each one a random name, a finish callback, and the public modulus of one RSA
 * key pair. It then types on the opened keyboard through KeyboardDriver. The typed value only
 * comes back encrypted, so decrypt uses the private key to check both the entry and the suffix
 * passed to getValue. The key pair lives in a static field, while the activity, layout and finish
 * state belong to each test instance.
 */
package cn.zalreria.iprotect;

import static cn.zalreria.iprotect.KeyboardDriver.open;
import static cn.zalreria.iprotect.KeyboardDriver.tap;
import static cn.zalreria.iprotect.KeyboardDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKeyBoardSet;
import cn.zalreria.iprotect.view.CKeyBoardView;

/** Secure entry on the keyboard, through CEditTextView as an activity holds it. */
@RunWith(RobolectricTestRunner.class)
public class SecureKeyboardTest {
    /**
     * Static and filled on the first setUp, so later tests reuse the pair instead of generating a
     * new 1024-bit key.
     */
    private static KeyPair keyPair;
    private Activity activity;
    private LinearLayout layout;
    /**
     * What the finish callback returns. It is read at the time of each call, so a test can flip it
     * after the field is made.
     */
    private Boolean finishAnswer = true;
    /**
     * Counts calls of the finish callback across every field the test creates.
     */
    private int finishCalls;

    @Before
    public void setUp() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        }
        // setup() takes the activity to resumed, so fields added later sit in a live window and
        // can take focus.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);
    }

    /**
     * Every argument is cast to short, so values outside the short range would wrap. For example,
     * attrs(2, 6, 6, 1, true) gives the random layout with exactly six entries used below.
     */
    private CEditTextAttrSet attrs(int type, int min, int max, int contentType, boolean random) {
        CEditTextAttrSet set = new CEditTextAttrSet();
        // A random name per field, so two fields in one test never share a name.
        set.name = UUID.randomUUID().toString();
        set.softkbdType = (short) type;
        set.minLength = (short) min;
        set.maxLength = (short) max;
        set.contentType = (short) contentType;
        set.kbdRandom = random;
        return set;
    }

    private CEditTextView field(CEditTextAttrSet set) {
        CEditTextView field = new CEditTextView(activity);
        layout.addView(field);
        // The callback counts itself and answers with finishAnswer as it is at finish time.
        field.initialize(set, () -> {
            finishCalls++;
            return finishAnswer;
        });
        // BigInteger.toString(16) gives the modulus as hex with no sign or leading zeros. The test
        // fails at once if the field refuses it.
        String modulus = ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16);
        assertTrue(field.publicKeyAppModulus(modulus));
        return field;
    }

    /**
     * getValue's hex, read through BigInteger, can lose leading zero bytes or gain a sign byte.
     * The bytes are therefore right-aligned into a 128-byte block, the size of a 1024-bit RSA
     * block, before PKCS#1 decryption.
     */
    private static String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        byte[] block = new byte[128];
        // For example, 127 bytes land in block[1..127] with block[0] left zero, while 129 bytes (a
        // leading sign byte) lose their first byte.
        System.arraycopy(bytes, Math.max(0, bytes.length - 128), block, Math.max(0, 128 - bytes.length), Math.min(128, bytes.length));
        return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
    }

    @Test
    public void secureEntry() throws Exception {
        CEditTextAttrSet set = attrs(0, 6, 20, 3, false);
        CEditTextView field = field(set);
        CKeyBoardView keys = open(field);
        type(keys, "abc1234");
        // The field shows one mask character per entered key and never the typed characters.
        assertEquals("●●●●●●●", field.getText().toString());
        tap(keys, '\b');
        assertEquals(6, field.getText().length());
        assertEquals(0, field.verify());
        // The decrypted text is the entry, then '|', then the argument given to getValue.
        assertEquals("abc123|20261215", decrypt(field.getValue("20261215")));

        // A second field with the same attributes and the same entry must give the same measure
        // value, even though its name differs.
        CEditTextView twin = field(attrs(0, 6, 20, 3, false));
        type(open(twin), "abc123");
        assertEquals(field.getMeasureValue(), twin.getMeasureValue());

        field.clear();
        assertEquals(0, field.getLength());
        assertEquals("", field.getText().toString());
        // After clear the two values differ again, so the measure value follows the entry.
        assertNotEquals(field.getMeasureValue(), twin.getMeasureValue());
    }

    @Test
    public void lengthAndContentRules() throws Exception {
        CEditTextView field = field(attrs(0, 6, 8, 3, false));
        CKeyBoardView keys = open(field);
        type(keys, "12345");
        assertNotEquals("shorter than the minimum", 0, field.verify());
        type(keys, "678");
        assertNotEquals("digits only under content type 3", 0, field.verify());
        type(keys, "ab");
        assertEquals("no key past the maximum", 8, field.getLength());
        // The value holds only the eight digits, so the taps past the maximum changed nothing.
        assertEquals("12345678|t", decrypt(field.getValue("t")));
    }

    @Test
    public void randomPinLayoutStillMapsTapsToKeys() throws Exception {
        CEditTextView field = field(attrs(2, 6, 6, 1, true));
        CKeyBoardView keys = open(field);
        type(keys, "902817");
        assertEquals(0, field.verify());
        assertEquals("902817|1", decrypt(field.getValue("1")));
    }

    /** Each key's part of the keyboard's drawing (the bitmap that goes to GL), by the key's value. */
    private static Map<Character, Bitmap> keyImages(CKeyBoardView view) {
        Object state = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cKbdJniLib"), "state");
        Bitmap frame = ReflectionHelpers.getField(state, "frame");
        Map<Character, Bitmap> images = new HashMap<>();
        for (Object key : (List<?>) ReflectionHelpers.getField(state, "keys")) {
            Rect r = ReflectionHelpers.getField(key, "bounds");
            images.put(ReflectionHelpers.getField(key, "value"), Bitmap.createBitmap(frame, r.left, r.top, r.width(), r.height()));
        }
        return images;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachKeyShowsItsLabelWhereverTheRandomLayoutPutsIt() throws Exception {
        Map<Character, Bitmap> fixed = keyImages(open(field(attrs(2, 6, 6, 1, false))));
        Map<Character, Bitmap> random = keyImages(open(field(attrs(2, 6, 6, 1, true))));
        Set<String> looks = new HashSet<>();
        for (Map.Entry<Character, Bitmap> key : fixed.entrySet()) {
            Bitmap image = key.getValue();
            // sameAs compares size and pixels, so the random layout may move a key but must not
            // change what it shows.
            assertTrue("key " + (int) key.getKey() + " looks the same in both layouts", image.sameAs(random.get(key.getKey())));
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            // Each key needs at least one pure white pixel, which is taken as its label.
            assertTrue("key " + (int) key.getKey() + " has a white label", Arrays.stream(pixels).anyMatch(p -> p == Color.WHITE));
            looks.add(Arrays.toString(pixels));
        }
        // Keys with the same pixels add one entry to the set, so twelve entries mean twelve
        // distinct images, one per key.
        assertEquals("no two keys look alike", 12, looks.size());
    }

    @Test
    public void finishKeyCanBeVetoed() throws Exception {
        CEditTextView field = field(attrs(2, 6, 6, 1, false));
        CKeyBoardView keys = open(field);
        // The dialog is captured before the tap so its state can still be checked afterwards.
        CKeyBoardSet set = (CKeyBoardSet) ShadowDialog.getLatestDialog();
        finishAnswer = false;
        // With finishAnswer false, the finish key calls the callback once and leaves both the
        // dialog and the focus in place.
        tap(keys, '\n');
        assertEquals(1, finishCalls);
        assertTrue("false keeps the keyboard open", set.isShowing());
        assertTrue(field.hasFocus());

        CEditTextView other = field(attrs(2, 6, 6, 1, false));
        keys = open(other);
        set = (CKeyBoardSet) ShadowDialog.getLatestDialog();
        finishAnswer = true;
        tap(keys, '\n');
        assertEquals(2, finishCalls);
        // The close is not seen at once, so 500 ms of looper time runs before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("true closes it", set.isShowing());

        // the field registered again after that finish: its new callback is asked
        int[] vetoes = new int[1];
        // ++vetoes[0] turns 0 into 1 on the first call, so 1 == 0 is false and this callback
        // vetoes the finish.
        keys.registerCEditTextView(other, () -> ++vetoes[0] == 0);
        keys = open(other);
        tap(keys, '\n');
        // A count of 1 shows the newly registered callback was the one asked.
        assertEquals(1, vetoes[0]);
        assertTrue(((CKeyBoardSet) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void focusReachesListenersAndIsGivenUpBeforeInitialize() throws Exception {
        layout.addView(new EditText(activity)); // where the focus goes back to
        CEditTextView bare = new CEditTextView(activity);
        layout.addView(bare);
        // Before initialize the field does not keep the focus; it ends up on the EditText added
        // first.
        bare.requestFocus();
        assertFalse(bare.hasFocus());

        CEditTextView field = field(attrs(2, 6, 6, 1, false));
        boolean[] told = new boolean[1];
        // The listener keeps the last state it was told, which must be true once open has focused
        // the field.
        field.setOnFocusChangeListener((v, hasFocus) -> told[0] = hasFocus);
        open(field);
        assertTrue(told[0]);
    }
}
