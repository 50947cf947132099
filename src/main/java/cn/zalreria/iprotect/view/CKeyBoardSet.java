/*
 * Shows the secure keyboard as a full-screen translucent Dialog: a vertical stack pinned to the
 * bottom, with a strip above the key area. The strip is a FrameLayout holding CKeyBoardHead with
 * CKeyBoardTopLayer on top, and the key area is CKeyBoardView. onInitialize configures a
 * CKbdJniLib from the attribute set and hands the same set to all three views, which bind
 * libraries of that name. onCreate sizes the parts from the display metrics and builds the layout.
 * dismiss only starts a slide-out, and the real Dialog dismiss runs when it ends. Touches above
 * the keyboard can be forwarded to the host Activity.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

/**
 * 自定义安全键盘装饰类
 */
public class CKeyBoardSet extends Dialog{
    /**
     * Null when onInitialize received no edit view; the back key then falls through to the Dialog
     * default.
     */
    private CEditTextView cEditTextView = null;
    private CKbdJniLib cKbdJniLib = null;
    /**
     * Copied from the attribute set in onInitialize. It stays false until then, so every touch
     * goes to the Dialog.
     */
    private boolean outsideClose;

    private RelativeLayout rootLayout;
    private LinearLayout realLayout;
    private Context context;
    // 安全键盘位置
    private int cKeyBoardRegion;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Pixel sizes, computed in initKeyBoardParams during onCreate.
     */
    private int cKeyBoardWidth, cKeyBoardBaseHeight, cKeyBoardAuxiHeight;
    private CKeyBoardHead cKeyBoardHead;
    private FrameLayout auxiLayout;
    private CKeyBoardTopLayer cKeyBoardTopLayer;
    private CKeyBoardView cKeyBoardView;
    /**
     * Set when onInitialize gets a null edit view. Combined with outsideClose, a touch above the
     * keyboard then also dismisses the set.
     */
    private boolean isCordova = false;

