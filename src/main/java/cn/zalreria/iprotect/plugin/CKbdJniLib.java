/*
 * Pure-Java keyboard engine in which each name maps to one shared State holding the settings,
 * plaintext, key layout, public key and drawn keyboard bitmap. setSurfaceChanged lays out the keys
 * and paints the bitmap, and touchEvent turns down/up pairs into edits of the plaintext.
 * setDrawFrame shows the bitmap as a GL texture, while verify, getComplexDegree, getMeasureValue
 * and getCiphertext derive their results from the plaintext. Each setting must be made before the
 * call that reads it, for example kbdType and random before setSurfaceChanged, or a modulus before
 * getCiphertext. Failures go into lastError instead of being thrown.
 */
package cn.zalreria.iprotect.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * 安全键盘引擎：代替原生库，用 Java 实现视图所调用的接口。
 * 状态按键盘名称保存（同一名称的多个对象共享一个状态），明文只保存在这里，视图只拿到长度。
 * 绘制：按键是纯色块（字符键、删除键和完成键颜色不同），块上写着字符或“删除”“完成”。
 */
public class CKbdJniLib {
    /** touchEvent 的返回：不是按键 */
    public static final int KEY_NONE = -1;
    /** touchEvent 的返回：处理过的字符键或删除键 */
    public static final int KEY_HANDLED = 0;
    /** touchEvent 的返回：完成键 */
    public static final int KEY_FINISH = 1;
    /** touchEvent 的返回：输满最大长度自动完成（finishMode 1） */
    public static final int KEY_AUTO_FINISH = 2;

    /**
     * Marks the delete and finish slots in row strings; neither can be typed, so they never
     * collide with character keys.
     */
    private static final char DELETE = '\b';
    private static final char FINISH = '\n';
    private static final String DIGITS = "1234567890";
    private static final String[] LETTER_ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
    /**
     * Entries are never removed, so the State for a name lives for the whole process.
     */
    private static final Map<String, State> STATES = new HashMap<>();
    /**
     * Counter behind State.handle; it is incremented only while the constructor holds the STATES
     * lock, so handles start at 1 and never repeat.
     */
    private static int handles;

    public final String kbd_name;
    public final int kbd_handle;
    public boolean isInitialized = false;
    /**
     * Shared with every other instance created with the same kbd_name.
     */
    private final State state;

    /** 一个键盘名称的全部状态 */
    private static final class State {
        final int handle = ++handles;
        final StringBuilder plaintext = new StringBuilder();
        short kbdType, kbdStyle, kbdMode, switchMode, contentType, finishMode, mode;
        short minLength = 0, maxLength = 20;
        String accepts = "";
        boolean random, popMode = true, vibrator;
        PublicKey publicKey;
        String lastError;
        byte[] challengeCode;
        /**
         * Replaced as a whole by setSurfaceChanged; touchEvent compares Key objects by identity.
         */
        List<Key> keys = new ArrayList<>();
        /**
         * Key found at the last ACTION_DOWN; every ACTION_UP clears it.
         */
        Key pressed;
        /** 按当前排列画好的键盘，作为纹理显示 */
        Bitmap frame;
    }

    private static final class Key {
        final char value;
        final Rect bounds;

        Key(char value, Rect bounds) {
            this.value = value;
            this.bounds = bounds;
        }
    }

    public CKbdJniLib(String name) {
        kbd_name = name;
        synchronized (STATES) {
            State s = STATES.get(name);
            if (s == null) {
                s = new State();
                STATES.put(name, s);
            }
            state = s;
            // a keyboard built for a field starts empty, as the field shows it
            state.plaintext.setLength(0);
        }
        kbd_handle = state.handle;
    }

    // ---- settings ----

    public void setKbdType(short type) {
        // Read only at the next setSurfaceChanged; changing it after layout leaves the current
        // keys in place.
        state.kbdType = type;
    }

    public void setKbdStyle(short style) {
        state.kbdStyle = style;
    }

    public void setAccepts(String regularExpression) {
        // A regular expression matched against each single typed character; null or empty accepts
        // everything.
        state.accepts = regularExpression;
    }

    public void setMaxLength(short length) {
        // Checked while typing and in verify; text already longer than a newly lowered limit is
        // kept, and verify then reports 2.
        state.maxLength = length;
    }

    public void setMinLength(short length) {
        state.minLength = length;
    }

    /**
     * Takes effect only at the next setSurfaceChanged.
     */
    public void setKbdRandom(boolean random) {
        state.random = random;
    }

    public void setContentType(short contentType) {
        state.contentType = contentType;
    }

    public void setPopMode(boolean popMode) {
        state.popMode = popMode;
    }

    public void setKbdMode(short mode) {
        state.kbdMode = mode;
    }

