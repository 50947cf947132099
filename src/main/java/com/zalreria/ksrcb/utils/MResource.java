/*
 * Finds a resource id at run time from its type and name, searching the context's own package.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;

/**
 * 按名称取宿主应用的资源 id（SDK 以库的形式随宿主打包，不能直接引用宿主的 R）
 */
public class MResource {

    /**
     * @param type 资源类型，如 "id"、"layout"、"drawable"
     * @return 资源 id，找不到时为 0
     */
    public static int getIdByName(Context context, String type, String name) {
        // Only the context's package is searched, so the resource must exist there under exactly
        // this name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
