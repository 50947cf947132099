/*
 * Single-method callback reporting the selected position as an integer index.
 */
package com.zalreria.ksrcb.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);

}
