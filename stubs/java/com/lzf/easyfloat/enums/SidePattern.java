// Stand-in for the EasyFloat float-window library: side snapping after a drag. This stand-in does not snap.
package com.lzf.easyfloat.enums;

public enum SidePattern {
    DEFAULT, RESULT_SIDE, AUTO_SIDE
}
