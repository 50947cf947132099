/*
 * Shows a translucent GL surface, drawn above other windows, that renders keyboard text by passing
 * setup, sizing and frames to a CKbdJniLib's pop-top methods. Construction binds a library from
 * defaultName. onInitialize replaces it with one named by the attribute set and clears
 * hasInitialized, so the next frame sets up the new library. The renderer runs on the GL thread.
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
 * 自定义安全键盘文本键盘
 */
public class CKeyBoardTopLayer extends GLSurfaceView{
    /**
     * Taken from the default library at construction; later onInitialize calls leave it unchanged.
     */
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKbdJniLib cKbdJniLib = null;
    /**
     * Shared between onInitialize on the caller's thread and the renderer on the GL thread. False
     * means the current library's top surface is not yet set up.
     */
    private boolean hasInitialized = false;
    private CKeyBoardRenderer cKeyBoardRenderer;

    public CKeyBoardTopLayer(Context context) {
        super(context);
        onConstruct(context);
    }

    public CKeyBoardTopLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context);
    }

    public boolean onConstruct(Context context) {
        setZOrderOnTop(true);
        // RGBA 8 bits each with a 16-bit depth buffer; the translucent format lets unpainted
        // pixels stay see-through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        cKeyBoardRenderer = new CKeyBoardRenderer();
        // The config chooser must be set before setRenderer, which also starts the GL thread.
        setRenderer(cKeyBoardRenderer);
        // Always returns true.
        return true;
    }

    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        cKbdJniLib = new CKbdJniLib(cEditTextAttrSet.name);
        hasInitialized = false;
    }
    
    /**
     * 安全键盘文本渲染
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            cKbdJniLib.setPopTopSurfaceCreated();
            hasInitialized = true;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            cKbdJniLib.setPopTopSurfaceChanged(width, height);
        }

        public void onDrawFrame(GL10 gl) {
            // Fallback that sets up and sizes the top surface of a library that onInitialize put
            // in after the surface was created.
            if (hasInitialized == false) {
                cKbdJniLib.setPopTopSurfaceCreated();
                cKbdJniLib.setPopTopSurfaceChanged(getWidth(), getHeight());
                hasInitialized = true;
            }
            cKbdJniLib.setPopTopDrawFrame();
        }
    }
}
