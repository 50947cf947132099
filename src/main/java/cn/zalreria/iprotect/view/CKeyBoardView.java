/*
 * Shows the keyboard's key area as a GLSurfaceView, with rendering and touch hit-testing done by a
 * CKbdJniLib. onInitialize binds a library by the attribute set's name and gets a vibrator when
 * the library reports vibration on. Down, up and move touches go to the library. A release
 * returning 1 or 2 is a finish key, handled by the edit view and/or finish callback, after which
 * both callbacks are cleared. Each release not returning -1 pushes the plaintext length to the
 * registered targets.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 自定义安全键盘键盘
 */
public class CKeyBoardView extends GLSurfaceView{
    /**
     * Handle of the library built in onConstruct; onInitialize does not change it.
     */
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKeyBoardRenderer cKeyBoardRenderer;
    private CEditTextView cEditTextView;
    private CKbdJniLib cKbdJniLib;
    private String cKeyBoardName;
    private Context ckbdContext;
    /**
     * Null means key presses do not vibrate.
     */
    private Vibrator vibrator = null;	
    
    final private String TAG = "CKeyBoardView";
    private CKeyBoardFinishCallBack finishCallBack;
    private CKeyBoardSet cKeyBoardSet;
    private CKeyBoardUpdateCallBack updateCallBack;

    public CKeyBoardView(Context context) {
        super(context);
        onConstruct(context);
    }

    public CKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context);
    }

    public boolean onConstruct(Context context) {
        ckbdContext = context;
        // A default library, so rendering and touches have one before onInitialize runs.
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        cKeyBoardRenderer = new CKeyBoardRenderer();
        setRenderer(cKeyBoardRenderer);
        return true;
    }

    /**
     * Unlike the three-argument overload, this one keeps the current edit view and finish
     * callback.
     */
    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        cKeyBoardName = cKbdJniLib.kbd_name;

        /**
         * 获取是否需要键盘振动
         */
        boolean val =  cKbdJniLib.getKbdVibrator();
        if (val) {
            // Only fetched when the library reports vibration enabled, so a later call can switch
            // it off again.
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        }else {
            vibrator = null;
        }
    }

    public void onInitialize(CEditTextView cEditTextView, CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack finishCallBack) {
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        cKeyBoardName = cKbdJniLib.kbd_name;

        /**
         * 获取是否需要键盘振动
         */
        boolean val =  cKbdJniLib.getKbdVibrator();
        if (val) {
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        }else {
            vibrator = null;
        }
        // Replaces both targets, even with null values.
        this.cEditTextView = cEditTextView;
        this.finishCallBack = finishCallBack;
    }

    /**
     * 设置键盘名称
     * @param cKeyBoardUpdateCallBack 键盘内容更新回调
     * @param cKeyBoardFinishCallBack 键盘确认完成回调
     * @param cKeyBoardSet 设置键盘
     */
    public void registerCKeyBoardName(CKeyBoardSet cKeyBoardSet, CKeyBoardUpdateCallBack cKeyBoardUpdateCallBack, CKeyBoardFinishCallBack cKeyBoardFinishCallBack) {
        // Replaces both callbacks, even when the edit view's callback was registered earlier.
        this.updateCallBack = cKeyBoardUpdateCallBack;
        this.finishCallBack = cKeyBoardFinishCallBack;
        this.cKeyBoardSet = cKeyBoardSet;
    }

    public void registerCEditTextView(CEditTextView cEditTextView, CKeyBoardFinishCallBack finisCallBack) {
        // The callback is replaced when the view changes or a finish key has cleared it.
        // Registering the same view again otherwise keeps the old callback.
        if (this.cEditTextView != cEditTextView || this.finishCallBack == null) {
            this.cEditTextView = cEditTextView;
            this.finishCallBack = finisCallBack;
        }
    }
    
    /**
     * onTouchEvent
     * @return return 拦截状态
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Down, up and move are consumed and return true so the gesture stays with this view;
        // every other action gets the GLSurfaceView default.
        boolean ret = false;
        if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_MOVE)) {
            ret = true;
            int retval = cKbdJniLib.touchEvent(event.getAction(), event.getX(), event.getY());

            // 是否需要震动
            if (event.getAction() == MotionEvent.ACTION_DOWN && vibrator != null) {
                // A 40 ms pulse on each press.
                vibrator.vibrate(40);
            }

            //当触摸抬起的时候 且不为,不处理的按键
            if (event.getAction() == MotionEvent.ACTION_UP && retval != -1) {
                //完成输入
                if (retval == 1  || retval == 2) {
                    // With an edit view, input is finished unless a callback exists and returns
                    // false. With no edit view, a callback returning true dismisses the set, which
                    // needs registerCKeyBoardName to have supplied it.
                    if (cEditTextView != null) {
                        if (finishCallBack != null) {
                            if (finishCallBack.onFinish() == true) {
                                cEditTextView.onFinishInput();
                            }
                        } else {
                            cEditTextView.onFinishInput();
                        }
                    } else if (finishCallBack != null) {
                        boolean  bRetVal = finishCallBack.onFinish();
                        if (bRetVal) {
                            cKeyBoardSet.dismiss();
                        }
                    }

                    //清空掉回调方法防止其他键盘等还在运用上一个软键盘对应的回调方法
                    finishCallBack = null;
                    updateCallBack = null;
                }

                // Runs after the callbacks are cleared, so a finish release updates the edit view
                // but not the update callback.
                updateContent();
            }
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    private void updateContent() {
        // The length is read from the library separately for each target.
        if (cEditTextView != null)
            cEditTextView.updateContent(getPlaitextLen());

        if (updateCallBack != null)
            updateCallBack.onUpdate(cKeyBoardName, getPlaitextLen(), getComplexDegree());
    }

    private int getPlaitextLen()
    {
        return cKbdJniLib.getPlaitextLen();
    }

    public char getComplexDegree()
    {
        return cKbdJniLib.getComplexDegree();
    }
    
    public String getCKeyBoardName() {
        return cKbdJniLib.kbd_name;
    }

    /**
     * 安全键盘渲染
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            cKbdJniLib.setSurfaceCreated();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            cKbdJniLib.setSurfaceChanged(width, height, 1);
        }

        public void onDrawFrame(GL10 gl) {
            // Surface setup is redone whenever the library reports it is not initialized; unlike
            // the strip views, no size call follows here.
            if (cKbdJniLib.isInitialized == false) {
                cKbdJniLib.setSurfaceCreated();
            }
            cKbdJniLib.setDrawFrame();
        }
    }
}
