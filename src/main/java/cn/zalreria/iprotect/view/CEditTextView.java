/*
 * A single-line EditText that swaps the system keyboard for a custom keyboard (CKeyBoardSet).
 * Typed characters stay in a native object (CKbdJniLib), and the field shows only mask characters.
 * Construction registers a screen-off receiver and blocks text-selection menus. initialize then
 * builds the keyboard and native object and schedules screen measurement. Gaining focus hides the
 * system keyboard, empties the clipboard and schedules the custom keyboard. Outside taps, focus
 * loss, invisibility or screen-off hide it and restore layout, soft input mode and clipboard. The
 * delayed steps run as messages on handler, and onDestroy must be called to unregister the
 * receiver.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import java.util.UUID;

public class CEditTextView extends EditText {

    /**
     * Cast to Activity in several methods, so the view must be created with an Activity context.
     */
    private Context cETContext;
    private CKeyBoardSet cKeyBoardSet; //keyboard ui
    private CKbdJniLib cKbdJniLib; //jni interface
    private CEditTextAttrSet cTextAttrSet;
    private int delayCEditText; //delay time of CEditText push up
    private int delayCKeyBoard; //delay time of keyboard show
    /**
     * Wait before toggling the system keyboard after the user taps an ordinary EditText; set to
     * 360 ms in onConstruction.
     */
    private int delaySystemInput;
    private View rootView;

    /**
     * Cursor-blink thread; showCKeyBoardView makes a new one only when this is null or the
     * previous thread is no longer alive.
     */
    private Thread cursorThread;
    private static final int delayTime = 120;

    /**
     * Screen geometry filled in once by initStatusBarHeight; all stay 0 until then.
     */
    private int statusBarHeight = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private int cEditTextHeight = 0;
    private int cKeyBoardHeight = 0;
    /**
     * Distance the root view is shifted up so the field clears a keyboard assumed to fill the
     * lower half of the screen; 0 means no shift.
     */
    private int cEditTextPush = 0;

    /**
     * Message codes for handler; the 1000 group drives the keyboard flow and the 2000 group the
     * cursor blink.
     */
    private final int HANDLE_PUSH_CEDITTEXT = 1000;
    private final int HANDLE_SHOW_CKEYBOARD = 1001;
    private final int HANDLE_INIT_STATUS_HEIGHT = 1002;
    private final int HANDLE_SHOW_SYSTEM_INPUT = 1003;
    private final int HANDLE_SHOW_CURSOR = 2000;
    private final int HANDLE_HIDE_CURSOR = 2001;

    /**
     * Set by the first initialize call; it stops the keyboard being built twice and gates getValue
     * and getPinValue.
     */
    private boolean hasInitialize = false;
    private CKeyBoardFinishCallBack finishCallBack = null;

    /**
     * Message of the exception thrown by getValue and getPinValue before initialize.
     */
    private final String notInitialize = "uninitialized";

    /**
     * Window soft input mode saved on focus gain and written back on focus loss.
     */
    private int softInputMode;
    /**
     * Clipboard content saved on focus gain; restored and reset to null on focus loss, so null
     * means nothing to restore.
     */
    private ClipData clipData = null;

    public CEditTextView(Context context) {
        super(context);
        onConstruction(context);
    }

    public CEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruction(context);
    }

    public CEditTextView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        onConstruction(context);
    }

    private void onConstruction(Context context) {
        cETContext = context;
        delayCEditText = 180;
        delayCKeyBoard = 120;
        delaySystemInput = 360;
        registerScreenStateReceiver();
        // The interceptor returns false from onCreateActionMode, so the selection and copy/paste
        // toolbar never starts; with long click off, text cannot be selected by hand.
        this.setCustomSelectionActionModeCallback(new ActionModeCallBackInterceptor());
        this.setLongClickable(false);
    }

    /**
     * @Title: initialize
     * @Description: initialize cEditText
     * @param attSet (cEditText attrSet)
     */
    public void initialize(CEditTextAttrSet attSet) {
        initialize(attSet, null);
    }

    /**
     * @Title: initialize
     * @Description: initialize cEditText
     * @param attSet (cEditText attrSet)
     * @param finishCallBack (Existing keyboard callback interface)
     */
    public void initialize(CEditTextAttrSet attSet,
                           CKeyBoardFinishCallBack finishCallBack) {
        // The caller's own attribute set is renamed in place before the copy, so the caller also
        // sees the generated UUID and each such field gets a distinct name.
        if (attSet.name.equals("CC-iProtect plugin")) {
            attSet.name = UUID.randomUUID().toString();
        }
        // Work on a copy so the setters below change this view's settings, not the caller's
        // object.
        cTextAttrSet = new CEditTextAttrSet(attSet);
        this.setSingleLine(); //one line max
        this.setTextColor(cTextAttrSet.textColor);
        // When switchMode is 1, a softkbdType of 1 becomes 2; every other combination passes
        // unchanged.
        if (cTextAttrSet.switchMode == 1
                && cTextAttrSet.softkbdType == 1) {
            cTextAttrSet.softkbdType = 2;
        }
        // Later initialize calls keep the first keyboard and native object; only the attribute
        // copy and finishCallBack are replaced.
        if (!hasInitialize) {
            cKeyBoardSet = new CKeyBoardSet(cETContext);
            cKbdJniLib = cKeyBoardSet.onInitialize(this, cTextAttrSet, finishCallBack);
        }
        this.finishCallBack = finishCallBack;
        hasInitialize = true;
        // Measurement waits 240 ms (2 × 120) so the field is laid out before its global visible
        // rect is read.
        handler.sendEmptyMessageDelayed(HANDLE_INIT_STATUS_HEIGHT, 2*delayCKeyBoard);
    }

    public void onDestroy() {
        unregisterScreenStateReceiver();
    }

    /**
     * @param length
     * @Title: updateContent
     * @Description: update password content
     */
    public void updateContent(int length) {
        // Builds one mask character per plaintext character, e.g. length 3 with '*' gives "***"; a
        // length of 0 or less gives empty text. The cursor is then put at the end.
        String maskedPassword = "";
        for (int i = 0; i < length; i++) {
            maskedPassword = maskedPassword + cTextAttrSet.maskChar;
        }
        this.setText(maskedPassword);
        this.setSelection(this.length());
    }

    /**
     * @Description: finish input
     */
    public void onFinishInput() {
        this.hideCKeyBoardView();
        Log.e("CEditTextView", "onFinishInput");
    }

    private void initStatusBarHeight() {
        // Runs only while statusBarHeight is 0, so a window whose visible frame starts at top 0 is
        // measured again on each call.
        if (statusBarHeight == 0) {
            // The first child of the content frame is the view that pushCEditTextView shifts.
            rootView = ((ViewGroup)((Activity) cETContext).findViewById(android.R.id.content)).getChildAt(0);
            Rect rect = new Rect();
            ((Activity) cETContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
            screenHeight = rect.bottom;
            screenWidth = rect.right;
            // Example: visible bottom 1920 gives keyboard height 960; a field ending at 1500
            // leaves 420 below it, which is under 960, so the push is 540. A field ending at 800
            // leaves 1120 and the push stays 0.
            cKeyBoardHeight = screenHeight/2;
            getGlobalVisibleRect(rect);
            cEditTextHeight = screenHeight -rect.bottom;
            if (cEditTextHeight < cKeyBoardHeight) {
                cEditTextPush = cKeyBoardHeight -cEditTextHeight;
            }
        }
    }

    /**
     * @Title: pushCEditTextView
     * @Description: push up CEditText(or scroll screen)
     * @Caution: service delay execution
     */
    private synchronized void pushCEditTextView() {
        // With push 540 and height 1920 the root is laid out from -540 to 1380, lifting the whole
        // content; the layout is reset in hideCKeyBoardView.
        if (cEditTextPush != 0) {
            rootView.layout(0, -cEditTextPush, screenWidth, screenHeight - cEditTextPush);
        }
        Log.e("CEditTextView", "pushCEditTextView");
    }

    /**
     * @Title: showCKeyBoardView
     * @Description: show CKeyBoardView
     */
    private synchronized void showCKeyBoardView() {
        cKeyBoardSet.show();
        // With outsideClose, every view in the window gets touchListener, so a tap anywhere else
        // can close the keyboard.
        if (cTextAttrSet.outsideClose) {
            dispatchOnTouch((ViewGroup)((Activity) cETContext).getWindow().getDecorView());
        }
        if (cursorThread == null || !cursorThread.isAlive()) {
            // Blinks the cursor every 500 ms by posting messages, because cursor visibility is
            // changed on handler's thread, not on this worker thread. An interrupt ends the loop.
            cursorThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(500);
                            handler.sendEmptyMessage(HANDLE_HIDE_CURSOR);
                            Thread.sleep(500);
                            handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        Log.e("CEditTextView", "showCKeyBoardView");
    }

    /**
     * @Title: hideCKeyBoardView
     * @Description: hide CKeyBoardView
     */
    public void hideCKeyBoardView() {
        // Drop pending push and show messages so a delayed step cannot reopen or shift the layout
        // after the keyboard is hidden.
        handler.removeMessages(HANDLE_PUSH_CEDITTEXT);
        handler.removeMessages(HANDLE_SHOW_CKEYBOARD);
        if (cEditTextPush != 0 ) {
            // Restore the full-screen layout only when a push was applied.
            rootView.layout(0, 0, screenWidth, screenHeight);
        }
        if (cKeyBoardSet != null) {
            cKeyBoardSet.dismiss();
        }
        clearFocus();
        Log.e("CEditTextView", "hideCKeyBoardView");
    }

    /**
     * @param viewGroup
     * @Title: dispatchOnTouch
     * @Description: set the touch listener on every descendant view
     */
    private void dispatchOnTouch(ViewGroup viewGroup) {
        // Recurses through the whole tree; setOnTouchListener replaces any listener a view already
        // had.
        if (viewGroup != null) {
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                v.setOnTouchListener(touchListener);
                if (v instanceof ViewGroup) {
                    dispatchOnTouch((ViewGroup) v);
                }
            }
        }
    }

    /**
     * Acts only on ACTION_UP and returns false, so focus changes and clicks still reach the
     * touched view.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (cKeyBoardSet.isShowing()) {
                    // Keyboard open and another view tapped: hide it, and if that view is an
                    // ordinary EditText, bring up the system keyboard after delaySystemInput.
                    if (v != CEditTextView.this) {
                        hideCKeyBoardView();
                        if (!(v instanceof CEditTextView) && v instanceof EditText) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                handler.sendEmptyMessageDelayed(HANDLE_SHOW_SYSTEM_INPUT, delaySystemInput);
                            }
                        }
                    }
                }
                else {
                    // Keyboard closed and this field tapped: the keyboard is shown at 120 ms and
                    // the layout pushed at 180 ms.
                    if (v == CEditTextView.this) {
                        handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
                        handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
                    }
                }
            }
            return false;
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Hiding a focused field leaves the soft input state unchanged and closes the custom
        // keyboard.
        if (visibility == INVISIBLE && this.hasFocus()) {
            ((Activity) cETContext)
                    .getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            this.hideCKeyBoardView();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Before initialize there is no native object, so focus is given up at once by
            // clearFocus.
            if (cKbdJniLib != null && cTextAttrSet != null) {
                int inputType = this.getInputType();
                this.setInputType(InputType.TYPE_NULL);
                this.setInputType(inputType);
                this.setCursorVisible(true);

                // Saved before any change so focus loss can restore it.
                softInputMode = ((Activity) cETContext).getWindow().getAttributes().softInputMode;
                InputMethodManager imm = (InputMethodManager)cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hide the system keyboard so only the custom keyboard takes input.
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                if (cKbdJniLib != null && cTextAttrSet != null) {
                    // With clearWhenOpenKbd, each focus wipes both the native plaintext and the
                    // masked text.
                    if (cTextAttrSet.clearWhenOpenKbd) {
                        cKbdJniLib.clearPlaintext();
                        this.updateContent(0);
                    }
                    handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
                }

                // While focused the clipboard holds empty text; the previous clip is kept in
                // clipData. If the clipboard is empty, getPrimaryClip returns null and nothing is
                // restored later.
                ClipboardManager clipboardManager = (ClipboardManager)cETContext.getSystemService(getContext().CLIPBOARD_SERVICE);
                clipData = clipboardManager.getPrimaryClip();
                ClipData mClipData = ClipData.newPlainText("", "");
                clipboardManager.setPrimaryClip(mClipData);
            }
            else {
                this.clearFocus();
            }
        }
        else {
            // Focus lost: hide both keyboards and the cursor, and restore the saved soft input
            // mode with SOFT_INPUT_IS_FORWARD_NAVIGATION added.
            InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context. INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            this.setCursorVisible(false);
            this.hideCKeyBoardView();
            this.setCursorVisible(false);
            ((Activity) cETContext).getWindow().setSoftInputMode(
                    softInputMode | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
            // Put the saved clip back once, then clear it so a later focus loss does not repeat
            // the restore.
            if(clipData!=null) {
                ClipboardManager clipboardManager = (ClipboardManager)cETContext.getSystemService(getContext().CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
                clipData = null;
            }
        }
    }

    /**
     * Returning false from onCreateActionMode cancels the mode, so no selection menu items are
     * ever created or handled.
     */
    private class ActionModeCallBackInterceptor implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    /**
     * When the screen turns off while this field has focus, the keyboard is hidden.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (CEditTextView.this.hasFocus()) {
                    CEditTextView.this.hideCKeyBoardView();
                }
            }
        }
    };

    /**
     * Registered on the view's context at construction; onDestroy must unregister it.
     */
    private void registerScreenStateReceiver() {
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        cETContext.registerReceiver(screenStateReceiver, screenStatusIF);
    }

    private void unregisterScreenStateReceiver() {
        cETContext.unregisterReceiver(screenStateReceiver);
    }

    /**
     * Null until initialize has created the native object.
     */
    public String getCEditTextName() {
        return cKbdJniLib != null ? cKbdJniLib.kbd_name : null;
    }

    /**
     * These methods, like the ones that follow, all report false.
     */
    boolean canSelectText()	{
        return false;
    }

    boolean textCanBeSelected()	{
        return false;
    }

    boolean canPaste() {
        return false;
    }

    boolean canCopy() {
        return false;
    }

    boolean canSelectAllText()	{
        return false;
    }

    boolean canCut() {
        return false;
    }

    /**
     * Every context menu action, such as cut, copy, paste or select all, is ignored without
     * reaching TextView.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        return false;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // No spelling suggestions, so typed content is not offered back as candidates.
        return false;
    }

    /**
     * Throws "uninitialized" before initialize. If the native object returns null ciphertext, it
     * throws with lastError's text, which becomes "null" when lastError is null.
     */
    public String getValue(String hint) throws Exception {
        String ret = null;
        if (!hasInitialize) {
            throw new Exception(notInitialize);
        }
        if (cKbdJniLib != null) {
            ret = cKbdJniLib.getCiphertext(hint);
            if (ret == null) {
                throw new Exception(lastError()+"");
            }
        }
        return ret;
    }


    /**
     * Same checks as getValue, but it reads the PIN ciphertext for the given argument.
     */
    public String getPinValue(String s) throws Exception {
        String ret = null;
        if (!hasInitialize) {
            throw new Exception(notInitialize);
        }
        if (cKbdJniLib != null) {
            ret = cKbdJniLib.getPinCiphertext(s);
            if (ret == null) {
                throw new Exception(lastError()+"");
            }
        }
        return ret;
    }

    public boolean publicKeyModulus(String modulus) {
        // The public-key setters forward to the native object and return false when it does not
        // exist.
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyModulus(modulus) : false;
    }

    public boolean publicKeyDER(String strDer) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyDER(strDer) : false;
    }

    public boolean publicKeyBlob(String strKey) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyBlob(strKey) : false;
    }

    public boolean publicKeyAppModulus(String modulus) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyAppModulus(modulus) : false;
    }

    public boolean publicKeyAppDER(String strDer) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyAppDER(strDer) : false;
    }

    public boolean publicKeyAppBlob(String strKey) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyAppBlob(strKey) : false;
    }

    public boolean publicKeyECC(String xCoordinate, String yCoordinate) {
        return (cKbdJniLib != null) ? cKbdJniLib.publicKeyECC(xCoordinate, yCoordinate) : false;
    }

    public short verify() {
        // -1 means there is no native object to verify against.
        return (cKbdJniLib != null) ? cKbdJniLib.verify() : -1;
    }

    /**
     * @Title: clear
     * @Description: clear plain text
     */
    public void clear() {
        // Clears the native plaintext and the mask text together, so the displayed length keeps
        // matching.
        if (cKbdJniLib != null) {
            cKbdJniLib.clearPlaintext();
            this.setText("");
            this.setSelection(0);
        }
    }

    public short getLength() {
        // Getters return fixed fallbacks (0, 0, 'W', null) before initialize.
        return (cKbdJniLib != null) ? cKbdJniLib.getPlaitextLen() : 0;
    }

    public long getVersion() {
        return (cKbdJniLib != null) ? cKbdJniLib.getVersion() : 0;
    }

    public char getComplexDegree() {
        return (cKbdJniLib != null) ? cKbdJniLib.getComplexDegree() : 'W';
    }

    public String lastError() {
        return (cKbdJniLib != null) ? cKbdJniLib.lastError() : null;
    }

    public void setChallengeCode(byte[] challengeCode) {
        if (cKbdJniLib != null) {
            cKbdJniLib.setChallengeCode(challengeCode);
        }
    }

    public byte[] getEncryptedPinCode() {
        return (cKbdJniLib != null) ? cKbdJniLib.getEncryptedPinCode() : null;
    }

    public void setDictionaryFilter(String stringRestrict) {
        if (cKbdJniLib != null) {
            cKbdJniLib.setDictionaryFilter(stringRestrict);
        }
    }

    public String getMeasureValue() {
        return (cKbdJniLib != null) ? cKbdJniLib.getMeasureValue() : null;
    }

    public void setCalcFactor(String calcFactor) {
        if (cKbdJniLib != null) {
            cKbdJniLib.setCalcFactor(calcFactor);
        }
    }

    public void setContentType(short contentType) {
        // Writes cTextAttrSet, so it, like the setters below that store attributes, must be called
        // after initialize.
        cTextAttrSet.contentType = contentType;
        if (cKbdJniLib != null) {
            cKbdJniLib.setContentType(contentType);
        }
    }

    public void setSoftkbdType(short softkbdType) {
        cTextAttrSet.softkbdType = softkbdType;
        if (cKbdJniLib != null) {
            cKbdJniLib.setKbdType(softkbdType);
        }
    }

    public void setSoftkbdStype(short softkbdStyle) {
        cTextAttrSet.softkbdStype = softkbdStyle;
        if (cKbdJniLib != null) {
            cKbdJniLib.setKbdStyle(softkbdStyle);
        }
    }

    public void setSoftkbdMode(short softkbdMode) {
        cTextAttrSet.softkbdMode = softkbdMode;
        if (cKbdJniLib != null) {
            cKbdJniLib.setKbdMode(softkbdMode);
        }
    }

    public void setAccepts(String regularExpression) {
        cTextAttrSet.accepts = regularExpression;
        if (cKbdJniLib != null) {
            cKbdJniLib.setAccepts(regularExpression);
        }
    }

    public void setMaxLength(short length) {
        cTextAttrSet.maxLength = length;
        if (cKbdJniLib != null) {
            cKbdJniLib.setMaxLength(length);
        }
    }

    public void setMinLength(short length) {
        cTextAttrSet.minLength = length;
        if (cKbdJniLib != null) {
            cKbdJniLib.setMinLength(length);
        }
    }

    public void setMode(short mode) {
        // setMode, setAlgorithmCode and setHashRandom only forward to the native object; nothing
        // is stored in the attribute copy.
        if (cKbdJniLib != null) {
            cKbdJniLib.setMode(mode);
        }
    }

    public void setAlgorithmCode(String algorithmCode) {
        if (cKbdJniLib != null) {
            cKbdJniLib.setAlgorithmCode(algorithmCode);
        }
    }

    public void setHashRandom(String strHashRandom)
    {
        if (cKbdJniLib != null) {
            cKbdJniLib.setHashRandom(strHashRandom);
        }
    }

    public void setFinishMode(short finishMode) {
        cTextAttrSet.finishMode = finishMode;
        if (cKbdJniLib != null) {
            cKbdJniLib.setFinishMode(finishMode);
        }
    }

    public void setZoomOut(float scale_x, float scale_y) {
        // Only recorded in the attribute copy; nothing is forwarded to the native object here, and
        // calling it before initialize fails on the null copy.
        cTextAttrSet.isZoomOut = true;
        cTextAttrSet.zoomOutScaleX = scale_x;
        cTextAttrSet.zoomOutScaleY = scale_y;
    }

    private final String TAG = "CEditTextView";
    /**
     * A Handler made without a Looper binds to the thread that constructs the view, so every step
     * below runs there in posting order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_PUSH_CEDITTEXT:
                    Log.w(TAG, "HANDLE_PUSH_CEDITTEXT");
                    pushCEditTextView();
                    break;
                case HANDLE_SHOW_CKEYBOARD:
                    Log.w(TAG, "HANDLE_SHOW_CKEYBOARD");
                    showCKeyBoardView();
                    break;
                case HANDLE_INIT_STATUS_HEIGHT:
                    Log.w(TAG, "HANDLE_INIT_STATUS_HEIGHT");
                    initStatusBarHeight();
                    break;
                case HANDLE_SHOW_SYSTEM_INPUT:
                    Log.w(TAG, "HANDLE_SHOW_SYSTEM_INPUT");
                    // Shows the system keyboard for the ordinary EditText tapped after the custom
                    // keyboard closed.
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case HANDLE_SHOW_CURSOR:
                    // Posted alternately by cursorThread to make the cursor blink.
                    CEditTextView.this.setCursorVisible(true);
                    break;
                case HANDLE_HIDE_CURSOR:
                    CEditTextView.this.setCursorVisible(false);
                    break;
                default:
                    break;
            }
        }
    };
}