    public CKeyBoardSet(@NonNull Context context) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
    }

    /**
     * The translucent theme is applied regardless of themeResId.
     */
    public CKeyBoardSet(@NonNull Context context, int themeResId) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
    }

    public CKeyBoardSet(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        onConstruction();
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    private void onConstruction() {
        // Offsets are fractions of the layout's own height. Show moves it from one full height
        // below up to its place, and hide moves it from its place down one full height.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls Dialog.dismiss directly. The overridden dismiss only starts this
                // animation, so calling it here would restart the slide-out instead of closing.
                CKeyBoardSet.super.dismiss();
            }
        });
        // Both slides last 100 ms.
        showAnimation.setDuration(100);
        hideAnimation.setDuration(100);

        // The views are created here so that onInitialize can configure them before onCreate adds
        // them to the layout.
        rootLayout = new RelativeLayout(context);
        realLayout = new LinearLayout(context);
        auxiLayout = new FrameLayout(context);
        cKeyBoardView = new CKeyBoardView(context);
        cKeyBoardHead = new CKeyBoardHead(context);
        cKeyBoardTopLayer = new CKeyBoardTopLayer(context);
    }

    /**
     * Returns the library configured here; each view builds its own instance with the same name.
     * The other overloads pass null for the edit view and/or the finish callback.
     */
    public CKbdJniLib onInitialize(final CEditTextView cEditTextView, final CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack cKeyBoardFinishCallBack) {
        //键盘类型
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        cKbdJniLib.setKbdType(cEditTextAttrSet.softkbdType);
        //键盘样式
        cKbdJniLib.setKbdStyle(cEditTextAttrSet.softkbdStype);
        //键盘接受合法字符
        cKbdJniLib.setAccepts(cEditTextAttrSet.accepts);
        //输入最大字符数
        cKbdJniLib.setMaxLength(cEditTextAttrSet.maxLength);
        //输入最小字符数
        cKbdJniLib.setMinLength(cEditTextAttrSet.minLength);
        //键盘显示初始随机性
        cKbdJniLib.setKbdRandom(cEditTextAttrSet.kbdRandom);
        //数据内容类型
        cKbdJniLib.setContentType(cEditTextAttrSet.contentType);
        //键盘显示模式，模式2时关闭弹出并按模式0处理
        if (cEditTextAttrSet.softkbdMode == 2) {
            cKbdJniLib.setPopMode(false);
            cKbdJniLib.setKbdMode((short) 0);
        } else {
            cKbdJniLib.setKbdMode(cEditTextAttrSet.softkbdMode);
        }
        //键盘切换模式
        cKbdJniLib.setSwitchMode(cEditTextAttrSet.switchMode);
        //键盘振动设置
        cKbdJniLib.setKbdVibrator(cEditTextAttrSet.kbdVibrator);
        //键盘外部是否可以关闭
        outsideClose = cEditTextAttrSet.outsideClose;

        this.cEditTextView = cEditTextView;

        // A null edit view or callback is passed through as is; the key view stores both.
        cKeyBoardView.onInitialize(cEditTextView, cEditTextAttrSet, cKeyBoardFinishCallBack);
        cKeyBoardHead.onInitialize(cEditTextAttrSet);
        cKeyBoardTopLayer.onInitialize(cEditTextAttrSet);

        if (cEditTextView == null) {
            isCordova = true;
        }

        return cKbdJniLib;
    }
    
    public CKbdJniLib onInitialize(final CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack cKeyBoardFinishCallBack) {
        return onInitialize(null, cEditTextAttrSet, cKeyBoardFinishCallBack);
    }

    public CKbdJniLib onInitialize(final CEditTextView cEditTextView, final CEditTextAttrSet cEditTextAttrSet) {
        return onInitialize(cEditTextView, cEditTextAttrSet, null);
    }

    public CKbdJniLib onInitialize(final CEditTextAttrSet cEditTextAttrSet) {
        return onInitialize(null, cEditTextAttrSet, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initCKeyBoardLayout();
        setContentView(rootLayout);
        // The Dialog's own outside-cancel is off; outside touches are handled in onTouchEvent
        // against cKeyBoardRegion.
        setCanceledOnTouchOutside(false);
    }

    private void initCKeyBoardLayout() {
        // Order matters. The heights must exist before the strip and base are sized, realLayout
        // must be set up before children are added to it, and the strip is added before the key
        // view so it sits above it in the vertical stack.
        initKeyBoardParams();
        initCKeyBoardRootLayout();
        initCKeyBoardAuxiLayout();
        initCKeyBoardBaseLayout();
    }

    private void initKeyBoardParams() {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        cKeyBoardWidth = displayMetrics.widthPixels;
        // Base is 40% of the screen height and the strip is a quarter of that. For example, 1920
        // px gives base 768, strip 192 and region 960, the y where the strip above the base
        // keyboard starts.
        cKeyBoardBaseHeight = (int) (4 * displayMetrics.heightPixels / 10f);
        cKeyBoardAuxiHeight = cKeyBoardBaseHeight / 4;
        cKeyBoardRegion = displayMetrics.heightPixels - cKeyBoardBaseHeight - cKeyBoardAuxiHeight;
    }

    private void initCKeyBoardRootLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.setLayoutParams(params);
        // Starts invisible, and show makes it visible as the slide-in begins.
        rootLayout.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        realLayout.setLayoutParams(params1);
        realLayout.setOrientation(LinearLayout.VERTICAL);

        params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // realLayout is bottom-aligned in a full-screen root, so the area above it stays empty and
        // transparent.
        rootLayout.addView(realLayout, params);
    }

    private void initCKeyBoardAuxiLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cKeyBoardAuxiHeight);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        realLayout.addView(auxiLayout, params);
        auxiLayout.addView(cKeyBoardHead, params1);
        cKeyBoardTopLayer.bringToFront();
        // Added after the head, so it is later in the FrameLayout's child order and lies over it.
        auxiLayout.addView(cKeyBoardTopLayer, params1);
        cKeyBoardTopLayer.bringToFront();
    }

    private void initCKeyBoardBaseLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cKeyBoardBaseHeight);
        realLayout.addView(cKeyBoardView, params);
    }
    
    /**
     * Null before any onInitialize call.
     */
    public String getCKeyBoardName() {
        if (cKbdJniLib != null) {
            return cKbdJniLib.kbd_name;
        } else {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Example on a 1920 px screen, where the region is 960. A touch at y 1000 goes to the
        // Dialog. With outsideClose, a touch at y 500 goes to the Activity instead, after a
        // dismiss when there is no edit view.
        boolean ret;
        if (outsideClose == false) {
            ret =  super.onTouchEvent(event);
        } else if (event.getY() > cKeyBoardRegion) {
            ret = super.onTouchEvent(event);
        } else {
            if (isCordova && outsideClose) {
                dismiss();
            }
            // This cast requires the context to be an Activity whenever outsideClose is set and a
            // touch lands above the region.
            ret = ((Activity)context).dispatchTouchEvent(event);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // With an edit view, back asks it to hide the keyboard and returns false. With no edit
        // view, the Dialog's default back handling applies.
        if ((keyCode ==  KeyEvent.KEYCODE_BACK &&  cEditTextView != null)) {
            cEditTextView.hideCKeyBoardView();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void show() {
        super.show();
        // The animation starts before the view is made visible, so the first visible frame is
        // already the slide-in.
        rootLayout.startAnimation(showAnimation);
        rootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // Only starts the slide-out; the listener set in onConstruction closes the Dialog when it
        // ends.
        rootLayout.startAnimation(hideAnimation);
    }

    /**
     * Registers this set with the key view so that a finish key with no edit view can dismiss it
     * through the callback.
     */
    public void showCKeyBoardSet(CKeyBoardUpdateCallBack cKeyBoardUpdateCallBack, CKeyBoardFinishCallBack cKeyBoardFinishCallBack) {
        cKeyBoardView.registerCKeyBoardName(this, cKeyBoardUpdateCallBack, cKeyBoardFinishCallBack);
        show();
    }
}
