/*
 * Callback for clicks on adapter item views, given a position and, in one overload, a category as
 * well.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.imp;

import android.view.View;

public interface IAdapterViewClickListener {

    void adapterClickListener(int position, View view);
    void adapterClickListener(int position,int category,View view);
}
