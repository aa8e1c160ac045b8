// Stand-in for the EasyFloat float-window library: where a float shows. Only ALL_TIME is used.
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    ALL_TIME
}
