/*
 * Shows a translucent GL surface, drawn above other windows, whose pop-surface setup, sizing and
 * drawing are all passed to a CKbdJniLib. Construction binds a library made from defaultName.
 * onInitialize swaps in a library named by the attribute set and clears hasInitialized. The
 * renderer callbacks run on the GL thread and forward to the current library's pop methods.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 自定义安全键盘标题键盘
 */
public class CKeyBoardHead extends GLSurfaceView{
    /**
     * Handle of the library built from defaultName during construction; onInitialize does not
     * update it.
     */
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKbdJniLib cKbdJniLib = null;
    /**
     * Written by onInitialize on the caller's thread and by the renderer on the GL thread. False
     * means the current library's pop surface has not been set up yet.
     */
    private boolean hasInitialized = false;
    private CKeyBoardRenderer cKeyBoardRenderer;

    public CKeyBoardHead(Context context) {
        super(context);
        onConstruct(context);
    }

    public CKeyBoardHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context);
    }

    private void onConstruct(Context context) {
        setZOrderOnTop(true);
        // 8-bit RGBA with a 16-bit depth buffer and no stencil; together with the translucent
        // holder format, transparent pixels show what lies behind.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        cKeyBoardRenderer = new CKeyBoardRenderer();
        // GLSurfaceView requires the EGL config chooser to be set before setRenderer, so this call
        // must stay last.
        setRenderer(cKeyBoardRenderer);
    }

    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        hasInitialized = false;
    }
    
    /**
     * 安全键盘标题渲染
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            cKbdJniLib.setPopSurfaceCreated();
            hasInitialized = true;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            cKbdJniLib.setPopSurfaceChanged(width, height);
        }

        public void onDrawFrame(GL10 gl) {
            // Fallback that sets up and sizes the pop surface of a library that onInitialize put
            // in after the surface was created.
            if (hasInitialized == false) {
                cKbdJniLib.setPopSurfaceCreated();
                cKbdJniLib.setPopSurfaceChanged(getWidth(), getHeight());
                hasInitialized = true;
            }
            cKbdJniLib.setPopDrawFrame(false);
        }
    }
}
