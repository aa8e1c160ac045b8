// Stand-in for the EasyFloat float-window library: hands the inflated float view to its owner.
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