    public void setSwitchMode(short mode) {
        state.switchMode = mode;
    }

    public void setKbdVibrator(boolean vibrator) {
        state.vibrator = vibrator;
    }

    public boolean getKbdVibrator() {
        return state.vibrator;
    }

    public void setFinishMode(short finishMode) {
        state.finishMode = finishMode;
    }

    public void setMode(short mode) {
        state.mode = mode;
    }

    public void setAlgorithmCode(String algorithmCode) {
    }

    public void setHashRandom(String hashRandom) {
    }

    public void setCalcFactor(String calcFactor) {
    }

    public void setDictionaryFilter(String filter) {
    }

    public void setChallengeCode(byte[] challengeCode) {
        state.challengeCode = challengeCode;
    }

    public byte[] getEncryptedPinCode() {
        return null;
    }

    public long getVersion() {
        return 1L;
    }

    public String lastError() {
        return state.lastError;
    }

    // ---- key layout and touches ----

    public void setSurfaceCreated() {
        isInitialized = true;
    }

    /**
     * 按界面大小排出按键：PIN 类型（2）为 3×4 的数字键，其余为数字和字母四行，
     * 删除键和完成键在最后；随机时字符键的位置打乱。
     */
    public void setSurfaceChanged(int width, int height, int density) {
        List<String> rows = new ArrayList<>();
        // Type 2 gives a 3×4 grid with delete, 0 and finish on the bottom row. Any other type
        // gives four rows of 10, 10, 9 and 9 keys, with the last row ending in delete and finish.
        if (state.kbdType == 2) {
            rows.add("123");
            rows.add("456");
            rows.add("789");
            rows.add(DELETE + "0" + FINISH);
        } else {
            for (int i = 0; i < LETTER_ROWS.length - 1; i++) {
                rows.add(LETTER_ROWS[i]);
            }
            rows.add(LETTER_ROWS[LETTER_ROWS.length - 1] + DELETE + FINISH);
        }
        // Collects only the typeable characters, in reading order, so shuffling can never move
        // delete or finish.
        List<Character> chars = new ArrayList<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != DELETE && c != FINISH) {
                    chars.add(c);
                }
            }
        }
        if (state.random) {
            Collections.shuffle(chars);
        }
        List<Key> keys = new ArrayList<>();
        int next = 0;
        // Integer division: height 400 over 4 rows gives rows 100 pixels tall. Leftover pixels
        // belong to no key; for example, width 1000 over a 9-key row gives keys 111 wide ending at
        // 999.
        int rowHeight = height / rows.size();
        for (int r = 0; r < rows.size(); r++) {
            String row = rows.get(r);
            int keyWidth = width / row.length();
            for (int k = 0; k < row.length(); k++) {
                char c = row.charAt(k);
                // Each character slot takes the next character, shuffled or not; for example, PIN
                // at 300×400 puts the fifth character in Rect(100, 100, 200, 200).
                char value = (c == DELETE || c == FINISH) ? c : chars.get(next++);
                keys.add(new Key(value, new Rect(k * keyWidth, r * rowHeight, (k + 1) * keyWidth, (r + 1) * rowHeight)));
            }
        }
        state.keys = keys;
        // Painted once per layout; setDrawFrame uploads it only when this reference changes.
        state.frame = drawKeys(keys, width, height);
        isInitialized = true;
    }

    /** 用 Canvas 画出键盘：浅灰底上的纯色按键，按键中央是白色的字符或“删除”“完成” */
    private static Bitmap drawKeys(List<Key> keys, int width, int height) {
        // Bitmap.createBitmap rejects zero sizes, so an empty surface still gets a 1×1 bitmap.
        Bitmap frame = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(230, 230, 230));
        Paint shape = new Paint();
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
        for (Key key : keys) {
            Rect r = key.bounds;
            String text;
            if (key.value == DELETE) {
                shape.setColor(Color.rgb(204, 51, 51));
                text = "删除";
            } else if (key.value == FINISH) {
                shape.setColor(Color.rgb(51, 153, 51));
                text = "完成";
            } else {
                shape.setColor(Color.rgb(64, 64, 64));
                text = String.valueOf(key.value);
            }
            // A two-pixel inset on each side leaves gaps through which the grey background shows
            // between keys.
            canvas.drawRect(r.left + 2, r.top + 2, r.right - 2, r.bottom - 2, shape);
            // Text size is the smaller of 45% of the key height and 90% of its width split over
            // the label's characters; for a 120×100 key, "删除" gets min(45, 54) = 45.
            label.setTextSize(Math.min(r.height() * 0.45f, r.width() * 0.9f / text.length()));
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on the key.
            canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (label.ascent() + label.descent()) / 2, label);
        }
        return frame;
    }

    private Key keyAt(float x, float y) {
        for (Key key : state.keys) {
            // Coordinates are truncated to int, and Rect.contains is half-open, so a point on a
            // shared edge belongs to the right or lower key.
            if (key.bounds.contains((int) x, (int) y)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 按下时记住按键，抬起时在同一键上才生效。
     * @return -1 不是按键，1 完成键，2 输满自动完成，0 处理过的其他按键
     */
    public int touchEvent(int action, float x, float y) {
        Key key = keyAt(x, y);
        // Down only records the key; nothing is typed until the finger lifts.
        if (action == MotionEvent.ACTION_DOWN) {
            state.pressed = key;
            return key == null ? KEY_NONE : KEY_HANDLED;
        }
        // Move and other actions only report whether the point is over a key; they leave the
        // pressed key unchanged.
        if (action != MotionEvent.ACTION_UP) {
            return key == null ? KEY_NONE : KEY_HANDLED;
        }
        Key pressed = state.pressed;
        state.pressed = null;
        // Sliding off the key, or a relayout between down and up that creates new Key objects,
        // cancels the press.
        if (key == null || key != pressed) {
            return KEY_NONE;
        }
        // Finish never alters the text; the caller decides what happens next.
        if (key.value == FINISH) {
            return KEY_FINISH;
        }
        StringBuilder text = state.plaintext;
        if (key.value == DELETE) {
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
            }
            return KEY_HANDLED;
        }
        String c = String.valueOf(key.value);
        // Pattern.matches needs the whole one-character string to match, so a pattern such as
        // [0-9] admits only digits.
        boolean accepted = state.accepts == null || state.accepts.isEmpty() || Pattern.matches(state.accepts, c);
        // A rejected or over-limit character still returns KEY_HANDLED, so the return value alone
        // does not show that it was dropped.
        if (accepted && text.length() < state.maxLength) {
            text.append(key.value);
            // Only the keystroke that reaches the limit exactly returns 2: with maxLength 6 and
            // finishMode 1, the sixth character returns KEY_AUTO_FINISH, and later ones are
            // dropped with 0.
            if (state.finishMode == 1 && text.length() == state.maxLength) {
                return KEY_AUTO_FINISH;
            }
        }
        return KEY_HANDLED;
    }

    // ---- content ----

    public short getPlaitextLen() {
        // Exposes only the length; in this class the text itself leaves only as a digest or
        // ciphertext.
        return (short) state.plaintext.length();
    }

    public void clearPlaintext() {
        state.plaintext.setLength(0);
    }

    /**
     * @return 0 满足长度和内容类型规则；1 短于最小长度；2 长于最大长度；3 不符合内容类型
     */
    public short verify() {
        // Length bounds are checked before content type. Empty text with minLength 0 passes types
        // 1 and 2 but fails type 3, which needs at least one digit and one letter.
        String text = state.plaintext.toString();
        if (text.length() < state.minLength) {
            return 1;
        }
        if (text.length() > state.maxLength) {
            return 2;
        }
        boolean digits = text.matches(".*[0-9].*");
        boolean letters = text.matches(".*[A-Za-z].*");
        // Types other than 1 to 3, including 0, accept any content; for example, "abc123" gives 0
        // under type 3 but 3 under type 1.
        switch (state.contentType) {
        case 1:
            return text.matches("[0-9]*") ? 0 : (short) 3;
        case 2:
            return text.matches("[A-Za-z]*") ? 0 : (short) 3;
        case 3:
            return digits && letters ? 0 : (short) 3;
        default:
            return 0;
        }
    }

    /**
     * @return 'W' 只有一类字符，'M' 两类，'S' 三类（数字、字母、其他）
     */
    public char getComplexDegree() {
        // Counts the character classes present: "" gives 'W', "a1" gives 'M' and "a1#" gives 'S'.
        // Only ASCII letters count as letters, so any other letter counts toward the third class.
        String text = state.plaintext.toString();
        int classes = 0;
        if (text.matches(".*[0-9].*")) {
            classes++;
        }
        if (text.matches(".*[A-Za-z].*")) {
            classes++;
        }
        if (text.matches(".*[^0-9A-Za-z].*")) {
            classes++;
        }
        return classes >= 3 ? 'S' : classes == 2 ? 'M' : 'W';
    }

    /** 明文的 SHA-256 摘要（十六进制），相同输入得到相同的值 */
    public String getMeasureValue() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The plaintext is encoded as UTF-8 before hashing, and the 32-byte digest becomes 64
            // uppercase hex characters.
            return hex(digest.digest(state.plaintext.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            state.lastError = e.toString();
            return null;
        }
    }

    // ---- keys and ciphertext ----

    /** 应用的 RSA 公钥：十六进制模数，指数 65537 */
    public boolean publicKeyAppModulus(String modulusHex) {
        try {
            // Bad or null hex throws inside the try, so the method returns false, puts the
            // exception text in lastError and keeps any key set earlier.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulusHex, 16), BigInteger.valueOf(65537));
            state.publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
            return true;
        } catch (Exception e) {
            state.lastError = e.toString();
            return false;
        }
    }

    public boolean publicKeyModulus(String modulusHex) {
        // Both modulus entry points set the same single key.
        return publicKeyAppModulus(modulusHex);
    }

    public boolean publicKeyDER(String der) {
        return unsupportedKey("DER");
    }

    public boolean publicKeyBlob(String blob) {
        return unsupportedKey("blob");
    }

    public boolean publicKeyAppDER(String der) {
        return unsupportedKey("DER");
    }

    public boolean publicKeyAppBlob(String blob) {
        return unsupportedKey("blob");
    }

    public boolean publicKeyECC(String xCoordinate, String yCoordinate) {
        return unsupportedKey("ECC");
    }

    private boolean unsupportedKey(String form) {
        // Any key set earlier stays in place.
        state.lastError = "public key form not supported: " + form;
        return false;
    }

    /**
     * RSA（PKCS#1 v1.5）加密 "明文|时间戳"，十六进制大写；未设公钥时为 null
     */
    public String getCiphertext(String timestamp) {
        if (state.publicKey == null) {
            state.lastError = "no public key";
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, state.publicKey);
            // PKCS#1 v1.5 limits the UTF-8 bytes to the modulus size minus 11, which is 117 bytes
            // for a 1024-bit key; longer input lands in the catch and returns null.
            String data = state.plaintext + "|" + timestamp;
            // The hex output is twice the modulus size in bytes long, for example 256 characters
            // for a 1024-bit key.
            return hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            state.lastError = e.toString();
            return null;
        }
    }

    public String getPinCiphertext(String timestamp) {
        return getCiphertext(timestamp);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %X formats the unsigned value, so every byte becomes exactly two
            // characters; for example, -1 becomes FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // ---- drawing: the keyboard's bitmap as a texture (GL ES 1.x) ----

    /** 整个界面的四边形：左下、右下、左上、右上，纹理的第一行在上 */
    private static final FloatBuffer QUAD = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Texture v runs opposite to vertex y, so the bitmap's top row ends up at the top of the
     * surface.
     */
    private static final FloatBuffer TEXTURE = floats(0, 1, 1, 1, 0, 0, 1, 0);
    /**
     * Kept per instance, unlike the shared frame, so each instance generates and uploads its own
     * texture.
     */
    private final int[] texture = new int[1];
    private Bitmap uploaded;

    private static FloatBuffer floats(float... values) {
        // GL reads vertex data from native memory, hence a direct buffer in native byte order with
        // 4 bytes per float; resetting the position makes GL start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** 画出键盘：排列变了就把新画的键盘传成纹理，再铺满界面 */
    public void setDrawFrame() {
        // Clears even before any layout exists, so the surface shows plain grey until
        // setSurfaceChanged has run.
        GLES10.glClearColor(0.9f, 0.9f, 0.9f, 1f);
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        Bitmap frame = state.frame;
        if (frame == null) {
            return;
        }
        // The viewport matches the bitmap, so with identity GL matrices the -1..1 quad maps onto
        // it pixel for pixel.
        GLES10.glViewport(0, 0, frame.getWidth(), frame.getHeight());
        GLES10.glEnable(GLES10.GL_TEXTURE_2D);
        // Name 0 means no texture has been generated yet; this call needs the GL thread with this
        // instance's context current.
        if (texture[0] == 0) {
            GLES10.glGenTextures(1, texture, 0);
        }
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
        // Uploading only when the bitmap reference is new avoids sending the whole keyboard again
        // every frame.
        if (frame != uploaded) {
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, frame, 0);
            uploaded = frame;
        }
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, QUAD);
        GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, TEXTURE);
        // Four vertices drawn as a triangle strip form the two triangles of the full quad.
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
        // Client states and texturing are switched off again, so later drawing on this context
        // starts from the defaults.
        GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glDisable(GLES10.GL_TEXTURE_2D);
    }

    public void setPopSurfaceCreated() {
    }

    public void setPopSurfaceChanged(int width, int height) {
    }

    /** 标题条：纯浅灰 */
    public void setPopDrawFrame(boolean pressed) {
        GLES20.glClearColor(0.8f, 0.8f, 0.8f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void setPopTopSurfaceCreated() {
    }

    public void setPopTopSurfaceChanged(int width, int height) {
    }

    /** 文本层：透明 */
    public void setPopTopDrawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
